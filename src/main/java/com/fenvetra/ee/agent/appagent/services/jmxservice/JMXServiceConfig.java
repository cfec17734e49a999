/*
 * Holds the JMX service settings in volatile fields, filled once from the "JMXService" service
 * configuration. Afterwards they are changed through setters annotated with @NodeProperty keys
 * that match the keys read at startup, and getters return the current field values. Only the
 * MBean-finder delay setter notifies Observable observers, and only on an actual change. The
 * agent-resource flag is static, so it is shared across instances and readable without one.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.spi.IJMXServiceConstants;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.CustomImpl;

import java.util.Map;
import java.util.Observable;

import javax.inject.Inject;
import javax.inject.Singleton;

@CustomImpl
@NodePropertyListener(id="JMXServiceConfig")
@Singleton
public class JMXServiceConfig extends Observable implements IJMXServiceConstants
{

    /**
     * Static yet written by initialize and by the instance setter setAgentResourceEnabled, so the
     * last instance to construct or update sets the value everyone reads.
     */
    public static volatile boolean jmxAgentResourceEnabled = false;

    /**
     * Field initializers equal the second argument of the matching parse call in initialize and
     * the annotation defaultValue; a changed default has to change in all three places.
     */
    private volatile int jmxServerMetricsUpdateIntervalInSeconds = 15; // 15 seconds
    private volatile int jmxServerMBeanFinderDelayInSeconds = 120; // 2 minutes

    private volatile int jmxMemoryMetricRetryCount = 5;
    /**
     * Fed by two property keys, the correctly spelled one and the misspelled one, through separate
     * setters.
     */
    private volatile int thresholdPercentatge = 80;
    private volatile boolean jmxDataEnabled = true;
    private volatile boolean jmxAppserverEnabled = true;

    private volatile int jmxJVMMetricsUpdateIntervalInSeconds = 60; // 1 minute

    private volatile int jmxServerMBeanFinderRetries = 2;

    private volatile boolean excludeObjectNamesWithWildcards=false;

    private volatile int maxJMXMetricToReport = 500;
    private volatile boolean enableTimer=false;

	/**
	 * Not read by initialize, so it stays false until isFallbackToAttributeForOperation is called.
	 */
	private volatile boolean fallBackToAttributeQueryForOperation=false;

    @Inject
    public JMXServiceConfig (IConfigManager configManager) {
        // Registered before the initial read, so the config manager holds this instance before its
        // fields are loaded.
        configManager.registerConfigPropertyChangeListener(this);

        // Every key read in initialize comes from this one property map of the "JMXService"
        // service.
        Map<String, String> configProperties = configManager.getServiceConfig("JMXService").getConfiguration().getConfigProperties();
        initialize(configProperties);
    }

    /**
     * Each parse call passes as its second argument the same value the field starts with, e.g. 500
     * for "jmx-max-metrics-to-report".
     */
    private final void initialize(Map<String, String> serviceProperties){
        jmxAgentResourceEnabled = StringOperations.safeParseBoolean(serviceProperties.get("jmx-agent-resource-tracker"), false);
        jmxDataEnabled = StringOperations.safeParseBoolean(serviceProperties.get("jmx-data-collection"), true);
        jmxAppserverEnabled= StringOperations.safeParseBoolean(serviceProperties.get("jmx-appserver"), true);
        // The correctly spelled key wins whenever it is present. Only when it is absent is the
        // misspelled key read: if only "jmx-metric-threshold-percentatge" is set, that entry is
        // parsed, and if neither is set, the fallback 80 is passed.
        if(serviceProperties.get("jmx-metric-threshold-percentage")!=null){
            thresholdPercentatge= StringOperations.safeParseInteger(serviceProperties.get("jmx-metric-threshold-percentage"), 80);
        }
        else{
            // fall back to the misspelled key
            thresholdPercentatge= StringOperations.safeParseInteger(serviceProperties.get("jmx-metric-threshold-percentatge"), 80);
        }
        jmxJVMMetricsUpdateIntervalInSeconds = StringOperations.safeParseInteger(serviceProperties.get("jmx-jvm-metrics-update-interval-in-seconds"), 60);
        jmxServerMetricsUpdateIntervalInSeconds = StringOperations.safeParseInteger(serviceProperties.get("jmx-server-metrics-update-interval-in-seconds"), 15);
        jmxMemoryMetricRetryCount = StringOperations.safeParseInteger(serviceProperties.get("jmx-memory-metric-retry-count"), 5);
        excludeObjectNamesWithWildcards =  StringOperations.safeParseBoolean(serviceProperties.get("jmx-exclude-objectnames-with-wildcards"), false);
        jmxServerMBeanFinderDelayInSeconds = StringOperations.safeParseInteger(serviceProperties.get("jmx-appserver-mbean-finder-delay-in-seconds"),
                120);
        jmxServerMBeanFinderRetries = StringOperations.safeParseInteger(serviceProperties.get("jmx-appserver-mbean-finder-retries"),
                2);
        maxJMXMetricToReport = StringOperations.safeParseInteger(serviceProperties.get("jmx-max-metrics-to-report"),
                500);
        enableTimer = StringOperations.safeParseBoolean(serviceProperties.get("enable-jmx-metric-timer"), false);
    }


    /**
     * Static accessor for the shared flag; no instance needed.
     */
    public static boolean isJmxAgentResourceEnabled() {
        return jmxAgentResourceEnabled;
    }

    public int getJmxServerMetricsUpdateIntervalInSeconds() {
        return this.jmxServerMetricsUpdateIntervalInSeconds;
    }

    @NodeProperty(
            key = "jmx-server-metrics-update-interval-in-seconds",
            description = "jmx-server-metrics-update-interval-in-seconds",
            defaultValue = "15"
    )
    public void setJmxServerMetricsUpdateIntervalInSeconds(int jmxServerMetricsUpdateIntervalInSeconds) {
        // Plain assignment with no observer notification, so only code that reads the getter again
        // sees the new interval.
        this.jmxServerMetricsUpdateIntervalInSeconds = jmxServerMetricsUpdateIntervalInSeconds;
    }

    public int getJmxServerMBeanFinderDelayInSeconds() {
        return jmxServerMBeanFinderDelayInSeconds;
    }

    @NodeProperty(
            key = "jmx-appserver-mbean-finder-delay-in-seconds",
            description = "jmx-appserver-mbean-finder-delay-in-seconds",
            defaultValue = "120"
    )
    public void setJmxServerMBeanFinderDelayInSeconds(int jmxServerMBeanFinderDelayInSeconds) {
        // The equality check means setting the current value again fires nothing; setChanged must
        // come first because java.util.Observable ignores notifyObservers otherwise.
        if (this.jmxServerMBeanFinderDelayInSeconds != jmxServerMBeanFinderDelayInSeconds) {
            this.jmxServerMBeanFinderDelayInSeconds = jmxServerMBeanFinderDelayInSeconds;
            setChanged();
            // Observers receive JMXService.JMX_MBEAN_MANAGER_RESCHEDULE as the notification
            // argument.
            notifyObservers(JMXService.JMX_MBEAN_MANAGER_RESCHEDULE);
        }
    }

    public int getJmxMemoryMetricRetryCount() {
        return this.jmxMemoryMetricRetryCount;
    }

    @NodeProperty(
            key = "jmx-memory-metric-retry-count",
            description = "jmx-memory-metric-retry-count",
            defaultValue = "5"
    )
    public void setJmxMemoryMetricRetryCount(int jmxMemoryMetricRetryCount) {
        this.jmxMemoryMetricRetryCount = jmxMemoryMetricRetryCount;
    }

    public int getThresholdPercentatge() {
        return this.thresholdPercentatge;
    }

    @NodeProperty(
            key = "jmx-metric-threshold-percentage",
            description = "jmx-metric-threshold-percentage",
            defaultValue = "80"
    )
    public void setThresholdPercentatge(int thresholdPercentatge) {
        // This and the misspelled-key setter write the same field, so whichever runs last sets the
        // threshold.
        this.thresholdPercentatge = thresholdPercentatge;
    }

    //Also accepts the misspelled key jmx-metric-threshold-percentatge
    @NodeProperty(
            key = "jmx-metric-threshold-percentatge",
            description = "jmx-metric-threshold-percentage",
            defaultValue = "80"
    )
    public void setThresholdPercentatgeForMisspelledKey(int thresholdPercentatge) {
        // Same effect as setThresholdPercentatge, bound to the misspelled key.
        this.thresholdPercentatge = thresholdPercentatge;
    }

    public boolean isJmxDataEnabled() {
        return this.jmxDataEnabled;
    }

    @NodeProperty(
            key = "jmx-data-collection",
            description = "jmx-data-collection",
            defaultValue = "true"
    )
    public void setJmxDataEnabled(boolean jmxDataEnabled) {
        this.jmxDataEnabled = jmxDataEnabled;
    }

    public boolean isJmxAppserverEnabled() {
        return this.jmxAppserverEnabled;
    }

    @NodeProperty(
            key = "jmx-appserver",
            description = "jmx-appserver",
            defaultValue = "true"
    )
    public void setJmxAppserverEnabled(boolean jmxAppserverEnabled) {
        this.jmxAppserverEnabled = jmxAppserverEnabled;
    }

    public int getJmxJVMMetricsUpdateIntervalInSeconds(){
        return jmxJVMMetricsUpdateIntervalInSeconds;
    }

    @NodeProperty(
            key = "jmx-jvm-metrics-update-interval-in-seconds",
            description = "jmx-jvm-metrics-update-interval-in-seconds",
            defaultValue = "60"
    )
    public void setJmxJVMMetricsUpdateIntervalInSeconds(int jmxJVMMetricsUpdateIntervalInSeconds){
        this.jmxJVMMetricsUpdateIntervalInSeconds = jmxJVMMetricsUpdateIntervalInSeconds;
    }

    public int getJmxServerMBeanFinderRetries() {
        return jmxServerMBeanFinderRetries;
    }


    /**
     * Derived, not stored: true exactly when the finder retries setting is -1, e.g. after
     * setJmxServerMBeanFinderRetries(-1); the default 2 gives false.
     */
    public boolean isAgentToleratingNullValues() {
        return jmxServerMBeanFinderRetries == -1;
    }


    @NodeProperty(
            key = "jmx-appserver-mbean-finder-retries",
            description = "jmx-appserver-mbean-finder-retries",
            defaultValue = "2"
    )
    public void setJmxServerMBeanFinderRetries(int jmxServerMBeanFinderRetries) {
        // Setting the value to or from -1 also flips isAgentToleratingNullValues.
        this.jmxServerMBeanFinderRetries = jmxServerMBeanFinderRetries;
    }

    public boolean isExcludeObjectNamesWithWildcards() {
        return excludeObjectNamesWithWildcards;
    }

    @NodeProperty(
            key = "jmx-exclude-objectnames-with-wildcards",
            description = "jmx-exclude-objectnames-with-wildcards",
            defaultValue = "false"
    )
    public void setExcludeObjectNamesWithWildcards(boolean excludeObjectNamesWithWildcards) {
        this.excludeObjectNamesWithWildcards = excludeObjectNamesWithWildcards;
    }

    @NodeProperty(
            key = "jmx-agent-resource-tracker",
            description = "jmx-agent-resource-tracker",
            defaultValue = "false"
    )
    public void setAgentResourceEnabled(boolean agentResourceEnabled) {
        // Writes the static field, so the change reaches every caller of isJmxAgentResourceEnabled
        // regardless of instance.
        jmxAgentResourceEnabled = agentResourceEnabled;
    }

    public int getMaxJMXMetricToReport() {
        return maxJMXMetricToReport;
    }

    @NodeProperty(
            key = "jmx-max-metrics-to-report",
            description = "jmx-max-metrics-to-report",
            defaultValue = "500"
    )
    public void setMaxJMXMetricToReport(int maxJMXMetricToReport) {
        this.maxJMXMetricToReport = maxJMXMetricToReport;
    }

    public boolean isEnableTimer() {
        return enableTimer;
    }

    @NodeProperty(
            key = "enable-jmx-metric-timer",
            description = "enable-jmx-metric-timer",
            defaultValue = "false"
    )
    public void setEnableTimer(boolean enableTimer) {
        this.enableTimer = enableTimer;
    }

    @NodeProperty(
            key = "jmx-query-fallback-to-attribute-for-operation",
            description = "Fall-back to attribute query for operation",
            defaultValue = "false"
    )
    public void isFallbackToAttributeForOperation(boolean isFallbackEnabled){
        // Returns nothing; it is the only writer of the flag returned by
        // isFallBackToAttributeQueryForOperation.
        fallBackToAttributeQueryForOperation= isFallbackEnabled;
    }

    public boolean isFallBackToAttributeQueryForOperation() {
        return fallBackToAttributeQueryForOperation;
    }
}
