package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * What the broker exit interceptors share: the destination id argument as text, and writing the
 * correlation header into a message's _env data.
 */
@Singleton
public class BrokerExitUtils {

    @Inject
    public BrokerExitUtils() {
    }

    /**
     * The destination id as text; "&lt;unidentified-destination&gt;" when it is missing or empty.
     */
    public String getDestIdSafe(Object destId) {
        if (destId == null) {
            return DispatcherMessageUtils.UNKNOWN_DESTINATION;
        }
        // Any object is taken by its toString; empty text gives the unknown destination, as null
        // does.
        String id = destId.toString();
        return id.isEmpty() ? DispatcherMessageUtils.UNKNOWN_DESTINATION : id;
    }

    /**
     * Adds the header to the message's _env data; failures are logged, never thrown.
     */
    public void addEnvProperty(IADLogger logger, Object message, String name, String value) {
        DispatcherMessageUtils.addHeader(logger, message, name, value);
    }
}
