/*
 * Dagger subcomponent through which the agent reaches its singleton-scoped services,
 * configurations and helpers. Dagger generates the implementation, and each method is a provision
 * method: the first request builds the object and its dependency graph from bindings in
 * LifeCycleManager, ClassTransformationModule and Java9Module. A binding marked @Singleton is
 * created once per component instance and shared by every caller. An unscoped binding is created
 * anew on each call. LifeCycleManagerHelper uses this by calling getters only to trigger
 * construction.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.Java9Module;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.AgentTransientEventManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformationModule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.findentrypoint.FindEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.findentrypoint.FindEntryPointEventChannel;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncLocalStorageManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentDataProcessorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DisablingHeaderReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeapOptimisationConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelBridge;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ReaperBasedCPMLimiterRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DisablingHeaderGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ResourceMetricsHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.GeneratedClassChecker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.BoundedOverflowErrorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.IgnoreNestedExceptionMessageConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.BatchSqlQueryDetailStringUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer.MongoMasker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InfoPointRateLimitManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfiguration;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.Subcomponent;

import javax.inject.Singleton;

/**
 * 에이전트 Service들을 제공하는 Dagger 서브컴포넌트 인터페이스
 */
@Singleton
@Subcomponent(modules = {LifeCycleManager.class, ClassTransformationModule.class, Java9Module.class})
public interface ServiceComponent extends ServiceComponentJavaOnly {
    // Dagger matches each provision method by return type, plus any qualifier; the method name
    // plays no part, so renaming a method does not change what it returns.
    IAgentInstallManager getInstallManager();

    IAgentSchedulerManager getSchedulerManager();

    EventHandler getEventHandler();

    SensitiveDataScrubber getSensitiveDataScrubber();

    // Returned as the IConfigManager interface; the concrete class comes from whichever binding
    // the listed modules provide.
    IConfigManager getConfigManager();

    ActivityInProcessConsumerConfiguration activityInProcessConsumerConfiguration();

    HeapOptimisationConfiguration heapOptimisationConfiguration();

    TraceContextConfiguration getTraceContextConfiguration();

    IMetricHandler getMetricHandler();

    AsyncTransactionUtil getAsyncTransactionUtil();

    SqlCacheHolder getSqlCacheHolder();

    // Like every method here, this takes no parameters; a provision method with parameters would
    // be rejected when Dagger processes the component.
    DynamicServiceManager getDynamicServiceManager();

    TopBackendsProcessor getTopBackendsProcessor();

    TransactionMonitoringService getTransactionMonitorService();

    AgentTransientEventManager getAgentTransientEventManager();

    ObjectMonitoringService getObjectMonitoringService();

    StackTraceHelper getStackTraceHelper();

    StackTraceErrorObjectFactory getStackTraceErrorObjectFactory();

    TransactionSnapshotService getTransactionSnapshotService();

    // This concrete type and the IBCIEngineService interface below have separate provision
    // methods. The bindings in the listed modules decide whether both return the same object.
    BCIEngineService getBCIEngineService();

    // PremainCallback.onExit takes this interface type, so callers passing it need only this
    // method.
    IBCIEngineService getIBCIEngineService();

    ReaperBasedCPMLimiterRegistry getReaperBasedCPMLimiterRegistry();

    BCIFixerService getBCIFixerService();

    // Any type exposed here must have a binding or an @Inject constructor reachable from the
    // listed modules or a parent component, or code generation fails.
    HotEnableDisableNotifier hotEnableDisableNotifier();

    DisablingHeaderGenerator getDisablingHeaderGenerator();

    ResourceMetricsHolder getResourceMetricsHolder();

    ThreadLocalManager getThreadLocalManager();

    NetVizExitNotificationHandler netVizExitNotificationHandler();

    CurrentSegmentDataProcessorHelper getCsdProcessorHelper();

    BusinessTransactionRegistry getBusinessTransactionRegistry();

    SocketEventManager socketEventManager();

    TransientBTDiscoveryOperationsHandler getTransientBTDiscoveryOperationsHandler();

    JDBCConfiguration getJDBCConfiguration();

    BatchSqlQueryDetailStringUtil getBatchSqlQueryDetailStringUtil();

    SnapshotPolicyHandler getSnapshotPolicyHandler();

    GeneratedClassChecker getGeneratedClassChecker();

    DisablingHeaderReader getDisablingHeaderReader();

    // LifeCycleManagerHelper calls onHotDisable and onHotEnable on this registrar during hot
    // disable and hot enable.
    ServiceEndPointADDRegistrar getServiceEndPointAddRegistrar();

    // The method name and the returned ServiceEndpointDetector type differ; Dagger resolves by the
    // return type alone.
    ServiceEndpointDetector getServiceEndpointDelegate();

    AsyncLocalStorageManager getAsyncLocalStorageManager();

    InfoPointRateLimitManager getInfoPointRateLimitManager();

    MongoMasker getMongoMasker();

    AsyncConfiguration getAsyncConfiguration();

    OpenTelemetryModule getOpenTelemetryModule();

    AppdOpenTelemetryConfiguration getAppdOpenTelemetryConfiguration();

    // Returns FindEntryPointConfiguration despite the method name. LifeCycleManagerHelper calls it
    // only so the object is built during node-property listener setup.
    FindEntryPointConfiguration findEntryPointReporter();

    // Also called during node-property listener setup, only for construction.
    FindEntryPointEventChannel getFindEntryPointEventChannel();

    // Returns BoundedOverflowErrorConfig; the node-property listener setup calls it only for
    // construction.
    BoundedOverflowErrorConfig boundedOverflowConfig();

    SensitiveDataConfiguration sensitiveDataConfiguration();

    // Called by the node-property listener setup only so the object gets built.
    IgnoreNestedExceptionMessageConfig ignoreNestedExceptionMessageConfig();

    OtelBridge getOtelBridge();

}
