/*
 * Contract for answering PHP agent config requests with serialized bytes, and for tracking
 * configuration channel state, agent identity and reset.
 */
package com.appdynamics.ee.agent.proxy.config;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelState;

public interface IConfigHandler
{
	byte[] getConfig(PHPAgentProtobufs.ConfigRequest request);
	
	void setStateToDisabled();
	
	void updateState(IConfigurationChannelState state);
	void updateAgentIdentity(long applicationId, long nodeId, String nodeName);
	void updateRESET();
}
