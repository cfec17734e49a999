/*
 * Boots the agent kernel and also serves as the Dagger module that provides the kernel's shared
 * objects. The constructor copies directory paths from the install manager and sets up the
 * scheduler manager. start() then builds the config manager, an optional debugger, the Dagger
 * component and the LifeCycleManager, loads an OpenTelemetry SDK and starts the enabled services.
 * The config manager, disable manager and lifecycle manager are assigned only inside start(),
 * which builds the component after they exist. Configuration and service start failures surface as
 * KernelStartException.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;
import com.fenvetra.ee.agent.appagent.java9.Java9Module;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigFileLocator;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.XMLConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentDelegateBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.KernelStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerThreadPoolExecutorFactory;
import com.fenvetra.ee.agent.configuration.impl.ConfigException;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.api.AgentCommunicator;
import com.fenvetra.ee.agent.debug.api.AgentDebugger;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.agent.util.AgentSystemInfo;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedCollectionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.javaspecific.scheduler.AgentExecutorFactory;
import com.fenvetra.ee.util.loader.FileSystemClassLoader;
import com.fenvetra.ee.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.system.SystemUtils;

import dagger.Module;
import dagger.Provides;

import java.lang.instrument.Instrumentation;

import javax.inject.Singleton;

@Module
public class AgentKernel implements IAgentKernel
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AgentKernel");
    private final AgentProperties agentProperties;
    private final AgentInstallManager installManager;
    private final Instrumentation instrumentation;
    private final String installDir;
    private final String confDir;
    private final String baseConfDir;
    private final String runtimeConfDir;
    private final String logsDir;
    private final String version;
    private final String agentRuntimeDir;
    private String nodeDir;
    /**
     * Null until start() runs; the providers for the config manager and configuration channel
     * depend on it.
     */
    private IConfigManager configManager;
    private LifeCycleManager lifeCycleManager;
    private SensitiveDataScrubber dataScrubber;
    private AgentDisableManager agentDisableManager;
    private AgentDebugger agentDebugger = null;
    private IAgentCommunicator inlineAgentCommunicator = null;
    private final ISelfServiceNameProvider selfServiceNameProvider;
    private final IAgentSchedulerManager agentSchedulerManager;
    private final PremainCallback premainCallback;
    private final Java9Module java9Module;

    public AgentKernel(
            AgentInstallManager installManager,
            SensitiveDataScrubber dataScrubber,
            AgentProperties agentProperties,
            String version,
            ISelfServiceNameProvider selfServiceNameProvider,
            String logsDir,
            Instrumentation instrumentation
    )
    {
        // The paths are copied once here, so later changes made through the install manager's
        // setters, such as a new runtime dir or node dir name, do not show up in this kernel's
        // getters.
        installDir = installManager.getInstallDir();
        agentRuntimeDir = installManager.getAgentRuntimeDir();
        nodeDir = installManager.getNodeDirName();
        confDir = installManager.getConfDirectory();
        baseConfDir = installManager.getBaseConfDirectory();
        runtimeConfDir = installManager.getRuntimeConfDirectory();
        this.version = version;
        this.selfServiceNameProvider = selfServiceNameProvider;
        AgentExecutorFactory agentExecutorFactory = new AgentExecutorFactory();
        AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory = new AgentSchedulerThreadPoolExecutorFactory(agentExecutorFactory);
        // One scheduler manager per kernel. It supplies the global scheduler handed to the config
        // manager and the scheduler for collection monitoring, and getAgentSchedulerManager
        // provides it to Dagger.
        this.agentSchedulerManager = AgentSchedulerManager.init(logger, schedulerThreadPoolExecutorFactory);
        this.agentProperties = agentProperties;
        this.installManager = installManager;
        this.logsDir = logsDir;
        this.instrumentation = instrumentation;
        this.dataScrubber = dataScrubber;
        // Built from the same Instrumentation; it goes to the Dagger component and supplies the
        // permission obtainer for the reflection utility.
        this.java9Module = new Java9Module(instrumentation);
        this.premainCallback = new PremainCallback(logger);
    }

    @Override
    public void start() throws KernelStartException
    {
        logger.info("Starting " + AgentDelegateFactory.getAgentDelegate().getAgentDescription() + " at "
                + ClockUtilsHelper.getDateFromLong(ClockUtils.getCurrentTime()) + " ...");
        logger.info("Time zone: " + ClockUtilsHelper.getTimeZoneDisplayName());
        // Paired with onExit at the end of start(), which runs only if every earlier step
        // succeeds.
        premainCallback.onEntry();

        agentDisableManager = new AgentDisableManager(logger);
        final ConfigFileLocator configFileLocator = new ConfigFileLocator(installManager);
        // This scheduler is needed only while XMLConfigManager is being constructed.
        IAgentScheduledExecutorService cloudInstanceIdService = agentSchedulerManager.createCloudInstanceIdGetterScheduler();
        try
        {
           configManager = new XMLConfigManager(installManager, configFileLocator, this.version, this.logsDir,
                   agentSchedulerManager.getAgentGlobalScheduler(), cloudInstanceIdService, selfServiceNameProvider, dataScrubber, agentDisableManager);
        }
        catch (ConfigException e)
        {
            // Boot stops here without a config manager, so nothing later in start() runs.
            throw new KernelStartException("Could not initialize configuration", e);
        }
        finally {//Shutdown cloudInstanceIdService once configuration is done
            // In finally, so the cloud instance id scheduler is shut down whether construction
            // succeeds, throws ConfigException or throws anything else.
            cloudInstanceIdService.shutdownNow();
        }
        // Monitoring starts only after configuration exists and uses the same scheduler manager as
        // the rest of the kernel.
        BoundedCollectionMonitor.getInstance().startMonitoring(agentSchedulerManager);
        AgentSystemInfo.logVMInfo(logger, dataScrubber);
        final FileSystemClassLoader kernelExtClassLoader =
                new FileSystemClassLoader(ReflectionUtilityCommon.getClassLoader(this), logger);

        // Debugger problems never stop the boot: the method catches every Throwable and only logs
        // it.
        safeStartDebuggerIfEnabled();

        // Built only now, after configManager and agentDisableManager are assigned, so their
        // @Provides methods do not hand null to the component.
        final AgentKernelComponent agentKernelComponent = DaggerAgentKernelComponent.builder()
                .withAgentKernel(this)
                .withJava9Module(java9Module).build();

        // The lifecycle manager takes its bootstrap info from the config manager; it is then used
        // to get the service component, which goes back into setupServiceContext with the handlers
        // from the kernel component.
        lifeCycleManager = new LifeCycleManager(this, kernelExtClassLoader, configManager.getServiceBootstapInfo());
        ServiceComponent serviceComponent = agentKernelComponent.getServiceComponent(lifeCycleManager);
        lifeCycleManager.setupServiceContext(
                agentKernelComponent.getEventHandler(),
                agentKernelComponent.getMetricHandler(),
                agentKernelComponent.getMetricAndEventReporter(),
                installManager,
                serviceComponent
        );

        // The SDK is chosen before any service starts.
        loadAppdOtelSdk(serviceComponent);

        try
        {
            if (logger.isDebugEnabled())
                logger.debug("Started LifeCycle Manager");
            if (logger.isDebugEnabled())
                logger.debug("Attempting to start services [" + configManager.getServiceBootstapInfo().getEnabledServices() + "]");
            // Order kept here: start the enabled services, then initialize the config manager with
            // the lifecycle manager, then deliver the service callbacks.
            lifeCycleManager.startServices(configManager.getServiceBootstapInfo().getEnabledServices());
            configManager.initialize(lifeCycleManager);
            lifeCycleManager.deliverServicesCallback();
            // The cast assumes that JavaAgent.getInstance() returns a JavaAgent.
            if (((JavaAgent) getJavaAgent()).getSelfServiceNameResolver().shouldRegistrationBeDeferred()) {
                // creates the self service name manager when registration is deferred
                serviceComponent.getSelfServiceNameManager();
            }
            premainCallback.onExit(serviceComponent.getBCIEngineService());
        }
        catch (ServiceStartException | ConfigException e)
        {
            // Only these two exception types are wrapped; other runtime exceptions propagate
            // unchanged.
            throw new KernelStartException("Could not start services", e);
        }
        logger.debug("Started all services");
    }

    private void loadAppdOtelSdk(ServiceComponent serviceComponent) {
        OpenTelemetryModule openTelemetryModule = serviceComponent.getOpenTelemetryModule();
        AppdOpenTelemetryConfiguration otelConfig = serviceComponent.getAppdOpenTelemetryConfiguration();
        // A null config counts as tracing disabled and loads the no-op SDK.
        if (otelConfig != null && otelConfig.isTracingEnabled()) {
            logger.info("Open Telemetry tracing is enabled.");
            openTelemetryModule.loadOtelSdk();
        } else {
            openTelemetryModule.loadNoopOtelSdk();
        }
    }

    private void safeStartDebuggerIfEnabled()
    {
        try
        {

            // When the property is unset, no debugger is created and agentDebugger stays null.
            final String debuggerClassName = SystemUtils.getProperty("agent.debugger.impl.class");

            if (debuggerClassName != null)
            {
                //initialize the debug event logger
                AgentDebugEventSender.initLogger(ADLoggerFactory.getLogger("com.fenvetra.ee.agent.debug.AgentDebugLogger"));

                // The class is loaded and initialized by name relative to this class, then created
                // and initialized with this kernel.
                final Class agentDebuggerClass = ReflectionUtility.classForName(debuggerClassName, true, this.getClass());

                agentDebugger = (AgentDebugger) ReflectionUtility.newInstance(agentDebuggerClass);

                agentDebugger.init(this);

                logger.info("Debugger started.");
            }
            else
            {
                logger.info("No debugger attached");
            }
        }
        catch (Throwable t)
        {
            logger.error("Unable to start debugger:", t);
        }
    }

    public void setInlineAgentCommunicator(IAgentCommunicator agentCommunicator)
    {
        this.inlineAgentCommunicator = agentCommunicator;
    }

    @Provides
    public Instrumentation getInstrumentation() {
        return this.instrumentation;
    }

    @Provides
    public Java9Module getJava9Module() {
        return this.java9Module;
    }

    @Override
    public ILifeCycleManager getLifeCycleManager() {
        return lifeCycleManager;
    }

    public String getInstallDir()
    {
        return installDir;
    }

    @Override
    public String getLogsDir()
    {
        return logsDir;
    }

    @Override
    public String getAgentRuntimeDir()
    {
        return agentRuntimeDir;
    }

    @Override
    public String getConfDir()
    {
        return confDir;
    }

    @Override
    public String getRuntimeConfDir(){
        return runtimeConfDir;
    }

    @Override
    public String getBaseConfDir(){
        return baseConfDir;
    }

    @Override
    public String getNodeDirName(){
        return nodeDir;
    }

    @Override
    public IAgentCommunicator getInlineAgentCommunicator()
    {
        // Created lazily and cached: if no communicator was set, an empty proxy of
        // AgentCommunicator is built once from the kernel's class loader. A later call to
        // setInlineAgentCommunicator replaces it.
        if (inlineAgentCommunicator == null)
        {
            logger.info("Cannot find inline agent communicator. Creating empty proxy");
            ClassLoader classLoader = ReflectionUtilityCommon.getClassLoader(AgentKernel.class);
            inlineAgentCommunicator = (IAgentCommunicator) ReflectionUtilityCommon.createEmptyProxyClass(classLoader, AgentCommunicator.class);
        }
        return inlineAgentCommunicator;
    }

    public String getVersion()
    {
        return version;
    }

    @Provides
    @Singleton
    public IAgentSchedulerManager getAgentSchedulerManager(){return agentSchedulerManager;}

    @Override
    @Provides
    @Singleton
    public IConfigManager getConfigManager() {
        return configManager;
    }

    @Provides
    @Singleton
    public IConfigurationChannel getConfigurationChannel() {
        // Dereferences configManager, so it must not be reached before start() has assigned it.
        return configManager.getIConfigChannel();
    }

    @Provides
    @Singleton
    public IAgentProperties getAgentProperties() {
        return agentProperties;
    }

    @Provides
    @Singleton
    public IAgentInstallManager getInstallManager() {
        return installManager;
    }

    @Provides
    @Singleton
    public SensitiveDataScrubber getDataScrubber() {
        return dataScrubber;
    }

    @Provides
    @Singleton
    public AgentKernel getKernel() {
        return this;
    }

    @Provides
    @Singleton
    public IAgentDelegate getAgentDelegate() {
        // The same delegate from AgentDelegateFactory is also provided as IAgentDelegateBase
        // below.
        return AgentDelegateFactory.getAgentDelegate();
    }

    @Provides
    @Singleton
    public IAgentDelegateBase getAgentDelegateBase() {
        return AgentDelegateFactory.getAgentDelegate();
    }

    @Provides
    @Singleton
    public IJavaAgent getJavaAgent() {
        // Both this and getAgentEnvironment return JavaAgent.getInstance(), so one object serves
        // both interfaces.
        return JavaAgent.getInstance();
    }

    @Provides
    @Singleton
    public IAgentEnvironment getAgentEnvironment() {
        return JavaAgent.getInstance();
    }

    @Provides
    @Singleton
    public IAgentDisableManager getAgentDisableManager() {
        // Null before start() creates the disable manager.
        return agentDisableManager;
    }

    @Provides
    @Singleton
    public MetricHandler getMetricHandler(MetricGenerationServiceFactory metricGenerationServiceFactory) {
        // A new handler on each call, but @Singleton scope means the component creates it only
        // once.
        return new MetricHandler(metricGenerationServiceFactory.getMetricGenerationService());
    }

    @Provides
    @Singleton
    public AgentReflectionUtility getAgentReflectionUtility() {
        // Wraps the Java 9 module's permission obtainer; @Singleton scope keeps one instance per
        // component.
        return new AgentReflectionUtility(java9Module.getJava9PermissionObtainer());
    }

    @Provides
    @Singleton
    public IAgentRestRequestFactory getAgentRESTRequestFactory() {
        return AgentRestRequestFactory.getAgentRESTRequestFactory();
    }

}
