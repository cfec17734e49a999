package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.BasicCallGraphGenerator;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraphFilteringConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.ISnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotTrigger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The snapshot of one segment of a request: why it was taken (policy and reason), the call graph
 * built from stack samples of the request's thread taken while the request runs, the exit calls
 * it made, its properties (URI, process ids...), the time it took and whether it failed. When it
 * is finished it joins the request's snapshot cluster, which hands it to the reporter that turns
 * it into request segment data for the controller.
 */
public class Snapshot
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.Snapshot");

    /** At most this many stack samples are kept per snapshot. */
    public static final int MAX_SAMPLES = 2000;

    private final ICurrentTransactionContext transactionContext;
    private final String policy;
    private final String reason;
    private final SensitiveDataScrubber scrubber;
    private final SnapshotExitCallSummary exitCallSummary;
    private volatile SnapshotPolicyHandler snapshotPolicyHandler;

    private final String snapshotGUID = UUID.randomUUID().toString();
    private final long transactionId;
    private final String requestGUID;
    private final long startTime;
    private final List<ComponentLink> callerChain;

    /**
     * Guarded by its own lock. Insertion order is kept; a repeated name replaces the value in its
     * first position.
     */
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private final List<StackTraceElement[]> samples = new ArrayList<StackTraceElement[]>();

    private volatile String diagnosticSessionGUID;
    private volatile SnapshotTrigger.EligibilityEvaluator eligibilityEvaluator;
    private volatile CurrentSegmentData currentSegmentData;
    private volatile CallGraph callGraph;
    private volatile String snapshotSequenceCounter;
    private volatile int timeTaken;
    private volatile boolean endSegment;
    private volatile boolean errorOccurred;
    private volatile String errorString;
    private volatile boolean snapshotFinished;
    private volatile boolean aborted;
    private volatile boolean delayedSnapshot;
    private volatile int offsetFromStart;

    private volatile RootNode rootNode = RootNode.ROOT_NODE;
    private volatile CallGraphFilteringConfig filteringConfig;
    private volatile int samplingIntervalMs;
    private volatile Thread sampledThread;
    private volatile boolean samplingPaused;
    private volatile IAgentScheduledFuture<?> samplingTask;

    public Snapshot(ICurrentTransactionContext transactionContext, String policy, String reason,
                    SensitiveDataScrubber scrubber)
    {
        this(transactionContext, policy, reason, scrubber, null);
    }

    public Snapshot(ICurrentTransactionContext transactionContext, String policy, String reason,
                    SensitiveDataScrubber scrubber, SnapshotExitCallSummary exitCallSummary)
    {
        this.transactionContext = transactionContext;
        this.policy = policy;
        this.reason = reason;
        this.scrubber = scrubber;
        // Never null, so addExitCall and finishSnapshot need no check.
        this.exitCallSummary = exitCallSummary != null ? exitCallSummary : new SnapshotExitCallSummary(null);
        // -1 when the context has no transaction.
        this.transactionId = transactionContext.getTransaction() != null ? transactionContext.getTransaction().getId() : -1L;
        this.requestGUID = transactionContext.getOrCreateRequestGuid();
        this.startTime = transactionContext.getStartTime();
        List<ComponentLink> callers = transactionContext.getCallerComponentList();
        this.callerChain = callers == null ? Collections.<ComponentLink>emptyList() : callers;
    }

    /**
     * A snapshot the policy handler started; finished, it is reported through the handler.
     */
    public Snapshot(ICurrentTransactionContext transactionContext, String policy, String reason,
                    SnapshotPolicyHandler snapshotPolicyHandler, SnapshotExitCallSummary exitCallSummary)
    {
        // The handler must not be null; the scrubber is taken from it.
        this(transactionContext, policy, reason, snapshotPolicyHandler.getSensitiveDataScrubber(), exitCallSummary);
        this.snapshotPolicyHandler = snapshotPolicyHandler;
    }

    public void setSnapshotPolicyHandler(SnapshotPolicyHandler snapshotPolicyHandler)
    {
        this.snapshotPolicyHandler = snapshotPolicyHandler;
    }

    // ------------------------------------------------------------ identity and reason

    public String getSnapshotGUID()
    {
        return snapshotGUID;
    }

    public String getPolicy()
    {
        return policy;
    }

    public String getReason()
    {
        return reason;
    }

    public long getTransactionId()
    {
        return transactionId;
    }

    public String getRequestGUID()
    {
        return requestGUID;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public List<ComponentLink> getCallerChain()
    {
        return callerChain;
    }

    public ICurrentTransactionContext getTransactionContext()
    {
        return transactionContext;
    }

    public String getDiagnosticSessionGUID()
    {
        return diagnosticSessionGUID;
    }

    public void setDiagnosticSessionGUID(String diagnosticSessionGUID)
    {
        this.diagnosticSessionGUID = diagnosticSessionGUID;
    }

    public void setEligibilityEvaluator(SnapshotTrigger.EligibilityEvaluator eligibilityEvaluator)
    {
        this.eligibilityEvaluator = eligibilityEvaluator;
    }

    /**
     * Whether the finished snapshot is to be reported; always, unless its trigger left an
     * evaluator that says no.
     */
    public boolean isEligibleForReporting()
    {
        SnapshotTrigger.EligibilityEvaluator evaluator = eligibilityEvaluator;
        // Read once, so a concurrent reset of the evaluator cannot slip in between the null check
        // and the call.
        return evaluator == null || evaluator.isEligible(this, transactionContext);
    }

    public String getSnapshotSequenceCounter()
    {
        return snapshotSequenceCounter;
    }

    public void setSnapshotSequenceCounter(String snapshotSequenceCounter)
    {
        this.snapshotSequenceCounter = snapshotSequenceCounter;
    }

    // ------------------------------------------------------------ data

    public CurrentSegmentData getCurrentSegmentData()
    {
        return currentSegmentData;
    }

    public void setCurrentSegmentData(CurrentSegmentData currentSegmentData)
    {
        this.currentSegmentData = currentSegmentData;
    }

    public CallGraph getCallGraph()
    {
        return callGraph;
    }

    public void setCallGraph(CallGraph callGraph)
    {
        this.callGraph = callGraph;
    }

    public SnapshotExitCallSummary getExitCallSummary()
    {
        return exitCallSummary;
    }

    public void addExitCall(SnapshotExitCall exitCall)
    {
        exitCallSummary.addToExitCalls(exitCall);
    }

    public int getTimeTaken()
    {
        return timeTaken;
    }

    public void setTimeTaken(int timeTaken)
    {
        this.timeTaken = timeTaken;
    }

    public boolean isEndSegment()
    {
        return endSegment;
    }

    public void setEndSegment(boolean endSegment)
    {
        this.endSegment = endSegment;
    }

    public boolean isErrorOccurred()
    {
        return errorOccurred;
    }

    public void setErrorOccurred(boolean errorOccurred)
    {
        this.errorOccurred = errorOccurred;
    }

    public String getErrorString()
    {
        return errorString;
    }

    public void setErrorString(String errorString)
    {
        this.errorString = errorString;
    }

    public boolean isDelayedSnapshot()
    {
        return delayedSnapshot;
    }

    /**
     * Marks a snapshot started while the request was already running (in flight), so its call
     * graph misses the start.
     */
    public void setDelayedSnapshot(boolean delayedSnapshot)
    {
        this.delayedSnapshot = delayedSnapshot;
    }

    public int getOffsetFromStart()
    {
        return offsetFromStart;
    }

    public void setOffsetFromStart(int offsetFromStart)
    {
        this.offsetFromStart = offsetFromStart;
    }

    public void addToProperty(String name, String value)
    {
        synchronized (properties)
        {
            properties.put(name, value);
        }
    }

    public Map<String, String> getProperties()
    {
        synchronized (properties)
        {
            // A copy, so callers iterate without holding the lock.
            return new LinkedHashMap<String, String>(properties);
        }
    }

    /**
     * Adds the request URI as the "URI" property, with sensitive parts of it masked.
     */
    public void scrubAndAddUriProperty(String url, String uri)
    {
        String value = uri;
        // Without a scrubber the URI is stored unmasked. A null URI, or a null scrub result, adds
        // no property.
        if (scrubber != null && uri != null)
        {
            value = scrubber.scrubURI(url, uri);
        }
        if (value != null)
        {
            addToProperty("URI", value);
        }
    }

    // ------------------------------------------------------------ lifecycle

    public boolean isSnapshotFinished()
    {
        return snapshotFinished;
    }

    public void setSnapshotFinished()
    {
        this.snapshotFinished = true;
    }

    public boolean isAborted()
    {
        return aborted;
    }

    /**
     * Stops sampling and drops the snapshot: it is not reported when it finishes.
     */
    public void forceAbort()
    {
        aborted = true;
        stopSampling();
    }

    public boolean startCallStackSampling(ICurrentTransactionContext tx, RootNode requestCallGraphRoot,
                                          IAgentScheduledThreadPoolExecutor sampler,
                                          IAgentScheduledThreadPoolExecutor sampleProcessor,
                                          ISnapshotCountTracker snapshotCountTracker,
                                          CallGraphFilteringConfig callGraphFilteringConfig,
                                          boolean coalescedCallStackSampling)
    {
        return startCallStackSampling(tx, requestCallGraphRoot, sampler, sampleProcessor, snapshotCountTracker,
                callGraphFilteringConfig, null, 0L, coalescedCallStackSampling);
    }

    /**
     * Starts taking a stack sample of the calling (request) thread every sampling interval; the
     * initial stack, when given, is the first sample. Agents whose tracker takes no samples (the
     * native agents send their own call graphs) only mark the snapshot started.
     *
     * @return false when the snapshot was aborted
     */
    public boolean startCallStackSampling(ICurrentTransactionContext tx, RootNode requestCallGraphRoot,
                                          IAgentScheduledThreadPoolExecutor sampler,
                                          IAgentScheduledThreadPoolExecutor sampleProcessor,
                                          ISnapshotCountTracker snapshotCountTracker,
                                          CallGraphFilteringConfig callGraphFilteringConfig,
                                          StackTraceElement[] initialStack, long startTimeStamp,
                                          boolean coalescedCallStackSampling)
    {
        // An aborted snapshot never schedules sampling.
        if (aborted)
        {
            return false;
        }
        // A null root falls back to the shared ROOT_NODE.
        this.rootNode = requestCallGraphRoot != null ? requestCallGraphRoot : RootNode.ROOT_NODE;
        this.filteringConfig = callGraphFilteringConfig;
        this.samplingIntervalMs = callGraphFilteringConfig != null ? callGraphFilteringConfig.getSamplingIntervalMs()
                : CallGraphFilteringConfig.DEFAULT_SAMPLING_INTERVAL_MS;
        // The initial stack is kept even when the tracker refuses sampling below.
        if (initialStack != null)
        {
            addSample(initialStack);
        }
        // Returns true without a sampled thread or a task, so takeSample and setSampledThread do
        // nothing for this snapshot.
        if (snapshotCountTracker != null && !snapshotCountTracker.canTakeSample())
        {
            return true;
        }
        // The calling thread is the one sampled; the sampler's own thread reads its stack.
        this.sampledThread = Thread.currentThread();
        if (sampler != null)
        {
            // The first periodic sample is taken one interval after start.
            samplingTask = sampler.scheduleAtFixedRate(new IAgentRunnable()
            {
                @Override
                public void run()
                {
                    takeSample();
                }
            }, samplingIntervalMs, samplingIntervalMs, AgentTimeUnit.MILLISECONDS);
        }
        return true;
    }

    void takeSample()
    {
        Thread thread = sampledThread;
        // Paused, finished or aborted snapshots skip the sample, but the task keeps firing until
        // stopSampling cancels it.
        if (thread == null || samplingPaused || snapshotFinished || aborted)
        {
            return;
        }
        addSample(thread.getStackTrace());
    }

    public void addSample(StackTraceElement[] stack)
    {
        synchronized (samples)
        {
            if (samples.size() < MAX_SAMPLES)
            {
                samples.add(stack);
            }
        }
    }

    int getSampleCount()
    {
        synchronized (samples)
        {
            return samples.size();
        }
    }

    public void pauseSampling()
    {
        samplingPaused = true;
    }

    public void resumeSampling()
    {
        samplingPaused = false;
    }

    /** The thread whose stack the sampling takes, when the snapshot was started from another thread. */
    public void setSampledThread(Thread thread)
    {
        // Ignored when no sampling task was scheduled, e.g. when the tracker refused sampling.
        if (samplingTask != null)
        {
            sampledThread = thread;
        }
    }

    private void stopSampling()
    {
        IAgentScheduledFuture<?> task = samplingTask;
        if (task != null)
        {
            // A sample already being taken is not interrupted.
            task.cancel(false);
            samplingTask = null;
        }
        // Cleared, so a run of the task after cancellation takes no sample.
        sampledThread = null;
    }

    /**
     * Ends sampling, builds the call graph from the samples (unless one was handed in), hangs the
     * exit calls on its root and, unless aborted or found not worth reporting, hands the snapshot
     * to the request's snapshot cluster for reporting.
     */
    public void finishSnapshot(int totalTime)
    {
        stopSampling();
        // A time set earlier wins; only 0 or negative is replaced by the total.
        if (timeTaken <= 0)
        {
            timeTaken = totalTime;
        }
        // A call graph handed in is kept as is, and the collected samples are then ignored.
        if (callGraph == null)
        {
            List<StackTraceElement[]> taken;
            synchronized (samples)
            {
                // Copied and cleared under the lock, so the graph is built without holding it.
                taken = new ArrayList<StackTraceElement[]>(samples);
                samples.clear();
            }
            if (!taken.isEmpty())
            {
                callGraph = BasicCallGraphGenerator.buildCallGraph(taken, samplingIntervalMs, rootNode, filteringConfig);
                CallElement root = callGraph.getRoot();
                // The root is only ever raised to the measured time, never lowered, e.g. a 30 ms
                // root becomes 45 ms when the segment took 45 ms.
                if (root != null && root.getTimeSpentInMilliSec() < timeTaken)
                {
                    root.setTimeSpentInMilliSec(timeTaken);
                }
            }
        }
        // Exit calls go on the root of a built or handed-in graph. Without a graph or root they
        // are not attached.
        if (callGraph != null && callGraph.getRoot() != null)
        {
            for (SnapshotExitCall exitCall : exitCallSummary.getExitCalls())
            {
                callGraph.getRoot().addExitCall(exitCall);
            }
        }
        // Checked after the graph is built: an aborted snapshot still gets its graph, but is not
        // reported.
        if (aborted)
        {
            logger.debugParams("Snapshot {} was aborted, not reporting it", new Object[]{snapshotGUID});
            return;
        }
        if (!isEligibleForReporting())
        {
            logger.debugParams("Snapshot {} is not eligible for reporting", new Object[]{snapshotGUID});
            return;
        }
        SnapshotPolicyHandler handler = snapshotPolicyHandler;
        if (handler == null)
        {
            // Without a policy handler the snapshot is never reported.
            return;
        }
        SnapshotCluster cluster = transactionContext.provideSnapshotCluster(handler);
        // If the cluster enrolls the snapshot, the cluster reports it. Otherwise, or with no
        // cluster, it goes straight to the handler.
        if (cluster != null && cluster.enrollSnapshot(transactionContext, this))
        {
            cluster.finalizeSnapshot(this);
        }
        else
        {
            handler.submit(this);
        }
    }

    @Override
    public String toString()
    {
        return "Snapshot[" + snapshotGUID + ", policy=" + policy + ", BT=" + transactionId + ", request=" + requestGUID
                + ", timeTaken=" + timeTaken + (errorOccurred ? ", error" : "") + "]";
    }
}
