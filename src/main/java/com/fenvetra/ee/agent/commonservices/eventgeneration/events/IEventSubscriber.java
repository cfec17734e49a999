package com.fenvetra.ee.agent.commonservices.eventgeneration.events;

public interface IEventSubscriber {
}
