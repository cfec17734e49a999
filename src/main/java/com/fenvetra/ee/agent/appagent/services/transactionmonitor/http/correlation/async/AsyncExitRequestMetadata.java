package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadata;

/**
 * Request-data-store entry that an entry interceptor leaves for the exit side of the same
 * request; the payload says, for example, whether a correlation header came with the message.
 */
public class AsyncExitRequestMetadata implements RequestDataStoreMetadata {

    /**
     * The payload is kept exactly as given and may be null. Readers must cast to the type the
     * entry interceptor stored.
     */
    private final Object payLoad;

    public AsyncExitRequestMetadata(Object payLoad) {
        this.payLoad = payLoad;
    }

    public Object getPayLoad() {
        return payLoad;
    }
}
