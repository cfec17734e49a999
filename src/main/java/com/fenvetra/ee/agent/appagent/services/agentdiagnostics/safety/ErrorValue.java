package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The counts of one kind of agent error: per instrumentation point, and in the current minute;
 * and whether it is registered with the controller as diagnostic data.
 */
public class ErrorValue {

    private final ADConcurrentHashMap<ADInteger, TransformationErrorCount> transformationIdVsCounters =
            new ADConcurrentHashMap<ADInteger, TransformationErrorCount>();
    private final AtomicInteger perMinuteErrorCounter = new AtomicInteger();
    private volatile boolean registered;
    private volatile boolean toBeRegistered;

    /**
     * Counts one error from the instrumentation point; the error kind is registered once counted.
     *
     * @return the point's error count, this one included
     */
    public int report(int transformationId, int logErrorThreshold, int ruleErrorThreshold, AgentErrorProcessor processor) {
        ADInteger key = new ADInteger(transformationId);
        TransformationErrorCount count = transformationIdVsCounters.get(key);
        // Two threads may both create a counter. putIfAbsent keeps the first one, and the other
        // thread uses it, so no count is lost.
        if (count == null) {
            TransformationErrorCount created = new TransformationErrorCount();
            count = transformationIdVsCounters.putIfAbsent(key, created);
            if (count == null) {
                count = created;
            }
        }
        // Counts across all instrumentation points of this error kind.
        perMinuteErrorCounter.incrementAndGet();
        // Marks the kind for registration; registered changes only through setRegistered.
        toBeRegistered = true;
        // Example: the third error from point 7 returns 3, whatever other points have counted.
        return count.getCounter().incrementAndGet();
    }

    public ADConcurrentHashMap<ADInteger, TransformationErrorCount> getTransformationIdVsCounters() {
        return transformationIdVsCounters;
    }

    public AtomicInteger getPerMinuteErrorCounter() {
        return perMinuteErrorCounter;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isToBeRegistered() {
        return toBeRegistered;
    }
}
