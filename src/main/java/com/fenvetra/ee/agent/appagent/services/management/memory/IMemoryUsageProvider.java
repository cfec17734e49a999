package com.fenvetra.ee.agent.appagent.services.management.memory;

public interface IMemoryUsageProvider {
}
