package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.controller.AppAgentControllerTimeSkewHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentDelegateBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelState;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.ISnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PercentileMethodProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.SlowAndStallRequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.logcapture.LogCompressor;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.io.File;
import java.io.FileFilter;

/**
 * What differs between the agent flavours that share the kernel (the Java agent and the proxy's
 * language agents): naming, the objects they create for transaction monitoring and the
 * notifications they want from the kernel.
 */
public interface IAgentDelegate extends IAgentDelegateBase {

    String getProcessName();

    AgentType getAgentType();

    /**
     * Hands the delegate maps, the exit point array and the transaction monitor to the agent
     * flavour. The overload below also takes an exit point delegate container.
     */
    void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates, IExitPointDelegate[] exitPointDelegates,
                       ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates, ITransactionMonitor txMonitor,
                       EntryPointDelegateContainer entryPointDelegateContainer);

    void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates, IExitPointDelegate[] exitPointDelegates,
                       ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates, ITransactionMonitor txMonitor,
                       ExitPointDelegateContainer delegateContainer, EntryPointDelegateContainer entryPointDelegateContainer);

    /**
     * Passes the kernel's skew handler to the flavour when the controller time skew changes.
     */
    void notifySkewChange(AppAgentControllerTimeSkewHandler skewHandler);

    /**
     * usePre3Dot6StyleSnapshots chooses the older snapshot style for the tracker this creates.
     */
    ISnapshotCountTracker createSnapshotCountTracker(IAgentScheduledExecutorService scheduler, RequestSegmentDataReporter requestSegmentDataReporter,
                                                     ITransactionSnapshotService transactionSnapshotService,
                                                     IEventGenerationService eventGenerationService, boolean usePre3Dot6StyleSnapshots);

    void setSnapshotPolicyHandler(SnapshotPolicyHandler snapshotPolicyHandler);

    /**
     * Ends the snapshot of the given transaction and records it on the given tracker.
     */
    void markSnapshotEnded(ISnapshotCountTracker snapshotCountTracker, ICurrentTransactionContext currentTransactionContext);

    /**
     * Carries the new node id, application id and application name when the agent's identity
     * changes.
     */
    void notifyAgentIdentityChange(long nodeId, long appId, String appName);

    /**
     * The logger is passed in so the flavour logs the state change where the caller logs.
     */
    void notifyStateChange(IConfigurationChannelState state, IADLogger logger);

    void notifyRESETCommand();

    void configureErrorMonitor(ErrorConfiguration errorConfig, IADLogger logger);

    void setStateToDisabled();

    /**
     * Named isTranformerDisabled as it stands; implementations must override that exact name.
     */
    boolean isTranformerDisabled();

    /**
     * @return the thread the transaction runs on, or null when the agent cannot tell
     */
    Thread getOwnerThread(ICurrentTransactionContext currentTransactionContext);

    String getDefaultMessageForThread();

    /**
     * Each flavour creates its own counter for the given request counter type.
     */
    RequestCounter createRequestCounter(RequestCounter.Type type);

    void notifyTxInfoChange();

    void notifyBackendInfoChange();

    void setNewAsyncCorrelation(boolean newAsyncCorrelation);

    void configureLogArchives(File[] logFiles, LogCompressor compressor, File logDir, FileFilter proxyLogFileFilter);

    /**
     * This overload does not tie the holder to a business transaction; the next one ties it to the
     * one named by btID.
     */
    BTPerformanceDataHolder createBTPerfDataHolder(IMetricReporterFactory aggregatorFactory, IConfigurationChannel configurationChannel,
                                                   PercentileMethodProperty percentileMethodProperty);

    BTPerformanceDataHolder createBTPerfDataHolder(IMetricReporterFactory aggregatorFactory, long btID, IConfigurationChannel configurationChannel,
                                                   PercentileMethodProperty percentileMethodProperty);

    /**
     * Each flavour names its own database exit type, and its own overflow business transaction
     * type and entry point type below.
     */
    TransactionExitPointType getDatabaseExitTypeName();

    boolean shouldWatchLogFile();

    BusinessTransactionType getOverflowBTType();

    String getOverflowEntryPointType();

    /**
     * The threshold, the calculator and the services are handed over unchanged; the flavour
     * decides how the monitor uses them.
     */
    SlowAndStallRequestMonitor createSlowAndStallMonitor(IAgentScheduledExecutorService scheduler, int slowRequestThreshold,
                                                         IBTThresholdCalculator thresholdCalculator, IConfigManager configManager,
                                                         ITransactionSnapshotService snapshotService, IEventGenerationService eventService,
                                                         AsyncPayloadContextMap asyncPayloadContextMap);
}
