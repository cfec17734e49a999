package com.fenvetra.ee.agent.appagent.services.transactionmonitor.e2elatency;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ETELatencyTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationDelegator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;

import java.util.Set;

/**
 * Common async and end-to-end latency helpers.
 */
public class E2ELatencyUtil {

    /**
     * Reuses the async timestamp of the current context or creates a new one, and assigns it
     * to the downstream context.
     */
	public static AsyncTimestamp updateAsyncTimetamp(ICurrentTransactionContext ctc,
			TransactionIdentificationContext downstreamContext,
			IADLogger logger,
			IConfigurationChannel configChannel,
			boolean shouldReportAsyncProcessingTime) {
        // Stays null only when the current context has no timestamp and async processing time is
        // not reported; the downstream context then gets null.
        AsyncTimestamp asyncTimestamp = null;
        // check current context
        if (ctc.getTransactionIdentificationContext() != null) {
            asyncTimestamp = ctc.getTransactionIdentificationContext().getAsyncTimestamp();
        }

        // if current not present, then create from the nodeBeginTimestamp and skewBeginTimestamp
        // when async processing time is to be reported; otherwise re-assign the existing one
        if (asyncTimestamp == null) {
            if (shouldReportAsyncProcessingTime) {
                // A new timestamp starts at the current transaction's node begin time and
                // skew-adjusted begin time, so async time is measured from the start of the
                // originating transaction.
                asyncTimestamp = new AsyncTimestamp(ctc.getNodeBeginTimestamp(), ctc.getSkewAdjustedBeginTimestamp(), configChannel);
                if (logger.isDebugEnabled()) {
                    logger.debug("No async timestamp present, created new async timestamp with time " + asyncTimestamp.getBeginOnNodeTimestamp());
                }
                // The new timestamp is stored back on the current context, so later downstream
                // calls from the same transaction reuse this instance instead of creating another.
                if (ctc.getTransactionIdentificationContext() != null) {
                    ctc.getTransactionIdentificationContext().setAsyncTimestamp(asyncTimestamp);
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Re-assigning existing async timestamp with time " + asyncTimestamp.getBeginOnNodeTimestamp());
            }
        }

        // Always assigned, even when null, which overwrites any timestamp the downstream context
        // held before.
        downstreamContext.setAsyncTimestamp(asyncTimestamp);
        return asyncTimestamp;
	}

    /**
     * Looks up the AsyncTransactionConfigs for the BT id of the downstreamContext and
     * associates them with the downstreamContext.
     * @param downstreamContext
     */
    public static void associateAsyncConfigWithDownstreamCall(TransactionIdentificationContext downstreamContext) {
        ETELatencyCorrelationDelegator asyncCorrelationDelegator = TransactionMonitoringService.getEteLatencyCorrelationDelegator();
        // No delegator means end-to-end latency correlation is not active; the downstream context
        // is left unchanged.
        if (asyncCorrelationDelegator == null){
            return;
        }
        long btid = downstreamContext.getBtID();
        Set<AsyncTransactionConfig> setOfAsyncConfigs = asyncCorrelationDelegator.getAsyncTransactionConfigsForBT(btid);
        // The result of the lookup is stored as it is, whether empty or null.
        downstreamContext.setAsyncTransactionConfigs(setOfAsyncConfigs);
    }

    /**
     * Update the number of operations associated with asyncTimestamp and eteLatencyTimestamp
     * 
     * @param asyncTimestamp
     * @param eteLatencyTimestamp
     * @param count
     */
	public static void updateOperationsForChainedConstructors(
			AsyncTimestamp asyncTimestamp, ETELatencyTimestamp eteLatencyTimestamp,
			int count) {
        // Either timestamp may be null when that kind of tracking is off; each is updated on its
        // own.
        if (asyncTimestamp != null) {
            asyncTimestamp.addOperations(count);
        }
        
        if (eteLatencyTimestamp != null) {
            eteLatencyTimestamp.addOperations(count);
        }
	}

	
    /**
     * Get the ETELatencyTimestamp from the current context or create a new one if none is present,
     * and assign it to the downstream context.
     * 
     * @param isDefinedAsAsync2Transaction
     * @param ctc
     * @param downstreamContext
     * @param logger
     * @param eteLatencyCorrelationDelegator
     * @return the ETELatencyTimestamp, or null if not defined as an async2 transaction
     */
	public static ETELatencyTimestamp updateETELatencyTimestamp(
			boolean isDefinedAsAsync2Transaction, ICurrentTransactionContext ctc,
			TransactionIdentificationContext downstreamContext,
			IADLogger logger,
			ETELatencyCorrelationDelegator eteLatencyCorrelationDelegator) {
		ETELatencyTimestamp eteLatencyTimestamp = null;
        if (isDefinedAsAsync2Transaction) {
            // Assumes the current context has a transaction identification context whenever the
            // transaction is defined as async2; no null check is made here.
            eteLatencyTimestamp = ctc.getTransactionIdentificationContext().getETELatencyTimestamp();
            if (eteLatencyTimestamp == null) {
                // create a new ETELatencyTimestamp through the delegator and store it in the TXID context
                eteLatencyTimestamp = eteLatencyCorrelationDelegator.createETELatencyTimestamp(ctc);
                if (logger.isDebugEnabled()) {
                    logger.debug("No ETELatency timestamp present, created new ETELatency timestamp with time " + eteLatencyTimestamp.getBeginOnNodeTimestamp());
                }
                // Stored on the current context so every downstream call of this transaction
                // shares one end-to-end latency timestamp.
                ctc.getTransactionIdentificationContext().setETELatencyTimestamp(eteLatencyTimestamp);
            }
            // Only set for async2 transactions; otherwise the downstream context keeps whatever
            // timestamp it already had.
            downstreamContext.setETELatencyTimestamp(eteLatencyTimestamp);
        }
		return eteLatencyTimestamp;
	}

    /**
     * Check if segment should be ended on this thread and if so, end it
     * 
     * @param logger
     * @param context
     * @param ctc
     * @param asyncMetricReporter
     * @return true if a segment was ended
     */
	public static boolean endSegment(IADLogger logger, TransactionIdentificationContext context, ICurrentTransactionContext ctc, AsyncMetricReporter asyncMetricReporter) {
        if (context == null){
            return false;
        }
        // A segment can end only on a thread whose context carries a last-thread-on-tier config.
        if (context.isETELatencyLastThreadOnTierConfigPresent()) {
            boolean endedSegment = asyncMetricReporter.endE2eLatencySegment(context);
            AsyncTransactionConfig config = context.getAsyncTransactionConfigForEndOnThisTier();
            // Logging needs the current transaction and the end-on-this-tier config; the return
            // value depends only on the reporter's result.
            if (endedSegment && ctc != null && config != null) {
                logger.debugParams("End-to-end latency metric updated for transaction: {} config used: {}", new Object[] {ctc.getTransaction().getDisplayName(), config});
            }
            return endedSegment;
        }
        return false;
	}
	
    /**
     * report emitted transaction segment metrics
     * 
     * @param context
     * @param asyncMetricReporter
     * @param segmentEnded
     */
	public static void reportSegmentMetrics(TransactionIdentificationContext context, AsyncMetricReporter asyncMetricReporter, boolean segmentEnded) {
        if (context == null){
            return;
        }
        // Uses the same condition as endSegment, so metrics are reported only where a segment
        // could have ended on this thread.
        if (context.isETELatencyLastThreadOnTierConfigPresent()) {
            asyncMetricReporter.reportEteLatencySegmentMetrics(context, segmentEnded);
        }
	}
}
