package com.fenvetra.ee.util.javaspecific.scheduler;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts, per task class, how many tasks the agent's pausable pools started, to find which agent
 * tasks run most. Only active when the system property {@value #ENABLED_PROPERTY} is "true".
 */
public final class ExecutionTracker {

    public static final String ENABLED_PROPERTY = "appdynamics.agent.execution.tracker.enabled";

    /**
     * Read once when the class loads; setting the property later has no effect.
     */
    public static final boolean ENABLED = Boolean.getBoolean(ENABLED_PROPERTY);

    private static final ConcurrentHashMap<String, AtomicLong> executions = new ConcurrentHashMap<String, AtomicLong>();

    private ExecutionTracker() {
    }

    /**
     * Does not check ENABLED itself. A null task is counted under the name "null".
     */
    public static void track(Runnable r) {
        String name = r == null ? "null" : r.getClass().getName();
        AtomicLong count = executions.get(name);
        // The get first avoids making a counter on every call. putIfAbsent settles a race, so two
        // first calls share one counter and no count is lost.
        if (count == null) {
            AtomicLong created = new AtomicLong();
            count = executions.putIfAbsent(name, created);
            if (count == null) {
                count = created;
            }
        }
        count.incrementAndGet();
    }

    /**
     * The counts so far, by task class name.
     */
    public static Map<String, Long> getExecutionCounts() {
        // Sorted by class name. Counts are read one by one while others may still rise, so they
        // are not one consistent snapshot.
        Map<String, Long> result = new TreeMap<String, Long>();
        for (Map.Entry<String, AtomicLong> e : executions.entrySet()) {
            result.put(e.getKey(), e.getValue().get());
        }
        return result;
    }
}
