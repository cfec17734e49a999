package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.ResponsePiggyBackObject;

/**
 * Takes what the controller sends along with the answer to any request.
 */
public interface IResponsePiggyBackObjectHandler {
    /**
     * This is called with whatever the controller attaches to a response.
     */
    void handleResponsePiggyBackObject(ResponsePiggyBackObject responsePiggyBackObject);
}
