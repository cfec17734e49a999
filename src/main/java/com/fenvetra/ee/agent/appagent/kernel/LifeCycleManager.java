package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.AgentTransientEventManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.AppAgentEventHandler;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceBootstrapInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.IMBeanRegistrationManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.MBeanRegistrationManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Module;
import dagger.Provides;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the services the agent configuration enables, in the configured order, and keeps the
 * running ones by name: each gets the service context and its section of the configuration, is
 * started, and is told once all have started. It also switches them off and on with the agent.
 * <p>
 * As a module of the service component it binds the interfaces the services ask for to the
 * kernel's implementations; once the component is set up it is reachable through
 * {@link #getInjector()}.
 */
@Module
public class LifeCycleManager implements ILifeCycleManager {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LifeCycleManager");

    /** How often the thread-array cleanup daemon looks for dead threads. */
    static final int THREAD_CLEANUP_PERIOD_SECONDS = 60;

    /**
     * Static, so getInjector returns the component of whichever kernel called setupServiceContext
     * last.
     */
    private static volatile ServiceComponent injector;

    private final AgentKernel kernel;
    private final ClassLoader kernelExtClassLoader;
    private final ServiceBootstrapInfo bootstrapInfo;
    /**
     * Insertion order is start order, which stopServices reverses. Iterate only through snapshot()
     * or under the map's lock.
     */
    private final Map<String, Service> runningServices = Collections.synchronizedMap(new LinkedHashMap<String, Service>());
    private volatile AgentServiceContext serviceContext;
    private volatile EventHandler eventHandler;
    private volatile MetricHandler metricHandler;
    private volatile AgentEventChannel agentEventChannel;
    /**
     * Makes a second disable, or an enable while already enabled, do nothing.
     */
    private volatile boolean disabled;

    public LifeCycleManager(AgentKernel kernel, ClassLoader kernelExtClassLoader, ServiceBootstrapInfo bootstrapInfo) {
        this.kernel = kernel;
        this.kernelExtClassLoader = kernelExtClassLoader;
        this.bootstrapInfo = bootstrapInfo;
    }

    /**
     * @return the service component of the running kernel, or null before the kernel set it up
     */
    public static ServiceComponent getInjector() {
        return injector;
    }

    /**
     * @return the transient event manager, or null before the kernel set up its component
     */
    public static AgentTransientEventManager getAgentTransientEventManager() {
        ServiceComponent sc = injector;
        return sc == null ? null : sc.getAgentTransientEventManager();
    }

    /**
     * Makes the component the process's injector, builds the context the services get, and creates
     * the objects that follow node properties and configuration from the start.
     */
    public void setupServiceContext(EventHandler eventHandler, MetricHandler metricHandler, AgentEventChannel agentEventChannel,
                                    IAgentInstallManager installManager, ServiceComponent serviceComponent) {
        this.eventHandler = eventHandler;
        this.metricHandler = metricHandler;
        this.agentEventChannel = agentEventChannel;
        // Uses the kernel's global scheduler, so the kernel's scheduler manager must exist before
        // this runs.
        this.serviceContext = new AgentServiceContext(kernel, kernel.getAgentSchedulerManager().getAgentGlobalScheduler(),
                eventHandler, metricHandler, installManager);
        // startServices depends on this call: findService looks services up in the component read
        // back from getInjector.
        injector = serviceComponent;
        // The cleanup daemon runs on the same global scheduler, every 60 seconds.
        serviceComponent.getThreadArrayCleanupDaemon().start(kernel.getAgentSchedulerManager().getAgentGlobalScheduler(),
                THREAD_CLEANUP_PERIOD_SECONDS);
        LifeCycleManagerHelper.initNodePropertyListeners(serviceComponent);
        LifeCycleManagerHelper.initServiceConfigListener(serviceComponent);
        LifeCycleManagerHelper.initAgentTasks(serviceComponent);
    }

    /**
     * Starts the named services in order; a name the kernel does not know is logged and skipped.
     *
     * @throws ServiceStartException when a service fails to configure or start
     */
    public void startServices(List<String> serviceNames) throws ServiceStartException {
        // Runs in list order. The first failure throws, so later services never start, while those
        // already started stay in runningServices.
        for (String name : serviceNames) {
            Service service = findService(name);
            if (service == null) {
                logger.warn("Unknown service [" + name + "] is not started");
                continue;
            }
            // A Service that is not an IAgentService is recorded as running without being
            // configured or started.
            if (service instanceof IAgentService) {
                IAgentService agentService = (IAgentService) service;
                IServiceInfo info = bootstrapInfo.getServiceInfo(name);
                agentService.setServiceContext(serviceContext);
                try {
                    // With no entry in the bootstrap info, the service gets a ServiceConfig built
                    // from null.
                    agentService.configure(info != null ? info.getConfiguration() : new ServiceConfig(null));
                } catch (com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException e) {
                    throw new ServiceStartException("Could not configure service " + name, e);
                }
                agentService.start();
            }
            // A repeated name replaces the earlier service but keeps its first position in the
            // map.
            runningServices.put(name, service);
            logger.info("Started service [" + name + "]");
        }
    }

    /**
     * The service of that name: one the kernel knows, else one of the configured class.
     */
    Service findService(String name) {
        ServiceComponent sc = injector;
        // Services the kernel knows come first, then the fixed names below, several of which map
        // to the same service. A configured class is tried last.
        Service service = LifeCycleManagerHelper.getJavaOnlyServiceInstance(sc, name);
        if (service != null) {
            return service;
        }
        if ("TransactionMonitoringService".equals(name)) {
            return sc.getTransactionMonitorService();
        }
        if ("SnapshotService".equals(name) || "TransactionSnapshotService".equals(name)) {
            return sc.getTransactionSnapshotService();
        }
        if ("BCIEngine".equals(name) || "BCIEngineService".equals(name)) {
            return sc.getBCIEngineService();
        }
        if ("BCIFixerService".equals(name)) {
            return sc.getBCIFixerService();
        }
        if ("ObjectMonitoringService".equals(name)) {
            return sc.getObjectMonitoringService();
        }
        if ("DynamicService".equals(name) || "DynamicServiceManager".equals(name)) {
            return sc.getDynamicServiceManager();
        }
        IServiceInfo info = bootstrapInfo.getServiceInfo(name);
        // Only a ServiceInfo carries a class name; any other IServiceInfo yields no service.
        String className = info instanceof ServiceInfo ? ((ServiceInfo) info).getClassName() : null;
        if (className == null) {
            return null;
        }
        try {
            // Loaded and initialized through the kernel extension loader, then built through its
            // no-argument constructor.
            Class<?> c = Class.forName(className, true, kernelExtClassLoader);
            return (Service) c.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            logger.error("Could not create service [" + name + "] of class " + className, e);
            return null;
        }
    }

    /**
     * Tells every running service that all enabled services have started.
     */
    public void deliverServicesCallback() {
        for (Service service : snapshot()) {
            if (service instanceof IAgentService) {
                ((IAgentService) service).allServicesStarted();
            }
        }
    }

    /**
     * The copy is taken under the map's lock, because iterating a synchronized map without it can
     * throw ConcurrentModificationException. Callbacks then run on the copy with no lock held.
     */
    private List<Service> snapshot() {
        synchronized (runningServices) {
            return new ArrayList<Service>(runningServices.values());
        }
    }

    /**
     * Switches the running services off while the agent is disabled; metrics stop too.
     *
     * @param disableJMX whether the JMX service stops as well
     */
    public void disableServices(boolean disableJMX) {
        if (disabled) {
            return;
        }
        disabled = true;
        logger.info("Disabling agent services");
        for (Service service : snapshot()) {
            if (service instanceof IAgentService) {
                ((IAgentService) service).hotDisable();
            }
        }
        ServiceComponent sc = injector;
        if (sc != null) {
            LifeCycleManagerHelper.hotDisableJavaOnlyServices(sc, disableJMX);
            sc.hotEnableDisableNotifier().notifyHotDisable();
        }
        if (metricHandler != null) {
            metricHandler.getMetricService().hotDisable();
        }
    }

    /**
     * Switches the services on again after {@link #disableServices(boolean)}.
     */
    public void enableServices() {
        if (!disabled) {
            return;
        }
        disabled = false;
        logger.info("Enabling agent services");
        // Enabling runs in the reverse order of disableServices: metrics first, the running
        // services last.
        if (metricHandler != null) {
            metricHandler.getMetricService().hotEnable();
        }
        ServiceComponent sc = injector;
        if (sc != null) {
            LifeCycleManagerHelper.hotEnableJavaOnlyServices(sc);
            sc.hotEnableDisableNotifier().notifyHotEnable();
        }
        for (Service service : snapshot()) {
            if (service instanceof IAgentService) {
                ((IAgentService) service).hotEnable();
            }
        }
    }

    /**
     * Stops the running services, last started first.
     */
    public void stopServices() {
        List<Service> services = snapshot();
        // Later-started services are stopped before the ones started earlier.
        Collections.reverse(services);
        for (Service service : services) {
            if (service instanceof IAgentService) {
                try {
                    ((IAgentService) service).stop();
                } catch (ServiceStopException | RuntimeException e) {
                    logger.error("Could not stop service [" + service.getName() + "]", e);
                }
            }
        }
        runningServices.clear();
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public Map<String, Service> getRunningServices() {
        synchronized (runningServices) {
            // A copy, in start order.
            return new LinkedHashMap<String, Service>(runningServices);
        }
    }

    @Override
    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public MetricHandler getMetricHandler() {
        return metricHandler;
    }

    public AgentEventChannel getAgentEventChannel() {
        return agentEventChannel;
    }

    public IServiceContext getServiceContext() {
        return serviceContext;
    }

    @Provides
    public ILifeCycleManager provideLifeCycleManager() {
        return this;
    }

    @Provides
    public IServiceContext provideServiceContext() {
        // Provides null if the component asks for it before setupServiceContext has run.
        return serviceContext;
    }

    @Provides
    public IMetricHandler provideMetricHandler(MetricHandler handler) {
        return handler;
    }

    @Provides
    public IEventHandler provideEventHandler(EventHandler handler) {
        return handler;
    }

    @Provides
    public ITransactionSnapshotService provideTransactionSnapshotService(TransactionSnapshotService service) {
        return service;
    }

    /**
     * The snapshot service under its boot-side interface: the same object.
     */
    @Provides
    public ITransactionSnapshotServiceBase provideTransactionSnapshotServiceBase(ITransactionSnapshotService service) {
        return service;
    }

    @Provides
    public IAgentEventDataHandler provideAgentEventDataHandler(AppAgentEventHandler handler) {
        return handler;
    }

    @Provides
    public IMBeanRegistrationManager provideMBeanRegistrationManager(MBeanRegistrationManager manager) {
        return manager;
    }
}
