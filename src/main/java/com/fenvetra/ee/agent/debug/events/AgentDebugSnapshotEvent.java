package com.fenvetra.ee.agent.debug.events;

public class AgentDebugSnapshotEvent {
}
