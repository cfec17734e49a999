package com.fenvetra.ee.agent.appagent.kernel.controller;

public class AppAgentControllerTimeSkewHandler {
}
