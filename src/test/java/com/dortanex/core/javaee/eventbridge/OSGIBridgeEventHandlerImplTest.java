package com.dortanex.core.javaee.eventbridge;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.*;
import javax.jms.*;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.*;
import org.junit.*;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.*;

public class OSGIBridgeEventHandlerImplTest {

    static final File CFG = new File("target/load/" + OSGIBridgeEventHandlerImpl.class.getName() + ".cfg");
    /**
     * Log records also arrive from threads other than the test thread, so the list must allow
     * concurrent appends and reads.
     */
    static final List<String> log = new CopyOnWriteArrayList<>();
    static {
        // The handler sits on the root logger, so it receives records from every logger that
        // passes them to its parents; only the raw message is kept for prefix matching.
        Logger.getLogger("").addHandler(new StreamHandler(){
            public void publish(LogRecord r){ log.add(r.getMessage()); }
        });
    }
    Framework felix;

    @Before
    public void startFelix() throws Exception {
        CFG.getParentFile().mkdirs();
        Main.loadSystemProperties();
        Map<String, String> config = Main.loadConfigProperties();
        config.put("felix.fileinstall.dir", CFG.getParent());
        // for the test's event API
        config.put("org.osgi.framework.system.packages.extra", "javax.jms;version=2.0.3,org.osgi.service.event;version=1.4");
        felix = new FrameworkFactory().newFramework(config);
        felix.init();
        AutoProcessor.process(config, felix.getBundleContext());
        felix.start();
    }

    @After
    public void stopFelix() throws Exception {
        // Removing the file keeps the next test's framework from loading this configuration.
        CFG.delete();
        felix.stop();
        felix.waitForStop(0);
        log.clear();
    }

    @Test
    public void relaysSerializableEventsOnConfiguredTopics() throws Exception {
        // The expected "Connected" counts are totals for the whole test, because the log is
        // cleared only after each test.
        configure("com/dortanex/*", "dynamicQueues/osgi.events", 1);
        post("com/dortanex/orders", "order-1");
        // A plain Object cannot be carried in an ObjectMessage, so one failure is logged and only
        // "order-1" reaches the queue.
        post("com/dortanex/orders", new Object());
        assertEquals(1, count("Failed to process event"));
        assertEquals(List.of("order-1"), read("osgi.events"));
    }

    @Test
    public void reconfigurationReplacesTheRelay() throws Exception {
        configure("com/dortanex/*", "dynamicQueues/osgi.events", 1);
        configure("com/dortanex/orders,com/dortanex/stock", "dynamicQueues/osgi.events2", 2);
        post("com/dortanex/orders", "order-2");
        post("com/dortanex/stock", "stock-2");
        post("com/dortanex/misc", "misc-2");
        assertEquals(List.of("order-2", "stock-2"), read("osgi.events2"));
    }

    @Test
    public void failedSetUpIsRetriedUntilFixed() throws Exception {
        // With an expected count of 0 the wait returns immediately; the next line waits for two
        // setup failures, the first attempt and one retry.
        configure("com/dortanex/*", "NoSuchQueue", 0);
        await("Task setupEventRelay", 2);
        configure("com/dortanex/*", "dynamicQueues/osgi.events", 1);
        // After the wait, exactly two failure entries and one connection show that the retries of
        // the broken setup stopped once it was reconfigured.
        Thread.sleep(10500);
        assertEquals(2, count("Task"));
        assertEquals(1, count("Connected"));
    }

    static void configure(String topics, String queue, int connected) throws Exception {
        Files.writeString(CFG.toPath(), "topics=" + topics + "\nrelayToQueue=" + queue + "\nrelayToConnectionFactory=ConnectionFactory");
        await("Connected", connected);
    }

    static long count(String start){
        return log.stream().filter(m -> m.startsWith(start)).count();
    }

    static void await(String start, int times) throws Exception {
        // Polls every 100 ms, giving up after about 15 seconds with the prefix as the failure
        // message.
        for (int i = 0; count(start) < times; i++){
            assertTrue(start, i < 150);
            Thread.sleep(100);
        }
    }

    void post(String topic, Object value){
        // sendEvent delivers synchronously, so handlers have finished when post returns.
        felix.getBundleContext().getService(felix.getBundleContext().getServiceReference(EventAdmin.class))
                .sendEvent(new Event(topic, Map.of("event", value)));
    }

    static List<Object> read(String queue) throws Exception {
        Connection connection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
        connection.start();
        Session session = connection.createSession();
        MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
        List<Object> got = new ArrayList<>();
        // The receive call returns null after one second without a message, which ends the loop;
        // the messages read are consumed from the queue.
        for (Message message; (message = consumer.receive(1000)) != null;)
            got.add(((ObjectMessage) message).getObject());
        connection.close();
        return got;
    }
}
