package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connects the instrumented code with the agent error processor: interceptors report their
 * status (by class and method) here, and the processor learns of it. Statuses are forgotten when
 * transaction monitoring is switched off or the errors are reset.
 */
public final class InterceptorStatusMediator {

    /** The status an interceptor has once its method ran through it. */
    public static final int STATUS_EXECUTED = 1;

    private static volatile AgentErrorProcessor agentErrorProcessor;
    /**
     * Keyed by "class.method" from any application thread, hence the concurrent map. A null method
     * name is stored under "Class.null".
     */
    private static final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();
    /**
     * Starts true, so reports are recorded before any hot enable or disable arrives.
     */
    private static volatile boolean transactionMonitorEnabled = true;

    private InterceptorStatusMediator() {
    }

    public static void initialize(AgentErrorProcessor processor) {
        agentErrorProcessor = processor;
    }

    static AgentErrorProcessor getAgentErrorProcessor() {
        return agentErrorProcessor;
    }

    /**
     * Records an interceptor's status; never throws, since it is called from instrumented code.
     */
    public static void safeReportStatus(String className, String methodName, int status, Class<?> transformer) {
        try {
            // A null class name is dropped. While monitoring is off nothing is recorded, so the
            // map stays empty until it is enabled again.
            if (transactionMonitorEnabled && className != null) {
                statuses.put(className + "." + methodName, status);
            }
        } catch (RuntimeException e) {
            // instrumented code must not see agent failures
        }
    }

    /**
     * Records that the method of the environment ran through its interceptor.
     */
    public static void safeReportStatus(MethodExecutionEnvironment env) {
        if (env != null) {
            safeReportStatus(env.getClassName(), env.getMethodName(), STATUS_EXECUTED, null);
        }
    }

    /**
     * @return the last status reported for the method, or null
     */
    public static Integer getStatus(String className, String methodName) {
        // Builds the key the same way as the report, so a null method name finds the entry stored
        // under "Class.null".
        return statuses.get(className + "." + methodName);
    }

    /**
     * A read-only view of the live map, not a copy: later reports and clears show through it.
     */
    public static Map<String, Integer> getStatuses() {
        return Collections.unmodifiableMap(statuses);
    }

    public static void reset() {
        statuses.clear();
    }

    public static void onTransactionMonitorHotDisable() {
        // The flag drops before the map is cleared, so reports arriving after this call are
        // ignored rather than refilling it.
        transactionMonitorEnabled = false;
        statuses.clear();
    }

    public static void onTransactionMonitorHotEnable() {
        // Statuses cleared on disable do not come back; only new reports fill the map again.
        transactionMonitorEnabled = true;
    }
}
