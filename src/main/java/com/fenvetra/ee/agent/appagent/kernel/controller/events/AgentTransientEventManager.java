package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.LiveModeOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;

import java.util.EnumMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Owns the handlers of the transient sessions (live mode, BT discovery) and the channel that polls
 * the controller for their operations.
 */
@Singleton
public class AgentTransientEventManager {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.AgentTransientEventManager");

    private final TransientBTDiscoveryOperationsHandler btDiscoveryHandler;
    private final Map<TransientOperationConstants.SESSION_TYPE, ITransientSessionOperationsHandler> handlers =
            new EnumMap<TransientOperationConstants.SESSION_TYPE, ITransientSessionOperationsHandler>(TransientOperationConstants.SESSION_TYPE.class);
    private final TransientEventChannel channel;

    @Inject
    public AgentTransientEventManager(IAgentSchedulerManager schedulerManager, IConfigurationChannel configChannel,
                                      TransientBTDiscoveryOperationsHandler btDiscoveryHandler) {
        this.btDiscoveryHandler = btDiscoveryHandler;
        handlers.put(TransientOperationConstants.SESSION_TYPE.LIVE_MODE, new LiveModeOperationsHandler());
        handlers.put(TransientOperationConstants.SESSION_TYPE.UNINSTRUMENTED_TRAFFIC_DISCOVERY, btDiscoveryHandler);
        this.channel = new TransientEventChannel(logger, configChannel.getSkewHandler(), handlers, configChannel,
                schedulerManager.getTransientEventChannelScheduler());
        channel.start();
    }

    public TransientBTDiscoveryOperationsHandler getTransientBTDiscoveryOperationsHandler() {
        return btDiscoveryHandler;
    }

    public ITransientSessionOperationsHandler getOperationsHandler(TransientOperationConstants.SESSION_TYPE sessionType) {
        return handlers.get(sessionType);
    }

    public TransientEventChannel getChannel() {
        return channel;
    }
}
