package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;

/**
 * Works out a BT's slow and very slow thresholds and classifies a request's time against them.
 */
public interface IBTThresholdCalculator
{
    /** The thresholds in force for the BT this minute, or null when none were calculated. */
    BTCurrentMinuteThresholds getCurrentMinuteThreshold(AgentBusinessTransaction bt);

    /** Recalculates the BT's thresholds from its performance data. */
    void calculateThresholds(AgentBusinessTransaction bt);

    /** Classifies a request of the BT that took timeTaken ms. */
    ThresholdCompareResult evaluateThreshold(AgentBusinessTransaction bt, int timeTaken);
}
