package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * OpenAI call metrics switches: whether the metrics are reported at all, and whether tokens, cost, calls and errors are also reported per model besides the all-models totals.
 */
@Singleton
@NodePropertyListener(id = "OpenAIMetricsConfiguration")
public class OpenAIMetricsConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.openai.OpenAIMetricsConfiguration");

    static final String ENABLED_PROPERTY = "enable-openai-metrics";
    static final String REPORTINGPERMODELMETRICS_PROPERTY = "enable-openai-per-model-metrics";
    static final String REPORTINGPERMODELERRORS_PROPERTY = "enable-openai-per-model-errors";

    /**
     * The field defaults match the properties' default values, so every switch is on before the
     * first property update arrives. The fields are volatile so that a change from the listener is
     * seen by application threads without locking.
     */
    private volatile boolean enabled = true;
    private volatile boolean reportingPerModelMetrics = true;
    private volatile boolean reportingPerModelErrors = true;

    @Inject
    public OpenAIMetricsConfiguration(IConfigManager configManager) {
        // Registers this object so that the @NodeProperty setters receive the configured values
        // and any later changes.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLED_PROPERTY, defaultValue = "true", description = "Sets whether OpenAI call metrics are reported")
    public void setEnabled(boolean value) {
        // Logs only on a real change, so a repeated push of the same value stays quiet.
        if (this.enabled != value) {
            logger.info(ENABLED_PROPERTY + " = " + value);
        }
        this.enabled = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @NodeProperty(key = REPORTINGPERMODELMETRICS_PROPERTY, defaultValue = "true", description = "Sets whether OpenAI tokens, cost and calls are also reported per model")
    public void setReportingPerModelMetrics(boolean value) {
        if (this.reportingPerModelMetrics != value) {
            logger.info(REPORTINGPERMODELMETRICS_PROPERTY + " = " + value);
        }
        this.reportingPerModelMetrics = value;
    }

    public boolean isReportingPerModelMetrics() {
        return reportingPerModelMetrics;
    }

    @NodeProperty(key = REPORTINGPERMODELERRORS_PROPERTY, defaultValue = "true", description = "Sets whether OpenAI errors are also reported per model")
    public void setReportingPerModelErrors(boolean value) {
        if (this.reportingPerModelErrors != value) {
            logger.info(REPORTINGPERMODELERRORS_PROPERTY + " = " + value);
        }
        this.reportingPerModelErrors = value;
    }

    public boolean isReportingPerModelErrors() {
        return reportingPerModelErrors;
    }
}
