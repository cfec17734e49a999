package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ETELatencyTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the controller's asynchronous transaction configurations (where the end-to-end latency of
 * a BT is measured to) by BT, and starts the latency timestamps of transactions.
 */
@Singleton
public class ETELatencyCorrelationDelegator
{
    private final IConfigurationChannel configChannel;
    /**
     * Replaced as a whole, never modified in place, so readers see either the old or the new
     * configurations and never a half-built map.
     */
    private volatile Map<Long, Set<AsyncTransactionConfig>> configsByBT = Collections.emptyMap();

    @Inject
    public ETELatencyCorrelationDelegator(IConfigurationChannel configChannel)
    {
        this.configChannel = configChannel;
    }

    /**
     * Rebuilds the index from scratch. A null list or null configs clears every BT's
     * configurations.
     */
    public void serviceConfigChanged(AsyncTransactionConfigs asyncTransactionConfigs)
    {
        Map<Long, Set<AsyncTransactionConfig>> byBT = new HashMap<Long, Set<AsyncTransactionConfig>>();
        if (asyncTransactionConfigs != null && asyncTransactionConfigs.getAsyncTransactionConfigs() != null)
        {
            for (AsyncTransactionConfig config : asyncTransactionConfigs.getAsyncTransactionConfigs())
            {
                Set<AsyncTransactionConfig> configs = byBT.get(config.getBusinessTransactionId());
                if (configs == null)
                {
                    configs = new HashSet<AsyncTransactionConfig>();
                    byBT.put(config.getBusinessTransactionId(), configs);
                }
                // Configurations equal by equals() within one BT collapse into one entry.
                configs.add(config);
            }
        }
        // Published only after it is fully built, through the volatile write.
        configsByBT = byBT;
    }

    /**
     * @return the BT's configurations; empty when it has none
     */
    public Set<AsyncTransactionConfig> getAsyncTransactionConfigsForBT(long btId)
    {
        Set<AsyncTransactionConfig> configs = configsByBT.get(btId);
        return configs == null ? Collections.<AsyncTransactionConfig>emptySet() : configs;
    }

    /**
     * Takes both the node begin and the skew-adjusted begin timestamp from the transaction.
     */
    public ETELatencyTimestamp createETELatencyTimestamp(ICurrentTransactionContext ctc)
    {
        return new ETELatencyTimestamp(ctc.getNodeBeginTimestamp(), ctc.getSkewAdjustedBeginTimestamp(), configChannel);
    }
}
