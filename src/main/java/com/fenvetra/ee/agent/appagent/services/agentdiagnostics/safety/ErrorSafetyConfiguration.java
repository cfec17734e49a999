package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

/**
 * How many times an agent error may occur before it is no longer logged, and before the
 * instrumentation point that causes it is switched off. -1 means no limit.
 */
@NodePropertyListener(id = "ErrorSafetyConfiguration")
public final class ErrorSafetyConfiguration {

    /**
     * The defaults hold until a system property or a node property sets a value.
     */
    public static final int DEFAULT_LOG_ERROR_THRESHOLD = 10;
    public static final int DEFAULT_RULE_ERROR_THRESHOLD = 100;
    public static final String LOG_THRESHOLD_PROPERTY = "appdynamics.agent.error.log.threshold";
    public static final String RULE_THRESHOLD_PROPERTY = "appdynamics.agent.error.rule.threshold";

    /**
     * A single instance, so the registered node property listener and every reader share the same
     * thresholds.
     */
    private static final ErrorSafetyConfiguration INSTANCE = new ErrorSafetyConfiguration();

    /**
     * Volatile, so a threshold set on one thread is seen by readers on other threads.
     */
    private volatile int logErrorThreshold = DEFAULT_LOG_ERROR_THRESHOLD;
    private volatile int ruleErrorThreshold = DEFAULT_RULE_ERROR_THRESHOLD;

    private ErrorSafetyConfiguration() {
    }

    public static ErrorSafetyConfiguration getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the thresholds from the system properties, if set.
     */
    public void initialize() {
        // Keeps the current value when the property is unset or is not a number.
        logErrorThreshold = Integer.getInteger(LOG_THRESHOLD_PROPERTY, logErrorThreshold);
        ruleErrorThreshold = Integer.getInteger(RULE_THRESHOLD_PROPERTY, ruleErrorThreshold);
    }

    /**
     * Follows the thresholds' node properties from now on.
     */
    public void registerConfigProperties(IConfigManager configManager) {
        // Registration calls both setters at once, so the values taken by initialize can be
        // replaced right away.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = "agent-error-log-threshold", description = "Errors of a kind logged before its log is silenced (-1: no limit)")
    public void setLogErrorThreshold(int threshold) {
        logErrorThreshold = threshold;
    }

    @NodeProperty(key = "agent-error-rule-threshold", description = "Errors of an instrumentation point before it is switched off (-1: no limit)")
    public void setRuleErrorThreshold(int threshold) {
        ruleErrorThreshold = threshold;
    }

    public int getLogErrorThreshold() {
        return logErrorThreshold;
    }

    public int getRuleErrorThreshold() {
        return ruleErrorThreshold;
    }

    public boolean isLogErrorSuppressionEnabled() {
        // Only exactly -1 turns suppression off; any other value, including 0 or other negatives,
        // leaves it on.
        return logErrorThreshold != -1;
    }

    public boolean isRuleErrorSuppressionEnabled() {
        return ruleErrorThreshold != -1;
    }
}
