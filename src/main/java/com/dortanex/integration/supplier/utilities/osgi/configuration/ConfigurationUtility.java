/*
 * Runs a component's configuration tasks (public methods whose parameters all carry ConfigKey),
 * passing each parameter the value stored under its key, and retries only the tasks that failed.
 * It is built fluently: configure, usingValues, runningTasksFrom, retryOnFailureEvery, then start.
 * Each start, update or stop advances a run counter. Retries run on one background thread and
 * carry the run they belong to, so a retry left over from an earlier run does nothing.
 */
package com.dortanex.integration.supplier.utilities.osgi.configuration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Runs the public methods whose parameters all carry {@link ConfigKey}, retrying those that fail. */
public class ConfigurationUtility {

    private static final Logger logger
            = Logger.getLogger(ConfigurationUtility.class.getName());
    private final Object component;
    private final List<Method> tasks = new ArrayList<Method>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private Object taskSource;
    private Map<String, Object> values;
    private Duration retryInterval;
    // Bumped by start, update and stop: a retry from an older run is dropped.
    private int runs;

    private ConfigurationUtility(Object component){
        this.component = component;
    }

    public static ConfigurationUtility configure(Object component){
        return new ConfigurationUtility(component);
    }

    public ConfigurationUtility usingValues(Map<String, Object> values){
        this.values = values;
        return this;
    }

    public ConfigurationUtility runningTasksFrom(Object taskSource){
        this.taskSource = taskSource;
        for (Method method : taskSource.getClass().getMethods()){
            // The count check is needed because allMatch is true for an empty stream, so
            // no-argument methods such as hashCode would otherwise become tasks.
            if (method.getParameterCount() > 0 && Arrays.stream(method.getParameters())
                    .allMatch(parameter -> parameter.isAnnotationPresent(ConfigKey.class)))
                tasks.add(method);
        }
        return this;
    }

    public ConfigurationUtility retryOnFailureEvery(String interval){
        // Takes ISO-8601 text, e.g. "PT10S" gives 10000 ms between retries; malformed text throws
        // here.
        retryInterval = Duration.parse(interval);
        return this;
    }

    public ConfigurationUtility start(){
        update(values);
        return this;
    }

    public synchronized void update(Map<String, Object> values){
        this.values = values;
        // Incrementing before running makes every retry still pending from the previous run see a
        // mismatch and return.
        run(tasks, ++runs);
    }

    public synchronized void stop(){
        runs++;
        executor.shutdownNow();
    }

    private synchronized void run(List<Method> toRun, int run){
        // For example, a retry scheduled with run 3 does nothing once update has moved runs to 4.
        if (run != runs)
            return;
        List<Method> failed = new ArrayList<Method>();
        for (Method task : toRun){
            try{
                // A key absent from the map becomes a null argument; if the value does not fit the
                // parameter type, invoke throws and the task counts as failed.
                task.invoke(taskSource, Arrays.stream(task.getParameters())
                        .map(parameter -> values.get(parameter.getAnnotation(ConfigKey.class).value())).toArray());
            }catch(Exception e){
                // Reflection wraps the task's own exception in InvocationTargetException, so that
                // exception is logged instead of the wrapper.
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                logger.log(Level.SEVERE, "Task " + task.getName() + " of " + component.getClass().getName()
                        + " failed, retrying in " + retryInterval, cause);
                failed.add(task);
            }
        }
        // Only this pass's failures are retried, under the same run number, so they repeat each
        // interval until they succeed or a newer run supersedes them.
        if (!failed.isEmpty())
            executor.schedule(() -> run(failed, run), retryInterval.toMillis(), TimeUnit.MILLISECONDS);
    }
}
