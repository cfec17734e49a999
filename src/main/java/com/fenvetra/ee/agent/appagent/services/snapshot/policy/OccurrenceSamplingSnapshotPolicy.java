package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Snapshots every N-th request of each BT whose policy collects every N occurrences, at most
 * MAX_SAMPLES_PER_MINUTE across all BTs.
 */
public class OccurrenceSamplingSnapshotPolicy implements ISnapshotPolicy
{
    public static final int MAX_SAMPLES_PER_MINUTE = 10;

    private volatile Map<Long, Integer> occurrenceFrequencies = new ConcurrentHashMap<Long, Integer>();
    private final ConcurrentHashMap<Long, AtomicLong> occurrenceCounters = new ConcurrentHashMap<Long, AtomicLong>();
    private final IAgentAtomicInteger samplesInThisMinute = new AgentAtomicIntegerImpl(0);

    public OccurrenceSamplingSnapshotPolicy(IAgentScheduledExecutorService scheduler)
    {
        // The counter is cleared every 60 s from construction, by a task this class never cancels.
        scheduler.scheduleAtFixedRate(new IAgentRunnable()
        {
            @Override
            public void run()
            {
                samplesInThisMinute.set(0);
            }
        }, 60, 60, AgentTimeUnit.SECONDS);
    }

    @Override
    public void configure(BTConfigurations globalSnapshotConfig)
    {
        // A new map is built and then swapped in whole, so readers see the old configuration or
        // the new one, never a mix.
        Map<Long, Integer> frequencies = new ConcurrentHashMap<Long, Integer>();
        for (Map.Entry<Long, BTConfiguration> entry : globalSnapshotConfig.getConfigurations().entrySet())
        {
            SnapshotCollectionPolicy policy = entry.getValue().getPolicy();
            // Frequencies of zero or below are left out, which keeps the modulo below from
            // dividing by zero.
            if (policy != null && policy.isCollectSnapshotForEveryNOccurrencesEnabled()
                    && policy.getOccurrenceFrequency() > 0)
            {
                frequencies.put(entry.getKey(), policy.getOccurrenceFrequency());
            }
        }
        occurrenceFrequencies = frequencies;
        // Counters of BTs no longer sampled are dropped. BTs still sampled keep their count, so
        // reconfiguring does not restart their N count.
        occurrenceCounters.keySet().retainAll(frequencies.keySet());
    }

    @Override
    public SnapshotPolicy getName()
    {
        return SnapshotPolicy.OCCURRENCE_SAMPLING;
    }

    @Override
    public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext, long transactionId)
    {
        Integer frequency = occurrenceFrequencies.get(transactionId);
        if (frequency == null)
        {
            return SnapshotTrigger.EMPTY_TRIGGER;
        }
        AtomicLong counter = occurrenceCounters.get(transactionId);
        if (counter == null)
        {
            AtomicLong created = new AtomicLong();
            // If two threads create a counter at once, both use the one that putIfAbsent kept.
            counter = occurrenceCounters.putIfAbsent(transactionId, created);
            if (counter == null)
            {
                counter = created;
            }
        }
        long occurrence = counter.incrementAndGet();
        // With frequency 5, occurrences 5, 10 and 15 fire. When the minute cap blocks the 5th
        // occurrence, the next chance is the 10th, not the 6th.
        if (occurrence % frequency.intValue() != 0 || samplesInThisMinute.get() >= MAX_SAMPLES_PER_MINUTE)
        {
            return SnapshotTrigger.EMPTY_TRIGGER;
        }
        // Only fired triggers count toward the minute cap.
        samplesInThisMinute.incrementAndGet();
        return new SnapshotTrigger(true, SnapshotMessageGenerator.getMessageForOccurrenceSampling(frequency.intValue(), occurrence));
    }
}
