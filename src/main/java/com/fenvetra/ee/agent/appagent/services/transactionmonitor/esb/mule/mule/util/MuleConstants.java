package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.mule.util;

/**
 * Values the Mule HTTP reflection helpers share: the ports a URI scheme implies.
 */
public interface MuleConstants {
    /**
     * The port used when a URI with the http or https scheme names no port.
     */
    int DEFAULT_HTTP_PORT = 80;
    int DEFAULT_HTTPS_PORT = 443;
}
