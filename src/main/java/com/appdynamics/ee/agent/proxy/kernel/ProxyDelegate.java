/*
 * Adapts the shared agent kernel to run as the proxy. The kernel calls these overrides, and many
 * of them either switch off behaviour the proxy does not use or pass notifications on to
 * AgentProxyService's config handler. Other classes get the active instance through
 * getProxyDelegate, which casts whatever the delegate factory holds. State, reset, disable,
 * transaction-info and backend-info notifications go through safeGetConfigHandler, so a call that
 * arrives before the proxy service exists is logged as a warning instead of failing. Abstract
 * members leave config building, error keys and extra metrics to subclasses.
 */
package com.appdynamics.ee.agent.proxy.kernel;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.AgentProxyService;
import com.appdynamics.ee.agent.proxy.ProxyRequestCounter;
import com.appdynamics.ee.agent.proxy.cache.RequestCache;
import com.appdynamics.ee.agent.proxy.config.ConfigHandler;
import com.appdynamics.ee.agent.proxy.entrypointDelegate.WebEntryPointDelegate;
import com.appdynamics.ee.agent.proxy.snapshot.ProxySnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.kernel.AAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.controller.AppAgentControllerTimeSkewHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelState;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.ISnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PercentileMethodProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTExitCallCustomMetricDataHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.logcapture.LogCompressor;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import javax.management.InstanceNotFoundException;

public abstract class ProxyDelegate extends AAgentDelegate {
    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.ProxyDelegate");

    /**
     * Returns the factory's current delegate cast to this type; the cast throws ClassCastException
     * when the registered delegate is not a ProxyDelegate.
     */
    public static ProxyDelegate getProxyDelegate() {
        return (ProxyDelegate) AgentDelegateFactory.getAgentDelegate();
    }

    @Override
    public String getProcessName() {
        return "Proxy";
    }

    /**
     * Passes straight to the base; unlike the six-argument overload, it does not register the web
     * entry point.
     */
    @Override
    public void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates, IExitPointDelegate[] exitPointDelegates, ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates, ITransactionMonitor txMonitor, EntryPointDelegateContainer entryPointDelegateContainer) {
        super.initDelegates(entryPointDelegates, exitPointDelegates, genericExitPointDelegates, txMonitor, entryPointDelegateContainer);
    }

    @Override
    public void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates, IExitPointDelegate[] exitPointDelegates, ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates, ITransactionMonitor txMonitor, ExitPointDelegateContainer delegateContainer, EntryPointDelegateContainer entryPointDelegateContainer) {
        super.initDelegates(entryPointDelegates, exitPointDelegates, genericExitPointDelegates, txMonitor, delegateContainer, entryPointDelegateContainer);

        // Added after the base setup, under the same "WEB" key that WebEntryPointDelegate gives
        // its base constructor.
        entryPointDelegates.put("WEB", new WebEntryPointDelegate());
    }

    @Override
    public void notifySkewChange(AppAgentControllerTimeSkewHandler appAgentControllerTimeSkewHandler) {
        // The sign gives the direction: a skew of 250 stays 250 when the agent lags and becomes
        // -250 otherwise.
        long skew;
        if (appAgentControllerTimeSkewHandler.isAgentLagging()) {
            skew = appAgentControllerTimeSkewHandler.getSkew().get();
        } else {
            skew = -1 * appAgentControllerTimeSkewHandler.getSkew().get();
        }

        AgentProxyService.getInstance();
        // The getInstance result above is not used, and this lookup is not guarded by a null
        // check.
        AgentProxyService.getConfigHandler().notifySkewChange(skew);
    }

    public abstract PHPAgentProtobufs.TransactionConfig notifyTxConfigChange();

    public abstract void handleConfigExtension(PHPAgentProtobufs.ConfigRequest configRequest);

    @Override
    public ISnapshotCountTracker createSnapshotCountTracker(IAgentScheduledExecutorService scheduler, RequestSegmentDataReporter requestSegmentDataReporter, ITransactionSnapshotService transactionSnapshotService, IEventGenerationService eventGenerationService, boolean usePre3Dot6StyleSnapshots) {
        // usePre3Dot6StyleSnapshots is ignored; a ProxySnapshotCountTracker is returned for every
        // value.
        return new ProxySnapshotCountTracker(scheduler, requestSegmentDataReporter, transactionSnapshotService, eventGenerationService);
    }

    @Override
    public void setSnapshotPolicyHandler(SnapshotPolicyHandler snapshotPolicyHandler) {
        // Stored statically on RequestCache rather than on this delegate.
        RequestCache.setSnapshotPolicyHandler(snapshotPolicyHandler);
    }

    @Override
    public void notifyAgentIdentityChange(long nodeId, long appId, String appName) {
        AgentProxyService service = AgentProxyService.getInstance();
        // An identity change that arrives before the service exists is dropped without a log
        // entry, unlike the safeGetConfigHandler callers, which warn.
        if (service != null) {
            AgentProxyService.getConfigHandler().updateAgentIdentity(nodeId, appId, appName);
        }
    }

    @Override
    public void notifyStateChange(IConfigurationChannelState iConfigurationChannelState, IADLogger iadLogger) {
        try {
            // A failure here is logged through the caller's logger, not this class's logger.
            safeGetConfigHandler().updateState(iConfigurationChannelState);
        } catch (InstanceNotFoundException e) {
            iadLogger.warn("Unable to notify state change. ", e);
        }
    }

    /**
     * Turns a missing AgentProxyService into a checked InstanceNotFoundException, so every caller
     * has to handle the not-yet-started case.
     */
    private ConfigHandler safeGetConfigHandler() throws InstanceNotFoundException {
        AgentProxyService agentProxyService = AgentProxyService.getInstance();
        if (agentProxyService != null) {
            return AgentProxyService.getConfigHandler();
        }
        throw new InstanceNotFoundException("ProxyService not initialized yet");
    }

    @Override
    public void notifyRESETCommand() {
        try {
            safeGetConfigHandler().updateRESET();
        } catch (InstanceNotFoundException e) {
            logger.warn("Unable to notify command reset. ", e);

        }
    }

    public abstract void setLastUpdatedServiceConfiguration(IAppAgentConfigurationRequest iAppAgentConfigurationRequest);

    public abstract void serviceConfigChanged(IAppAgentConfigurationRequest iAppAgentConfigurationRequest);

    public abstract PHPAgentProtobufs.ProcessCallGraphRequest attachProcCGReqIfPresent();

    /**
     * Empty override, so the error configuration passed in is not applied by this method.
     */
    @Override
    public void configureErrorMonitor(ErrorConfiguration errorConfig, IADLogger logger) {
    }

    @Override
    public void setStateToDisabled() {
        try {
            safeGetConfigHandler().setStateToDisabled();
        } catch (InstanceNotFoundException e) {
            logger.warn("Unable to set state to disabled. ", e);
        }
    }

    @Override
    public boolean isTranformerDisabled() {
        //Proxy will never transform the code
        return true;
    }

    public abstract void init();

    @Override
    public Thread getOwnerThread(ICurrentTransactionContext currentTransactionContext) {
        return null;
    }

    @Override
    public String getDefaultMessageForThread() {
        return null;
    }

    @Override
    public RequestCounter createRequestCounter(RequestCounter.Type forEntry) {
        // Each counter is a ProxyRequestCounter for the given entry type.
        return new ProxyRequestCounter(forEntry);
    }

    @Override
    public void notifyTxInfoChange() {
        try {
            safeGetConfigHandler().notifyTxInfoChange();
        } catch (InstanceNotFoundException e) {
            logger.warn("Unable to notify transaction info change. ", e);
        }
    }

    @Override
    public void notifyBackendInfoChange() {
        try {
            safeGetConfigHandler().notifyBackendInfoChange();
        } catch (InstanceNotFoundException e) {
            logger.warn("Unable to notify backend info change. ", e);
        }
    }

    @Override
    public void setNewAsyncCorrelation(boolean newAsyncCorrelation) {
        //proxy agent always keeps new async correlation off
        TransactionMonitoringService.useNewAsyncCorrelation =  false;
    }

    @Override
    public void configureLogArchives(File[] logFiles, LogCompressor compressor, File logDir, FileFilter proxyLogFileFilter) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss");
        // First pass: every file passed in is archived by last-modified time under the "agent"
        // prefix with this timestamp pattern; both passes use the same limit of 131072000.
        compressor.archiveFilesByLastModifiedDate(logFiles, 131072000, "agent", dateFormat);

        // The parameter is overwritten with a fresh listing filtered for proxy logs, so the second
        // pass archives by the date embedded in each file name instead.
        logFiles = logDir.listFiles(proxyLogFileFilter);
        compressor.archiveFilesByEmbeddedFileNameDate(logFiles, 131072000, "proxy");
    }

    @Override
    public String getAgentDescription() {
        return "Proxy";
    }

    @Override
    public void markSnapshotEnded(ISnapshotCountTracker snapshotCountTracker, ICurrentTransactionContext currentTransactionContext) {
        snapshotCountTracker.markSnapshotEnded(currentTransactionContext);
    }

    @Override
    public BTPerformanceDataHolder createBTPerfDataHolder(IMetricReporterFactory aggregatorFactory, IConfigurationChannel configurationChannel, PercentileMethodProperty percentileMethodProperty) {
        // The component ID comes from the configuration channel; the overload below also binds the
        // handler to one business transaction ID.
        return new BTExitCallCustomMetricDataHandler(configurationChannel.getComponentID(), aggregatorFactory, percentileMethodProperty);
    }

    @Override
    public BTPerformanceDataHolder createBTPerfDataHolder(IMetricReporterFactory aggregatorFactory, long btID, IConfigurationChannel configurationChannel, PercentileMethodProperty percentileMethodProperty) {
        return new BTExitCallCustomMetricDataHandler(configurationChannel.getComponentID(), aggregatorFactory, btID, percentileMethodProperty);
    }

    @Override
    public TransactionExitPointType getDatabaseExitTypeName() {
        return TransactionExitPointType.DB;
    }

    protected TransactionMatchPointConfig getTransactionConfig(String entryPointType) {
        // Looks up the delegate registered for the given type, for example "WEB", and returns its
        // current match-point config; the cast requires that delegate to extend
        // AEntryPointDelegate.
        AEntryPointDelegate entryPointDelegate = (AEntryPointDelegate) TransactionMonitoringService.getEntryPointDelegate(entryPointType);
        TransactionMatchPointConfig txConfig = entryPointDelegate.getTransactionConfig();
        return txConfig;
    }

    @Override
    public boolean shouldWatchLogFile() {
        return false;
    }

    public abstract void reportAdditionalMetrics(ICurrentTransactionContext currentTransactionContext, PHPAgentProtobufs.BTMetrics avroBTCustomMetricsData);

    public abstract PHPAgentProtobufs.ErrorConfig.Builder notifyErrorConfigChange(ErrorConfiguration errorConfig);

    public abstract BackendCfg.BackendConfig constructBackendDiscoveryCfg(Map<String, List< BackendCfg.BackendRule>> userDefBackendRules);

    public abstract String getErrorKey(Object invokedObject, String msg, String className, Object[] params, int methodID);

    private final static String SPACE = " ";

    /**
     * Builds proxyKey, a space and a plural label from a PHP threshold: for proxyKey "X", ERROR
     * gives "X Errors" and NOTICE gives "X Notices". Any other PHP threshold, or an error with no
     * PHP threshold, falls through the switch and returns null.
     */
    public static String getErrorKey(PHPAgentProtobufs.Error error, String proxyKey) {
        PHPAgentProtobufs.PHPErrorThreshold threshold;
        if (error.hasPhpErrorThreshold()) {
            threshold = error.getPhpErrorThreshold();
            switch (threshold) {
                case ERROR:
                    return proxyKey + SPACE + "Errors";
                case WARNING:
                    return proxyKey + SPACE + "Warnings";
                case NOTICE:
                    return proxyKey + SPACE + "Notices";
            }
        }

        return null;
    }
}
