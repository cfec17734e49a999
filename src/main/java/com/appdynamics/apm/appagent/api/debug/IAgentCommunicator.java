package com.appdynamics.apm.appagent.api.debug;

public interface IAgentCommunicator {
}
