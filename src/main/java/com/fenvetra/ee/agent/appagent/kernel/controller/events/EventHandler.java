package com.fenvetra.ee.agent.appagent.kernel.controller.events;

public class EventHandler {
}
