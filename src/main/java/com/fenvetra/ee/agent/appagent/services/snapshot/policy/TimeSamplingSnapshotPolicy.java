/*
 * Decides, per business transaction id, whether the current request should trigger a time-based
 * snapshot, so each configured transaction is sampled about once per its configured number of
 * minutes. configure fills a per-id rate map; startSnapshot consults it through
 * checkAndSetSnapshotStatus, which keeps a per-id next due time. A counter, zeroed by a scheduled
 * resetter, caps triggers across all transactions in each window.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.security.SecureRandom;

public class TimeSamplingSnapshotPolicy implements ISnapshotPolicy
{
    /**
     * Cap on triggers across all transactions between two resets; once reached, startSnapshot
     * returns the empty trigger without touching per-transaction state.
     */
    public static final int MAX_SAMPLES_PER_MINUTE = 10;
    /**
     * Transaction id to next due time in milliseconds; entries are created on the first request
     * for a configured id and configure does not remove them.
     */
    private final ADConcurrentHashMap<Long, TransactionSamplingStatus> transactionSnapshotCollectionTimes = new ADConcurrentHashMap<Long, TransactionSamplingStatus>();
    private final SecureRandom random = new SecureRandom();

    // Number of snapshots triggered in the current minute; reset every minute by TimeSamplesResetter
    private IAgentAtomicInteger samplesInThisMinute = new AgentAtomicIntegerImpl(0);

    /**
     * Transaction id to sampling period in minutes; a missing entry means time sampling is off for
     * that id.
     */
    private ADConcurrentHashMap<Long, ADInteger> samplingRateConfiguration = new ADConcurrentHashMap<Long, ADInteger>();

    private IConfigurationChannel configurationChannel;

    static class TimeSamplesResetter implements IAgentRunnable
    {
        private TimeSamplingSnapshotPolicy tssp;

        TimeSamplesResetter(TimeSamplingSnapshotPolicy tssp)
        {
            this.tssp = tssp;
        }

        public void run()
        {
            tssp.samplesInThisMinute.set(0);
        }
    }

    public TimeSamplingSnapshotPolicy(IConfigurationChannel configChannel,
                                      IAgentScheduledExecutorService scheduler)
    {
        configurationChannel = configChannel;
        // First reset runs 60 seconds after construction, then every 60 seconds, so windows are
        // fixed intervals from startup.
        scheduler.scheduleAtFixedRate(new TimeSamplesResetter(this), 60, 60, AgentTimeUnit.SECONDS);
    }

    @Override
    public void configure(BTConfigurations globalSnapshotConfig)
    {
        // clean up old samplingRate
        samplingRateConfiguration.clear();

        // Rebuilding from scratch drops ids absent from the new configuration, so the synchronized
        // check in checkAndSetSnapshotStatus stops triggering them.
        for (Long aLong : globalSnapshotConfig.getConfigurations().keySet())
        {
            BTConfiguration snapshotConfiguration = (BTConfiguration) globalSnapshotConfig.getConfigurations().get(aLong);
            SnapshotCollectionPolicy snapshotPolicy = snapshotConfiguration.getPolicy();
            if (snapshotPolicy.isCollectSnapshotForEveryNMinutesEnabled())
            {
                samplingRateConfiguration.put(aLong, new ADInteger(snapshotPolicy.getMinuteFrequency()));
            }
        }
    }

    public SnapshotPolicy getName()
    {
        return SnapshotPolicy.TIME_SAMPLING;
    }

    public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext, long transactionId)
    {
        // Checked before any lookup, so during a full window no new status entries are created
        // either.
        if(samplesInThisMinute.get() >= MAX_SAMPLES_PER_MINUTE) { return SnapshotTrigger.EMPTY_TRIGGER; }
        long snaphotNeededForTransctionId = -1;
        long currentTimeMillis = ClockUtils.getCurrentTime();

        SnapshotTrigger trigger = SnapshotTrigger.EMPTY_TRIGGER;
        trigger = checkAndSetSnapshotStatus(transactionId, currentTimeMillis);
        if (trigger.isTriggerSnapshot())
        {
            snaphotNeededForTransctionId = transactionId;
        }
        if (snaphotNeededForTransctionId != -1)
        {
            // Check again only if this is a new BT not already triggered
            if (transactionId != snaphotNeededForTransctionId)
            {
                checkAndSetSnapshotStatus(transactionId, currentTimeMillis);
            }
            return trigger;
        }
        return SnapshotTrigger.EMPTY_TRIGGER;
    }

    /**
     * The first call for a configured id only schedules a due time and returns the empty trigger;
     * a real trigger needs an existing status whose due time has passed.
     */
    private SnapshotTrigger checkAndSetSnapshotStatus(long transactionId,
                                                      long currentTimeMillis)
    {
        // Could contain the transactionID which needs to be sampled
        TransactionSamplingStatus status = transactionSnapshotCollectionTimes.get(transactionId);
        if (status == null)
        {
            ADInteger adInt = samplingRateConfiguration.get(transactionId);
            // -1 marks an id with no configured rate, so no status is created.
            int samplingRateInt = (adInt == null ? -1 : adInt.get());
            if (samplingRateInt != -1)
            {
                // Do not trigger snapshots immediately.
                // Random start time between now and pre-configured period
                status = new TransactionSamplingStatus(currentTimeMillis + random.nextInt(samplingRateInt * 60 * 1000));
                // With a 5-minute rate the first due time is now plus a random 0 to 299999 ms,
                // staggering the first snapshots of different transactions.
                transactionSnapshotCollectionTimes.put(transactionId, status);
                return SnapshotTrigger.EMPTY_TRIGGER;
            }
        }
        // If status exists for this BT, then check and set
        else if (currentTimeMillis >= status.nextSamplingTime)
        {
            // The unlocked check lets most calls skip the lock; the second check inside lets only
            // the first of several concurrent threads trigger and advance the time.
            synchronized (status)
            {
                // In case the BT got disabled while we waited for the synchronized block
                ADInteger samplingRate = samplingRateConfiguration.get(transactionId);
                if (samplingRate != null)
                {
                    if (currentTimeMillis >= status.nextSamplingTime)
                    {
                        int samplingRateInt = samplingRate.get();
                        // Counted from this call, not from the old due time: with a 5-minute rate,
                        // a trigger at 1000000 ms sets the next due time to 1300000 ms.
                        status.nextSamplingTime = currentTimeMillis + samplingRateInt * 60 * 1000;
                        samplesInThisMinute.incrementAndGet();
                        return new SnapshotTrigger(true, SnapshotMessageGenerator
                                .getMessageForTimeSampling(samplingRateInt, getSkewAdjustedTime(status)));
                    }
                }
            }
        }
        return SnapshotTrigger.EMPTY_TRIGGER;
    }

    private long getSkewAdjustedTime(TransactionSamplingStatus status)
    {
        return configurationChannel.getSkewHandler().adjustWithSkew(status.nextSamplingTime);
    }

    /**
     * Mutable so the due time changes in place under its own lock without replacing the map entry.
     */
    private static class TransactionSamplingStatus
    {
        long nextSamplingTime;

        TransactionSamplingStatus(long nextSamplingTime)
        {
            this.nextSamplingTime = nextSamplingTime;
        }

    }
}
