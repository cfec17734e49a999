package com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi;

public interface IMultiAgentManagerConstants {
}
