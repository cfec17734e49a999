package com.fenvetra.ee.agent;

public class AgentAccountInfoStore {
}
