/*
 * Logs a summary of each BT discovery match-point config at debug level, then fires a
 * transient_agent_config_response debug event that carries the whole config list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransientOperationEvent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.List;

/**
 * Helper methods related to transient operations for monitoring,
 * e.g. sending the BT discovery config response debug event.
 */
public class TransientEventChannelDebugHelper {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TransientEventChannelDebugHelper");

	/**
	 * The per-config lines are built only when debug logging is on, but the event is sent in every
	 * case, so the debug event sender gets the response even with logging off.
	 */
	public static void handleBTDiscoveryConfigResponse(List<TransactionMatchPointConfig> configs) {
		if (logger.isDebugEnabled()) {
			logger.debug("Firing Transient Channel Operation transient_agent_config_response Event");

			for (TransactionMatchPointConfig config : configs) {
				logger.debug("Config entry point:" + config.getEntryPointTypeString());
				logger.debug("Config entry point Enabled:" + config.isEnabled());
				// A config may have no discovery config; that case gets its own line instead of a
				// read of the enabled flag.
				if (config.getDiscoveryConfig() == null) {
					logger.debug("Config entry point DiscoveryConfig is NULL");
				} else {
					logger.debug("Config entry point auto discovery enabled:" + config.getDiscoveryConfig().isEnabled());
				}
				logger.debug("Config Custom rules:" + config.getCustomMatchPointDefinitionsAsArrayList().size());
			}

		}
		AgentDebugTransientOperationEvent transientOperationEvent = new AgentDebugTransientOperationEvent("transient_agent_config_response", configs);
		AgentDebugEventSender.getInstance().onEvent(transientOperationEvent);
	}
}
