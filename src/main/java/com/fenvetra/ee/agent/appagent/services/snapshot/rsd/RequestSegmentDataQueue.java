package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.ChattyLogger;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.rest.controller.request.spi.ISnapshotDataRequest;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Sends snapshot data to the controller. Finished snapshots are turned into request segment data
 * and wait with the other data in the pending queue; each send takes pending data up to the payload
 * limit (estimated per snapshot) and posts it with one snapshot data request. Nothing is queued or
 * sent while disabled or while the controller cannot be reached.
 */
@Singleton
public class RequestSegmentDataQueue
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.RequestSegmentDataQueue");

    /**
     * 2,097,152 bytes, measured against the estimates from RSDSizeCalculator, not serialized size.
     */
    public static final int MAX_PAYLOAD_BYTES = 2 * 1024 * 1024;
    public static final int MAX_ITEMS_PER_REQUEST = 50;

    private final IConfigurationChannel configChannel;
    private final IConfigManager configManager;
    private final IMetricHandler metricHandler;
    private final IAgentRestRequestFactory agentRESTRequestFactory;
    private final IAgentDelegate agentDelegate;
    private final RSDSizeCalculator sizeCalculator;
    private final RequestSegmentDataProcessor rsdProcessor;
    private final PendingRSDQueue pendingRSDQueue;
    private final TopBackendsProcessor topBackendsProcessor;
    private final BusinessTransactionRegistry btRegistry;
    private volatile boolean enabled = true;
    /** Estimated sizes of the pending entries made from snapshots, in queue order. */
    private final List<Integer> pendingSizes = new ArrayList<Integer>();

    @Inject
    public RequestSegmentDataQueue(IConfigurationChannel configChannel, IConfigManager configManager,
                                   IMetricHandler metricHandler, IAgentRestRequestFactory agentRESTRequestFactory,
                                   IAgentDelegate agentDelegate, RSDSizeCalculator sizeCalculator,
                                   RequestSegmentDataProcessor rsdProcessor, PendingRSDQueue pendingRSDQueue,
                                   TopBackendsProcessor topBackendsProcessor, BusinessTransactionRegistry btRegistry)
    {
        this.configChannel = configChannel;
        this.configManager = configManager;
        this.metricHandler = metricHandler;
        this.agentRESTRequestFactory = agentRESTRequestFactory;
        this.agentDelegate = agentDelegate;
        this.sizeCalculator = sizeCalculator;
        this.rsdProcessor = rsdProcessor;
        this.pendingRSDQueue = pendingRSDQueue;
        this.topBackendsProcessor = topBackendsProcessor;
        this.btRegistry = btRegistry;
    }

    public void enable()
    {
        enabled = true;
    }

    public void disable()
    {
        enabled = false;
        // Both are cleared under the lock so they stay aligned. Queued data is dropped, not sent.
        synchronized (pendingSizes)
        {
            pendingRSDQueue.clear();
            pendingSizes.clear();
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isFull()
    {
        return pendingRSDQueue.isFull();
    }

    /**
     * Queues the snapshot's request segment data; false when disabled or full.
     */
    public boolean add(Snapshot snapshot)
    {
        if (!enabled || snapshot == null)
        {
            return false;
        }
        // The estimate is taken outside the lock. The conversion happens inside it, where the
        // queue's answer decides whether the size is recorded.
        int size = sizeCalculator.estimateSize(snapshot);
        synchronized (pendingSizes)
        {
            if (!pendingRSDQueue.add(rsdProcessor.createRequestSegmentData(snapshot, configChannel)))
            {
                return false;
            }
            // The size is recorded only after the queue accepted the entry, so a refused entry
            // leaves no size behind.
            pendingSizes.add(size);
        }
        return true;
    }

    /**
     * Queues data that is already in controller form (stall segments, process snapshots).
     */
    public boolean add(SingularitySerializable data)
    {
        if (!enabled)
        {
            return false;
        }
        synchronized (pendingSizes)
        {
            if (!pendingRSDQueue.add(data))
            {
                return false;
            }
            // Data already in controller form counts as a flat 1024 bytes, whatever its real size.
            pendingSizes.add(RSDSizeCalculator.SEGMENT_BYTES);
        }
        return true;
    }

    public int size()
    {
        return pendingRSDQueue.size();
    }

    /**
     * Takes the next batch: at least one entry, then more while the payload and count limits
     * allow.
     */
    List<SingularitySerializable> nextBatch()
    {
        synchronized (pendingSizes)
        {
            int count = 0;
            int bytes = 0;
            // The first entry is always taken, even when it alone is over the limit, so one large
            // snapshot cannot hold up the queue. For sizes of 1.5 MiB and then 1 MiB, the second
            // would bring the total to 2,621,440 > 2,097,152, so the batch is one entry.
            while (count < pendingSizes.size() && count < MAX_ITEMS_PER_REQUEST)
            {
                int next = pendingSizes.get(count);
                if (count > 0 && bytes + next > MAX_PAYLOAD_BYTES)
                {
                    break;
                }
                bytes += next;
                count++;
            }
            for (int i = 0; i < count; i++)
            {
                pendingSizes.remove(0);
            }
            // The queue gives up the same oldest count entries whose sizes were just removed.
            return pendingRSDQueue.take(count);
        }
    }

    /**
     * Sends all pending data, batch by batch; returns how many entries were sent.
     */
    public int sendPending()
    {
        // While the controller is unreachable, data stays queued for a later run.
        if (!enabled || !configChannel.isControllerCommunicationActive())
        {
            return 0;
        }
        int sent = 0;
        // Entries added while sending are picked up by later batches in the same run.
        while (true)
        {
            List<SingularitySerializable> batch = nextBatch();
            if (batch.isEmpty())
            {
                return sent;
            }
            // The failed batch was already taken from the queue and is not put back. Later entries
            // wait for the next run.
            if (!send(batch))
            {
                return sent;
            }
            sent += batch.size();
        }
    }

    private boolean send(List<SingularitySerializable> batch)
    {
        try
        {
            // A new request is made for each batch.
            ISnapshotDataRequest request = agentRESTRequestFactory.getSnapshotDataRequest(configChannel.getControllerHost(),
                    configChannel.getControllerPort(), configChannel.getMachineID(), new ChattyLogger(logger));
            request.setComponentNodeId(configChannel.getNodeIDString());
            request.addSnapshots(batch);
            IHttpExecutionResponse response = request.sendRequest();
            if (response.isExceptionHappened() || response.isStatusNotOk())
            {
                logger.warn("Error sending " + batch.size() + " snapshot(s) to the controller: " + response.getExceptionMessage());
                return false;
            }
            logger.debugParams("Sent {} snapshot(s) to the controller", new Object[]{batch.size()});
            return true;
        }
        catch (Throwable t)
        {
            logger.error("Error sending snapshots to the controller", t);
            return false;
        }
    }
}
