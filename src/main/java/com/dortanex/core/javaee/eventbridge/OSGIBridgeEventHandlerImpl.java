/*
 * Relays OSGi events to a JMS queue. activate builds and starts a ConfigurationUtility over this
 * component, passing "PT10S" as the retry interval. setupEventRelay takes the values annotated
 * topics, relayToQueue and relayToConnectionFactory: it looks up the JMS objects through JNDI,
 * opens and starts a connection, and registers this object as an EventHandler for those topics.
 * Each delivered event's "event" property is sent as an ObjectMessage on a fresh session. Sending
 * relies on the connection and queue fields that setup fills.
 */
package com.dortanex.core.javaee.eventbridge;

import com.dortanex.integration.supplier.utilities.osgi.configuration.ConfigKey;
import com.dortanex.integration.supplier.utilities.osgi.configuration.ConfigurationUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@SuppressWarnings("unchecked")
public class OSGIBridgeEventHandlerImpl implements EventHandler{

    private static final Logger logger
            = Logger.getLogger(OSGIBridgeEventHandlerImpl.class.getName());
    private ConfigurationUtility configUtil;
    private ComponentContext ctx;
    /**
     * Handle for this object's EventHandler registration; non-null only after setupEventRelay has
     * registered.
     */
    private ServiceRegistration serviceRegistration;
    /**
     * Set by setupEventRelay and read by sendEventViaMDB and deactivate; null until setup first
     * succeeds.
     */
    Connection connection;
    Queue queue;
    
    public void activate(ComponentContext ctx, Map<String, Object> configuration){
        // Stored before the utility starts because setupEventRelay calls ctx.getBundleContext() to
        // register.
        this.ctx = ctx;

        configUtil = ConfigurationUtility
                .configure(this)
                .usingValues(configuration)
                .runningTasksFrom(this)
                .retryOnFailureEvery("PT10S")
                .start();
    
    }
    
    public void modified(Map<String, Object> configuration) {
        logger.info("Re-configuring with new configuration");
        // Assumes activate ran first, since configUtil is only assigned there.
        configUtil.update(configuration);
    }

    public void deactivate() {
        // Each cleanup step has its own try, so a failed close still lets unregistering and
        // configUtil.stop() run.
        try{
            if(connection!=null)
                connection.close();
        }catch(Exception e){
            logger.log(Level.WARNING, "Failed to close JMS connection (probably already closed)", e);
        }
        try{
            if(serviceRegistration!=null){
                logger.fine("Un-registering as OSGi event listener");
                serviceRegistration.unregister();
            }
        }catch(Exception e){
            logger.log(Level.WARNING, "Failed to unregister as OSGi event listener", e);
        }
        configUtil.stop();
    }
    
    @Override
    public void handleEvent(Event event) {
        try{
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Handling event: " + event);
            }

            // A value that is not Serializable throws ClassCastException here, and the catch logs
            // it, so no exception ever leaves handleEvent.
            sendEventViaMDB((Serializable) event.getProperty("event"));
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Failed to process event", ex);
        }
    }

    private void sendEventViaMDB(Serializable eventObject){
        
        // send event (eventObject is wrapped in a JMS Object Message)
		// to the JMS queue used by the MDB. A Serializable is required 
        Session session = null;
        try{
            logger.fine("Creating JMS session");

            // Non-transacted, auto-acknowledge session created per event and closed in finally; if
            // setup never succeeded, connection is null and the resulting exception is logged
            // below.
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

            // The producer is not closed on its own; closing the session closes its producers.
            MessageProducer publisher = session.createProducer(queue);
            ObjectMessage message = session.createObjectMessage(eventObject);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Publishing event message to:" + (queue != null ? queue.getQueueName() : queue));
            }
            publisher.send(message);

        }catch(Exception exc){
            logger.log(Level.SEVERE, "Failed to relay OSGi event to JMS", exc);
        }finally{
            if (session != null) {
                try {
                    session.close();
                } catch (JMSException e) {
                    logger.log(Level.WARNING, "Failed to properly close JMS session", e);
                }
            }
        }

    }
    
    public void setupEventRelay(@ConfigKey("topics") String topics, @ConfigKey("relayToQueue") String relayToQueue, @ConfigKey("relayToConnectionFactory") String relayToConnectionFactory) throws Exception {

        // Entries are not trimmed, so spaces around commas stay in each topic. A null topics
        // value throws here, outside the try, so it is not wrapped.
        String [] topicsArray = topics.split(",");
        // The list is built only so the log lines print the topics readably; registration uses the
        // array.
        List <String> topicsList =  new ArrayList<String>();
        for (String topic:topicsArray){
            topicsList.add(topic);
        }

        logger.info("Setting up relay of OSGi event topics " + topicsList + " to: " + relayToQueue);

        try{
            // A re-run replaces the running relay.
            if(serviceRegistration!=null){
                // Unregistering before closing the old connection keeps events from reaching a
                // closed connection during the swap.
                serviceRegistration.unregister();
                serviceRegistration = null;
            }
            if(connection!=null)
                connection.close();

            // A new JNDI context is made on every setup, so lookups see the current names.
            Context ic = new InitialContext();

            logger.fine("Looking up connection factory: " + relayToConnectionFactory);
            ConnectionFactory cf = (ConnectionFactory) ic.lookup(relayToConnectionFactory);
            logger.fine("Looking up queue: " + relayToQueue);
            queue = (Queue) ic.lookup(relayToQueue);
            logger.fine("Creating queue connection");
            connection = cf.createConnection();

            connection.start();

            Dictionary d = new Hashtable();
            // The raw split array is registered, so any spaces around commas become part of the
            // topic strings.
            d.put(EventConstants.EVENT_TOPIC, topicsArray);
            logger.fine("Registering as OSGi event listener");
            // Registers under the EventHandler interface name with the topic filter, which routes
            // matching events to handleEvent.
            serviceRegistration = ctx.getBundleContext().registerService(EventHandler.class.getName(), this, d);

            logger.info("Connected, now relaying events on " + topicsList + " to: " + relayToQueue);

        }catch(Exception exc){
            // Any lookup, connection or registration failure is rethrown unchecked, so the
            // configuration utility sees the setup as failed.
            throw new RuntimeException("Failed to set up OSGi to JMS event relay", exc);
        }
    }
}
