package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;

import java.util.Map;

/**
 * Names a discovered transaction from its request payload and the naming properties of the
 * discovery configuration.
 */
public interface INamingScheme
{
    /**
     * The properties are the name/value pairs of the discovery configuration, such as
     * segment-length.
     */
    String getName(IMatchPointPayload payload, Map<String, String> namingSchemeProperties);
}
