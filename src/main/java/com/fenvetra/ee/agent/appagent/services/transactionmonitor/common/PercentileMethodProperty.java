/*
 * Holds two settings pushed in by the config manager: whether percentile metrics are enabled and
 * which percentile method to use. The constructor registers this object with the config manager,
 * which drives the annotated setters. When the method really changes, the setter stores it and
 * then calls every listener added through addPercentileMethodListener. Readers poll the current
 * values through the two getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IPercentileMethodListener;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles.PercentileMethod;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles.PercentileMethodUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton bean that holds which percentile method to use and notifies listeners when it changes.
 */

@Singleton
@NodePropertyListener(id = {"PercentileMethodProperty"})
public class PercentileMethodProperty {


    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BT.PercentileMethodProperty");
    // These are the two recognised option values; setPercentileMethod maps any other integer to
    // method 1.
    private static final int METHOD_1_INT = 1;
    private static final int METHOD_2_INT = 2;

    /**
     * False if disabled in the configuration file.  Defaults to enabled!
     */
    private final IAgentAtomicBoolean percentileMetricsEnabled = new AgentAtomicBooleanImpl(true);
    /**
     * The method that will be used.
     */
    private final PercentileMethodUtil percentileMethod = new PercentileMethodUtil(PercentileMethod.METHOD_1_EXTENDED_PSQUARE_ALGORITHM);


    // A HashSet, so adding the same listener twice registers it only once; setPercentileMethod
    // walks this set to notify.
    private Set<IPercentileMethodListener> percentileMethodListeners;

    @Inject
    public PercentileMethodProperty(IConfigManager configManager) {
        // The set is built before this object is handed to the config manager, so it already
        // exists if the manager invokes a setter.
        this.percentileMethodListeners = new HashSet<>();
        configManager.registerConfigPropertyChangeListener(this);
    }

    public void addPercentileMethodListener(IPercentileMethodListener percentileMethodListener) {
        percentileMethodListeners.add(percentileMethodListener);
    }

    @NodeProperty(key = "disable-percentile-metrics", defaultValue = "false", description = "Whether we disable the percentile metrics")
    public void setDisablePercentileMetrics(boolean disablePercentileMetrics) {
        // The config key expresses disabling, so the stored flag is its negation: a value of true
        // leaves metrics disabled.
        this.percentileMetricsEnabled.set(!disablePercentileMetrics);
    }

    @NodeProperty(key = "percentile-method-option", defaultValue = "" + METHOD_1_INT, description = "This sets the percentile method. 1 is extended p2, 2 is quantile digest")
    public void setPercentileMethod(int value) {
        PercentileMethod newMethod;
        // Value 2 selects quantile digest; 1, 0, 3, negatives or any other value fall to the
        // extended p-square method.
        switch (value) {
            case METHOD_2_INT: {
                newMethod = PercentileMethod.METHOD_2_QUANTILE_DIGEST_ALGORITHM;
                break;
            }
            case METHOD_1_INT:
            default: {
                newMethod = PercentileMethod.METHOD_1_EXTENDED_PSQUARE_ALGORITHM;
                break;
            }
        }
        // Listeners are told only on a real change, so reapplying the same value neither logs nor
        // notifies. The new method is stored before the loop, and listeners get no argument, so
        // they must call getPercentileMethod to read it.
        if (newMethod != percentileMethod.get()) {
            logger.info("Percentile config changed to:" + newMethod);
            percentileMethod.set(newMethod);
            for (IPercentileMethodListener percentileMethodListener : percentileMethodListeners) {
                percentileMethodListener.onPercentileMethodChange();
            }

        }
    }

    public boolean isPercentileMetricsEnabled() {
        return percentileMetricsEnabled.get();
    }

    public PercentileMethod getPercentileMethod() {
        return percentileMethod.get();
    }
}
