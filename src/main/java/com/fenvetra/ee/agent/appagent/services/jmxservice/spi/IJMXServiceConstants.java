package com.fenvetra.ee.agent.appagent.services.jmxservice.spi;

public interface IJMXServiceConstants {
}
