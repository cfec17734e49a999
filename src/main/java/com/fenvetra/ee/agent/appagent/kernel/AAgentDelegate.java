package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.controller.AppAgentControllerTimeSkewHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelState;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.ISnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.Pre3Dot6SnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.SnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PercentileMethodProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.SlowAndStallRequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.logcapture.LogCompressor;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;

/**
 * The Java agent's answers to the delegate questions; the proxy's delegates override what differs
 * for the language agents they serve.
 */
public abstract class AAgentDelegate implements IAgentDelegate {

    /**
     * Protected and static, so every subclass logs under this one logger name.
     */
    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ee.agent.appagent.kernel.AgentDelegate");

    /** Size at which a log file is archived, 125 MB. */
    private static final int LOG_ARCHIVE_SIZE = 131072000;

    @Override
    public String getProcessName() {
        return "JVM";
    }

    @Override
    public AgentType getAgentType() {
        return AgentType.APP_AGENT;
    }

    @Override
    public String getAgentDescription() {
        return "Java Agent";
    }

    /**
     * The Java agent's entry and exit point delegates are the ones the containers were built with;
     * the language agents add theirs here.
     */
    @Override
    public void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates, IExitPointDelegate[] exitPointDelegates,
                              ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates, ITransactionMonitor txMonitor,
                              EntryPointDelegateContainer entryPointDelegateContainer) {
        // Only logs. The maps and the container are left as given, and the count is that of the
        // entry point map.
        logger.debug("Initialized " + entryPointDelegates.size() + " entry point delegates");
    }

    @Override
    public void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates, IExitPointDelegate[] exitPointDelegates,
                              ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates, ITransactionMonitor txMonitor,
                              ExitPointDelegateContainer delegateContainer, EntryPointDelegateContainer entryPointDelegateContainer) {
        // This overload drops the exit point container and goes on to the overload above. A
        // subclass that overrides only that one therefore covers both.
        initDelegates(entryPointDelegates, exitPointDelegates, genericExitPointDelegates, txMonitor, entryPointDelegateContainer);
    }

    /**
     * The Java agent corrects its own timestamps through the skew handler, so nothing else is told.
     */
    @Override
    public void notifySkewChange(AppAgentControllerTimeSkewHandler skewHandler) {
        logger.debug("Controller time skew changed");
    }

    @Override
    public ISnapshotCountTracker createSnapshotCountTracker(IAgentScheduledExecutorService scheduler, RequestSegmentDataReporter requestSegmentDataReporter,
                                                            ITransactionSnapshotService transactionSnapshotService,
                                                            IEventGenerationService eventGenerationService, boolean usePre3Dot6StyleSnapshots) {
        // The flag alone picks the tracker. Both trackers get the same scheduler and services.
        if (usePre3Dot6StyleSnapshots) {
            return new Pre3Dot6SnapshotCountTracker(scheduler, requestSegmentDataReporter, transactionSnapshotService, eventGenerationService);
        }
        return new SnapshotCountTracker(scheduler, requestSegmentDataReporter, transactionSnapshotService, eventGenerationService);
    }

    @Override
    public void setSnapshotPolicyHandler(SnapshotPolicyHandler snapshotPolicyHandler) {
        // the Java agent reaches the handler through the component
    }

    @Override
    public void markSnapshotEnded(ISnapshotCountTracker snapshotCountTracker, ICurrentTransactionContext currentTransactionContext) {
        snapshotCountTracker.markSnapshotEnded(currentTransactionContext);
    }

    @Override
    public void notifyAgentIdentityChange(long nodeId, long appId, String appName) {
        logger.info("Agent identity: node [" + nodeId + "] application [" + appId + ", " + appName + "]");
    }

    @Override
    public void notifyStateChange(IConfigurationChannelState state, IADLogger stateLogger) {
        // A null state is logged as "null" instead of throwing.
        stateLogger.info("Configuration channel state: " + (state == null ? null : state.getName()));
    }

    @Override
    public void notifyRESETCommand() {
        logger.info("Controller asked the agent to reset");
    }

    @Override
    public void configureErrorMonitor(ErrorConfiguration errorConfig, IADLogger errorLogger) {
        errorLogger.debug("Error configuration received");
    }

    @Override
    public void setStateToDisabled() {
        logger.info("Agent disabled");
    }

    @Override
    public boolean isTranformerDisabled() {
        // The Java agent's transformer stays on.
        return false;
    }

    @Override
    public Thread getOwnerThread(ICurrentTransactionContext currentTransactionContext) {
        // Returns null for every context.
        return null;
    }

    @Override
    public String getDefaultMessageForThread() {
        return "Not assigned to a thread";
    }

    @Override
    public RequestCounter createRequestCounter(RequestCounter.Type type) {
        return new RequestCounter(type);
    }

    @Override
    public void notifyTxInfoChange() {
        // the Java agent registers its transactions itself
    }

    @Override
    public void notifyBackendInfoChange() {
        // the Java agent registers its backends itself
    }

    @Override
    public void setNewAsyncCorrelation(boolean newAsyncCorrelation) {
        // Writes a static field of TransactionMonitoringService, so the setting applies to every
        // user of that class, not just this delegate.
        TransactionMonitoringService.useNewAsyncCorrelation = newAsyncCorrelation;
    }

    @Override
    public void configureLogArchives(File[] logFiles, LogCompressor compressor, File logDir, FileFilter proxyLogFileFilter) {
        // A new SimpleDateFormat on each call, so no formatter is shared between threads. Archive
        // names carry the "agent" prefix and a year_month_day__hour_minute_second stamp.
        compressor.archiveFilesByLastModifiedDate(logFiles, LOG_ARCHIVE_SIZE, "agent", new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss"));
    }

    @Override
    public BTPerformanceDataHolder createBTPerfDataHolder(IMetricReporterFactory aggregatorFactory, IConfigurationChannel configurationChannel,
                                                          PercentileMethodProperty percentileMethodProperty) {
        // The component ID is read from the channel when the holder is created. Later changes on
        // the channel do not reach this holder.
        return new BTPerformanceDataHolder(configurationChannel.getComponentID(), aggregatorFactory, percentileMethodProperty);
    }

    @Override
    public BTPerformanceDataHolder createBTPerfDataHolder(IMetricReporterFactory aggregatorFactory, long btID, IConfigurationChannel configurationChannel,
                                                          PercentileMethodProperty percentileMethodProperty) {
        // Same as above, with the holder bound to one business transaction id.
        return new BTPerformanceDataHolder(configurationChannel.getComponentID(), aggregatorFactory, btID, percentileMethodProperty);
    }

    @Override
    public TransactionExitPointType getDatabaseExitTypeName() {
        return TransactionExitPointType.JDBC;
    }

    @Override
    public boolean shouldWatchLogFile() {
        return true;
    }

    @Override
    public BusinessTransactionType getOverflowBTType() {
        // Keep this in step with getOverflowEntryPointType; both name the servlet type.
        return BusinessTransactionType.SERVLET;
    }

    @Override
    public String getOverflowEntryPointType() {
        return "SERVLET";
    }

    @Override
    public SlowAndStallRequestMonitor createSlowAndStallMonitor(IAgentScheduledExecutorService scheduler, int slowRequestThreshold,
                                                                IBTThresholdCalculator thresholdCalculator, IConfigManager configManager,
                                                                ITransactionSnapshotService snapshotService, IEventGenerationService eventService,
                                                                AsyncPayloadContextMap asyncPayloadContextMap) {
        return new SlowAndStallRequestMonitor(scheduler, slowRequestThreshold, thresholdCalculator, configManager,
                snapshotService, eventService, asyncPayloadContextMap);
    }
}
