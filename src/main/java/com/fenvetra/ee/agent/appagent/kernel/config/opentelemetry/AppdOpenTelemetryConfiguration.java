/*
 * Holds the agent's OpenTelemetry switches: whether tracing runs, whether log records are pushed,
 * which log levels qualify, and whether baggage correlation is off. The constructor seeds these
 * from agent mode and JVM system properties and registers the instance with the config manager, so
 * node-property changes later reach the annotated setters. Changing log push applies or removes
 * the logger rules through the LoggerRuleApplier obtained from the injector.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry;

import com.fenvetra.ee.agent.appagent.AgentMode;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "AppdOpenTelemetryConfiguration")
public final class AppdOpenTelemetryConfiguration {
    public static final String OPENTELEMETRY_ENABLED = "appdynamics.opentelemetry.enabled";
    private static final String LOG_RECORD_PUSH_ENABLED_SYSTEM_PROPERTY= "appdynamics.opentelemetry.logs.push.enabled";
    private static final String LOG_RECORD_PUSH_ENABLED_NODE_PROPERTY= "opentelemetry-logs-push-enabled";
    private static final String LOG_RECORD_ALLOWED_LOG_LEVEL_SYSTEM_PROPERTY = "appdynamics.opentelemetry.allowed.log.level";
    private static final String LOG_RECORD_ALLOWED_LOG_LEVEL_NODE_PROPERTY= "opentelemetry-allowed-log-level";
    /**
     * Levels run from least to most severe, so the tail of this list that starts at any level
     * names that level and every more severe one.
     */
    private static final String DEFAULT_LOG_LEVELS_ORDER = "all,trace,debug,info,warn,error,fatal,off";
    private static final String W3C_BAGGAGE_DISABLED = "appdynamics.correlation.via.baggage.disabled";

    private static final IADLogger logger = ADLoggerFactory.getLogger(AppdOpenTelemetryConfiguration.class);

    private boolean tracingEnabled;
    private boolean logsPushEnabled;
    /**
     * Starts as the whole list, so every level is allowed until a narrower level is set.
     */
    private String allowedLogLevels = DEFAULT_LOG_LEVELS_ORDER;
    private boolean singularityBaggageDisabled;

    @Inject
    public AppdOpenTelemetryConfiguration(IConfigManager configManager) {
        // Registering here is what lets the NodeProperty setters below receive later node-property
        // changes for this instance.
        configManager.registerConfigPropertyChangeListener(this);
        this.tracingEnabled = AgentMode.isHybrid();
        // Log push needs hybrid mode as well as the system property set to true; outside hybrid
        // mode it starts off whatever the property says.
        this.logsPushEnabled = AgentMode.isHybrid() && Boolean.getBoolean(LOG_RECORD_PUSH_ENABLED_SYSTEM_PROPERTY);
        String level = System.getProperty(LOG_RECORD_ALLOWED_LOG_LEVEL_SYSTEM_PROPERTY);
        // With no system property the default full list stays in place.
        if (level != null) {
            setAllowedLogLevels(level);
        }
        this.singularityBaggageDisabled = Boolean.getBoolean(W3C_BAGGAGE_DISABLED);
    }

    public boolean isTracingEnabled() {
        return this.tracingEnabled;
    }

    public void setTracingEnabled(boolean isEnabled) {
        this.tracingEnabled = isEnabled;
    }

    public boolean isLogsPushEnabled() {
        return this.logsPushEnabled;
    }

    public boolean isLogLevelAllowed(String level) {
        // Checks the lowercased name as a substring of the allowed list; with the list at
        // 'warn,error,fatal,off', 'ERROR' passes and 'info' fails, and null never passes.
        return level != null && allowedLogLevels.contains(level.toLowerCase());
    }

    public boolean isSingularityBaggageDisabled() {
        return singularityBaggageDisabled;
    }

    public void addOrRemoveLogRules() {
        // add or remove opentelemetry log rules
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // The injector can be null when no component graph exists yet, in which case rules are
        // neither applied nor removed.
        if (dagger != null) {
            LoggerRuleApplier loggerRuleApplier = dagger.getLoggerRuleApplier();

            if (isLogsPushEnabled()) {
                loggerRuleApplier.applyLogRecordRules();
            } else {
                loggerRuleApplier.unapplyLogRecordRules();
            }
        }
    }

    // forwarding logs to collector
    @NodeProperty(key = LOG_RECORD_PUSH_ENABLED_NODE_PROPERTY, defaultValue = "false", description = "Sets whether pushing of Otel log records to collector is enabled or disabled")
    public void setLogPushEnabled(boolean val) {
        // Acts only on a real change, so repeating the current value neither logs nor touches the
        // rules.
        if (logsPushEnabled != val) {
            logger.info("Setting " + LOG_RECORD_PUSH_ENABLED_NODE_PROPERTY + " to " + val);
            logsPushEnabled = val;
            addOrRemoveLogRules();
        }
    }

    // the given level and all higher ones become the allowed levels
    @NodeProperty(key = LOG_RECORD_ALLOWED_LOG_LEVEL_NODE_PROPERTY,
            defaultValue = "all",
            description = "Configures the log level of which log records should be reported. Logs with a severity level equal to or higher than the allowed level will be logged, while messages with a lower severity level will be ignored. ")
    public void setAllowedLogLevels(String val) {
        String level = val.trim().toLowerCase();
        // If the current list already begins with this level, nothing changes and nothing is
        // logged; for example, setting 'info' while the list is 'info,warn,error,fatal,off'.
        if (!allowedLogLevels.startsWith(level)) {
            // For input ' Warn ', the trimmed, lowercased 'warn' is found in the order list, and
            // the list becomes 'warn,error,fatal,off'.
            int index = DEFAULT_LOG_LEVELS_ORDER.indexOf(level);
            if (index == -1) {
                // An unknown level keeps the previous list; the info line below still reports that
                // list.
                logger.warn("Unable to set the log level of log records due to unknown log level input {" + level + "}." +
                        "Provide one of following: {" + DEFAULT_LOG_LEVELS_ORDER + "}.");
            } else {
                this.allowedLogLevels = DEFAULT_LOG_LEVELS_ORDER.substring(index);
            }
            logger.info("Setting allowed log levels for log records to " + this.allowedLogLevels);
        }
    }

}
