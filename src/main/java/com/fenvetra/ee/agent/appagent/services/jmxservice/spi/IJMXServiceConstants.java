package com.fenvetra.ee.agent.appagent.services.jmxservice.spi;

/**
 * Names shared by the JMX service's parts.
 */
public interface IJMXServiceConstants {

    /**
     * The name JMXService returns from getName.
     */
    String JMX_SERVICE_NAME = "JMXService";

    /** The metric tree all JVM metrics sit under. */
    String JVM_METRIC_ROOT = "JVM";
}
