package com.fenvetra.ee.agent.cloud;

public interface InstanceIdResolver {
}
