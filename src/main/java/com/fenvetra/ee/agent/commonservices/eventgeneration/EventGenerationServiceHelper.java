package com.fenvetra.ee.agent.commonservices.eventgeneration;

public class EventGenerationServiceHelper {
}
