package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.AppDynamicsShutdownHook;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigurationChannelRequestDecorator;
import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.AppAgentControllerTimeSkewHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigChannelRegistrationCompleteListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelState;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.cloud.CloudInstanceIdGetter;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.resolver.ControllerInfo;
import com.fenvetra.ee.rest.controller.request.AControllerRequest;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.rest.controller.request.ABinaryControllerRequest;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.version.ControllerVersion;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The node's channel to the controller. Once the services run it registers the node (sending its
 * application, tier and node names) and then asks for its configuration at a fixed interval; each
 * answer gives the node's ids, switches the agent on or off, updates the node properties and is
 * handed to the configuration listeners.
 */
public class ConfigurationChannel implements IConfigurationChannel {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.ConfigurationChannel");

    /** Seconds between configuration requests, unless the system property sets another value. */
    public static final int DEFAULT_REFRESH_INTERVAL_SECONDS = 60;
    public static final String REFRESH_INTERVAL_PROPERTY = "appdynamics.config.refresh.interval";
    public static final String CRON_VM_PROPERTY = "appdynamics.cron.vm";

    /** Payload keys the controller answers with besides the node id. */
    public static final String APPLICATION_ID_KEY = "application-id";
    public static final String APPLICATION_COMPONENT_ID_KEY = "application-component-id";
    public static final String NODE_PROPERTIES_KEY = "node-properties";

    private final XMLConfigManager configManager;
    private final ControllerInfo controllerInfo;
    private final AgentRegistrationInfo registrationInfo;
    private final AgentType agentType;
    private final String version;
    private final String installDir;
    private final String confDir;
    private final String uniqueHostInfo;
    private final String[] ipAddresses;
    /**
     * Random for each JVM run, so each run of the node reports a distinct local id.
     */
    private final String nodeUniqueLocalId = UUID.randomUUID().toString();
    private final SensitiveDataScrubber dataScrubber;
    private final IAgentDisableManager agentDisableManager;
    private final AgentSystemProperties agentSystemProperties;
    private final ConfigurationContext context = new ConfigurationContext();
    private final ConfigurationChannelRequestDecorator requestDecorator;
    /**
     * Scheduled in start() at the refresh interval, first one interval after the first request.
     */
    private final AppAgentControllerTimeSkewHandler skewHandler = new AppAgentControllerTimeSkewHandler(this);
    /**
     * Copy-on-write, so listeners may register from any thread while notification iterates without
     * locking.
     */
    private final List<IConfigChannelRegistrationCompleteListener> registrationListeners =
            new CopyOnWriteArrayList<IConfigChannelRegistrationCompleteListener>();
    private final List<IConfigChannelRegistrationCompleteListener> controllerGuidListeners =
            new CopyOnWriteArrayList<IConfigChannelRegistrationCompleteListener>();

    /**
     * Starts Unregistered; setState replaces it only when the name differs.
     */
    private volatile IConfigurationChannelState state = new UnregisteredConfigurationState();
    /**
     * 0 means not registered, since isRegistered() tests nodeId > 0.
     */
    private volatile long nodeId;
    private volatile long componentId;
    /**
     * "0" until the controller sends an application id.
     */
    private volatile String applicationId = "0";
    private volatile String accountGUID;
    private volatile String controllerGUID;
    /** 0.0.0 until the controller names its version, so version-gated features stay off before that. */
    private volatile ControllerVersion controllerVersion = new ControllerVersion(0, 0, 0);
    private volatile boolean agentEnabled = true;
    private volatile boolean controllerCommunicationActive;
    private volatile String continuingComponentId;
    private volatile IAgentScheduledFuture refreshFuture;
    private volatile IAgentScheduledFuture skewFuture;
    /**
     * Failed polls since the last answer; reset to 0 on any answer and used to log only the first
     * failure of a run.
     */
    private int consecutiveFailures;

    public ConfigurationChannel(XMLConfigManager configManager, ControllerInfo controllerInfo, AgentRegistrationInfo registrationInfo,
                                AgentType agentType, String version, String installDir, String confDir, String uniqueHostInfo,
                                String[] ipAddresses, SensitiveDataScrubber dataScrubber, IAgentDisableManager agentDisableManager,
                                AgentSystemProperties agentSystemProperties, CloudInstanceIdGetter cloudInstanceIdGetter) {
        this.configManager = configManager;
        this.controllerInfo = controllerInfo;
        this.registrationInfo = registrationInfo;
        this.agentType = agentType;
        this.version = version;
        this.installDir = installDir;
        this.confDir = confDir;
        this.uniqueHostInfo = uniqueHostInfo;
        this.ipAddresses = ipAddresses;
        this.dataScrubber = dataScrubber;
        this.agentDisableManager = agentDisableManager;
        this.agentSystemProperties = agentSystemProperties;
        this.requestDecorator = new ConfigurationChannelRequestDecorator(context, cloudInstanceIdGetter, agentSystemProperties);
    }

    /**
     * Starts registering and polling on the scheduler: the first request goes out at once. Also
     * installs the JVM shutdown hook.
     */
    public synchronized void start(ILifeCycleManager lifeCycleManager, IAgentScheduledExecutorService scheduler) {
        // Stored before the repeat-start check, so a second start() still updates the life-cycle
        // manager without scheduling twice.
        context.lifeCycleManager = lifeCycleManager;
        // A scheduled poll means start() already ran.
        if (refreshFuture != null) {
            return;
        }
        int interval = DEFAULT_REFRESH_INTERVAL_SECONDS;
        String configured = System.getProperty(REFRESH_INTERVAL_PROPERTY);
        if (configured != null) {
            // An unparsable value falls back to 60 seconds.
            interval = StringOperations.safeParseInteger(configured, DEFAULT_REFRESH_INTERVAL_SECONDS);
        }
        if (controllerInfo == null) {
            logger.warn("No controller host and port configured; the node will not register with a controller");
        } else {
            // every controller request takes the shared client (AControllerRequest.httpClient): build it
            AControllerRequest.setupHttpClientWrapper(controllerInfo, logger, false, null, scheduler, null);
        }
        // Delay 0 sends the first registration request at once; later ones follow every interval
        // seconds.
        refreshFuture = scheduler.scheduleWithFixedDelay(new IAgentRunnable() {
            @Override
            public void run() {
                refreshConfiguration();
            }
        }, 0, interval, AgentTimeUnit.SECONDS);
        // The skew check first runs one full interval later, after the first configuration request
        // has gone out.
        skewFuture = scheduler.scheduleWithFixedDelay(skewHandler, interval, interval, AgentTimeUnit.SECONDS);
        // addShutdownHook throws IllegalStateException while the JVM is already shutting down;
        // starting then goes on without the hook.
        try {
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    runShutdownHook();
                }
            }, "AD Agent Shutdown Hook"));
        } catch (IllegalStateException e) {
            logger.debug("JVM is shutting down; no shutdown hook installed");
        }
    }

    /**
     * Stops polling.
     */
    public synchronized void stop() {
        if (refreshFuture != null) {
            // cancel(false) lets a request in progress finish; nulling the futures lets start()
            // schedule again.
            refreshFuture.cancel(false);
            refreshFuture = null;
        }
        if (skewFuture != null) {
            skewFuture.cancel(false);
            skewFuture = null;
        }
    }

    /**
     * Sends one configuration request and applies the answer. Does nothing without a controller.
     */
    public void refreshConfiguration() {
        // Without a controller there is nothing to poll; the scheduled task keeps running and
        // returns at once.
        if (controllerInfo == null) {
            return;
        }
        try {
            // Each poll before registration enters Registering; setState makes a repeat of it
            // silent.
            if (!isRegistered()) {
                setState(new RegisteringConfigurationState());
            }
            IAgentRestRequestFactory factory = AgentRestRequestFactory.getAgentRESTRequestFactory();
            IAppAgentConfigurationRequest request = factory.getAppAgentConfigurationRequest(getControllerHost(), getControllerPort(),
                    getMachineID(), logger);
            decorate(request);
            // Listeners may add their own fields to the request before it goes out.
            for (IServiceConfigListener listener : configManager.getConfigDataChangeListeners()) {
                listener.updateAppAgentConfigurationRequest(request);
            }
            IHttpExecutionResponse response = request.sendRequest();
            // A missing, failed or non-OK response counts as one failure and nothing is applied.
            if (response == null || response.isExceptionHappened() || response.isStatusNotOk()) {
                onFailure(response == null ? "no response" : response.getExceptionMessage());
                return;
            }
            IAppAgentConfigurationRequest answer = factory.getAppAgentConfigurationResponse(response, logger);
            // Only an answer ends the initial attempt, so the decorator treats requests as the
            // first one until the controller has answered once.
            context.initialAgentRegistrationAttempt = false;
            consecutiveFailures = 0;
            controllerCommunicationActive = true;
            apply(answer);
        } catch (Exception e) {
            // An exception from apply() also counts as a failure, so controllerCommunicationActive
            // turns false again; nothing leaves the scheduled task.
            onFailure(e.toString());
        }
    }

    private void decorate(IAppAgentConfigurationRequest request) {
        AgentRegistrationInfo info = registrationInfo;
        request.setAgentType(agentType);
        // Once registered, the node id goes with each request so the controller matches it to the
        // existing node.
        if (isRegistered()) {
            request.setComponentNodeId(getNodeIDString());
        }
        // Without registration info no names are sent; only the agent type and the initial-attempt
        // data go out.
        if (info != null) {
            requestDecorator.setRequestForNodeName(request, info);
            requestDecorator.setRequestForOtherAgentSettings(request, info, nodeUniqueLocalId, info.getApplicationName(),
                    info.getApplicationComponentName(), uniqueHostInfo, installDir, version);
            requestDecorator.setRequestForNodeReuse(request, info);
        }
        requestDecorator.setRequestForInitialAgentRegistrationAttempt(context, request, dataScrubber, logger, ipAddresses,
                uniqueHostInfo, installDir, confDir);
    }

    private void onFailure(String reason) {
        controllerCommunicationActive = false;
        consecutiveFailures++;
        // Failures 1, 2 and 3 in a row log only the first, so an unreachable controller logs once;
        // debug logging shows every one.
        if (consecutiveFailures == 1 || logger.isDebugEnabled()) {
            logger.warn("Could not reach the controller at " + getControllerHost() + ":" + getControllerPort() + " - " + reason);
        }
        // A registered node keeps its state through outages; only an unregistered one falls back
        // to Unregistered.
        if (!isRegistered()) {
            setState(new UnregisteredConfigurationState());
        }
    }

    /**
     * Takes what the controller answered: ids, GUIDs, version, the agent switch and node
     * properties; then tells the listeners.
     */
    void apply(IAppAgentConfigurationRequest answer) {
        // Read before the answer sets nodeId, so a first registration is told apart from later
        // polls.
        boolean firstRegistration = !isRegistered();
        // Kept so GUID listeners hear only of an actual change.
        String oldControllerGuid = controllerGUID;
        // A zero or negative id keeps the known one, so an answer without an id never unregisters
        // the node.
        if (answer.getComponentNodeId() > 0) {
            nodeId = answer.getComponentNodeId();
        }
        if (answer instanceof ABinaryControllerRequest) {
            Map<String, Object> payload = ((ABinaryControllerRequest) answer).getPayload();
            if (payload != null) {
                Object appId = payload.get(APPLICATION_ID_KEY);
                if (appId != null) {
                    applicationId = String.valueOf(appId);
                }
                Object compId = payload.get(APPLICATION_COMPONENT_ID_KEY);
                if (compId != null) {
                    // An unparsable tier id keeps the current value.
                    componentId = StringOperations.safeParseLong(String.valueOf(compId), componentId);
                }
                Object props = payload.get(NODE_PROPERTIES_KEY);
                if (props instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) props).entrySet()) {
                        // A null value is passed as null, not as the string "null".
                        configManager.setNodeProperty(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                    }
                }
            }
        }
        // Null fields in the answer keep the previous values.
        if (answer.getAccountGUID() != null) {
            accountGUID = answer.getAccountGUID();
        }
        if (answer.getControllerGUID() != null) {
            controllerGUID = answer.getControllerGUID();
        }
        if (answer.getControllerVersion() != null) {
            // An unreadable version keeps the previous one (0.0.0 before any) instead of failing
            // the whole answer.
            try {
                controllerVersion = new ControllerVersion(answer.getControllerVersion(), answer.getControllerProfile());
            } catch (RuntimeException e) {
                logger.warn("Unreadable controller version [" + answer.getControllerVersion() + "]");
            }
        }
        boolean enabled = !answer.isAgentDisabled();
        // Acts only on a change; since agentEnabled starts true, an answer that leaves the agent
        // enabled does nothing here.
        if (enabled != agentEnabled) {
            agentEnabled = enabled;
            agentDisableManager.setAgentDisabledByConfigChannel(!enabled);
            // Services are switched only with the concrete LifeCycleManager; with any other, or
            // none before start(), only the flags change.
            if (context.lifeCycleManager instanceof com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager) {
                com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager lcm =
                        (com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager) context.lifeCycleManager;
                if (enabled) {
                    lcm.enableServices();
                } else {
                    lcm.disableServices(false);
                }
            }
        }
        // Every answer while registered enters Initialized; setState makes repeats silent.
        if (isRegistered()) {
            setState(new InitializedConfigurationState());
            // The delegate hears of the new ids before the registration listeners run.
            if (firstRegistration) {
                logger.info("Node registered with the controller: node id [" + nodeId + "], tier id [" + componentId
                        + "], application id [" + applicationId + "]");
                // registration happens once: a failing listener must not keep the others from hearing of it
                try {
                    AgentDelegateFactory.getAgentDelegate().notifyAgentIdentityChange(nodeId, componentId, applicationId);
                } catch (RuntimeException e) {
                    logger.error("Agent identity change failed", e);
                }
                notifyRegistrationListeners(registrationListeners);
            }
            // Also fires for the first GUID after registration, because the old value was null.
            if (controllerGUID != null && !controllerGUID.equals(oldControllerGuid)) {
                notifyRegistrationListeners(controllerGuidListeners);
            }
        }
        // Runs on every answer, registered or not; each listener is guarded so one failure does
        // not skip the rest.
        for (IServiceConfigListener listener : configManager.getConfigDataChangeListeners()) {
            try {
                listener.serviceConfigChanged(answer);
            } catch (RuntimeException e) {
                logger.error("Configuration listener failed", e);
            }
        }
    }

    private void notifyRegistrationListeners(List<IConfigChannelRegistrationCompleteListener> listeners) {
        for (IConfigChannelRegistrationCompleteListener l : listeners) {
            try {
                l.registrationComplete(this);
            } catch (RuntimeException e) {
                logger.error("Registration listener failed", e);
            }
        }
    }

    private void setState(IConfigurationChannelState next) {
        // States compare by name, so a new instance of the current state is not reported.
        if (!next.getName().equals(state.getName())) {
            state = next;
            AgentDelegateFactory.getAgentDelegate().notifyStateChange(next, logger);
        }
    }

    public IConfigurationChannelState getState() {
        return state;
    }

    /**
     * The shutdown work: flush when the JVM is a short-lived ("cron") one, and mark a reused node
     * historical.
     */
    public void runShutdownHook() {
        // Boolean.getBoolean reads the system property; anything but "true", case ignored, means
        // not a cron VM.
        new AppDynamicsShutdownHook(this, Boolean.getBoolean(CRON_VM_PROPERTY), agentSystemProperties.isNodeReuseEnabled()).run();
    }

    /**
     * A reused or ephemeral node that registered is marked historical when the JVM ends.
     */
    public boolean shouldMarkNodeAsHistorical(boolean nodeNameReuseEnabled) {
        boolean ephemeral = registrationInfo != null && registrationInfo.isEphemeralNode();
        // An unregistered node has nothing to mark, whatever the flags.
        return isRegistered() && (nodeNameReuseEnabled || ephemeral);
    }

    public void markNodeHistorical() {
        IHttpExecutionResponse response = AgentRestRequestFactory.getAgentRESTRequestFactory()
                .getMarkNodeHistoricalRequest(getControllerHost(), getControllerPort(), getMachineID(), getNodeIDString(), logger)
                .sendRequest();
        // A failure is only logged; the caller is not told.
        if (response == null || response.isExceptionHappened() || response.isStatusNotOk()) {
            logger.warn("Could not mark node [" + nodeId + "] historical");
        }
    }

    @Override
    public String getAccountGUID() {
        return accountGUID;
    }

    @Override
    public String getApplicationID() {
        return applicationId;
    }

    @Override
    public String getApplicationName() {
        return registrationInfo == null ? null : registrationInfo.getApplicationName();
    }

    @Override
    public long getComponentID() {
        return componentId;
    }

    @Override
    public String getComponentIDString() {
        return String.valueOf(componentId);
    }

    @Override
    public String getComponentName() {
        return registrationInfo == null ? null : registrationInfo.getApplicationComponentName();
    }

    @Override
    public String getComponentNodeName() {
        return registrationInfo == null ? null : registrationInfo.getApplicationComponentNodeName();
    }

    @Override
    public ConfigurationContext getConfigurationContext() {
        return context;
    }

    @Override
    public String getControllerGUID() {
        return controllerGUID;
    }

    @Override
    public String getControllerHost() {
        return controllerInfo == null ? null : controllerInfo.getControllerHostName();
    }

    @Override
    public int getControllerPort() {
        return controllerInfo == null ? 0 : controllerInfo.getControllerPort();
    }

    public ControllerInfo getControllerInfo() {
        return controllerInfo;
    }

    @Override
    public ControllerVersion getControllerVersion() {
        return controllerVersion;
    }

    /**
     * The controller knows the node by its id; "0" before it registered.
     */
    @Override
    public String getMachineID() {
        return getNodeIDString();
    }

    @Override
    public long getNodeID() {
        return nodeId;
    }

    @Override
    public String getNodeIDString() {
        return String.valueOf(nodeId);
    }

    @Override
    public IControllerTimeSkewHandler getSkewHandler() {
        return skewHandler;
    }

    @Override
    public boolean isAgentEnabled() {
        return agentEnabled;
    }

    @Override
    public boolean isComponentNameGenerated() {
        return registrationInfo != null && registrationInfo.isComponentNameWasGenerated();
    }

    @Override
    public boolean isControllerCommunicationActive() {
        return controllerCommunicationActive;
    }

    @Override
    public boolean isInitialized() {
        return state instanceof InitializedConfigurationState;
    }

    @Override
    public boolean isRegistered() {
        // The controller's node ids are positive; 0 is the unset value.
        return nodeId > 0;
    }

    @Override
    public boolean isRegisteredAndAgentEnabled() {
        return isRegistered() && agentEnabled;
    }

    @Override
    public boolean isSelfService() {
        return registrationInfo != null && registrationInfo.isSelfService();
    }

    @Override
    public boolean isTestMode() {
        // Read on each call, so a change of the system property takes effect at once.
        return Boolean.getBoolean("appdynamics.testMode");
    }

    /**
     * Remembers that a continuing transaction came from this node's own tier.
     */
    @Override
    public void receivedContinuingTranFromSameComponent(String componentId) {
        // Only a change of tier id is stored and logged.
        if (!StringOperations.eqOrNull(componentId, continuingComponentId)) {
            continuingComponentId = componentId;
            logger.debug("Continuing transaction received from the same tier [" + componentId + "]");
        }
    }

    @Override
    public void registerControllerGuidUpdateListener(IConfigChannelRegistrationCompleteListener listener) {
        // A listener added after the GUID was learned hears only of later changes.
        controllerGuidListeners.add(listener);
    }

    @Override
    public void registerRegistrationCompleteListener(IConfigChannelRegistrationCompleteListener listener) {
        // Registration is reported once, so a listener added after it is never called.
        registrationListeners.add(listener);
    }

    /**
     * What the request decorator and the services learn about the channel's progress.
     */
    public class ConfigurationContext implements IConfigurationChannelContext {

        private volatile ILifeCycleManager lifeCycleManager;
        /**
         * True until the first answer; the request decorator reads it.
         */
        private volatile boolean initialAgentRegistrationAttempt = true;
        private volatile boolean agentReEnableTriggered;

        @Override
        public ILifeCycleManager getLifeCycleManager() {
            return lifeCycleManager;
        }

        @Override
        public boolean isInitialAgentRegistrationAttempt() {
            return initialAgentRegistrationAttempt;
        }

        @Override
        public void setAgentReEnableTriggered(boolean agentReEnableTriggered) {
            this.agentReEnableTriggered = agentReEnableTriggered;
        }

        public boolean isAgentReEnableTriggered() {
            return agentReEnableTriggered;
        }

        /**
         * @return true when the node registers under a reused name
         */
        public boolean isReuseNodeNode() {
            // Comes from the system properties, not from anything the controller answered.
            return agentSystemProperties.isNodeReuseEnabled();
        }

        public ConfigurationChannel getConfigurationChannel() {
            return ConfigurationChannel.this;
        }
    }

    /**
     * The channel's states; each is told to the agent delegate when entered.
     */
    public abstract static class AConfigurationChannelState implements IConfigurationChannelState {
        /**
         * The name is the state's identity: setState compares names, not instances.
         */
        private final String name;

        protected AConfigurationChannelState(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** No answer from the controller yet. */
    public static class UnregisteredConfigurationState extends AConfigurationChannelState {
        public UnregisteredConfigurationState() {
            super("Unregistered");
        }
    }

    /** A registration request is on its way. */
    public static class RegisteringConfigurationState extends AConfigurationChannelState {
        public RegisteringConfigurationState() {
            super("Registering");
        }
    }

    /** The node is registered and has its configuration. */
    public static class InitializedConfigurationState extends AConfigurationChannelState {
        public InitializedConfigurationState() {
            super("Initialized");
        }
    }
}
