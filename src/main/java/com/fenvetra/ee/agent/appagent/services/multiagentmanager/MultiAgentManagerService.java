package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

public class MultiAgentManagerService {
}
