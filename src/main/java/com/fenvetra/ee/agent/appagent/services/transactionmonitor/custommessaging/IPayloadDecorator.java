package com.fenvetra.ee.agent.appagent.services.transactionmonitor.custommessaging;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Abstraction for dealing with adding/reading headers from custom messaging payloads.
 */
public interface IPayloadDecorator {
    /**
     *  The add method is used for adding a particular key value to the payload.
     *
     * @param payloadObj - the target for inserting headers
     * @param key - header name
     * @param value - header value
     * @return true if the insertion was successful
     */
    public boolean addHeaderToPayload(Object payloadObj, String key, String value);

    /**
     * The read method is used for reading in a particular header from the payload.
     *
     * @param env - the method execution environment holding the payload
     * @return a string representing the particular header
     */
    public String readHeaderFromPayload(MethodExecutionEnvironment env); 

    /**
     * The getIdentifyingServiceName method is used for picking out a particular key values from the payload to generate
     * a unique identifier.
     *
     * @param env - the method execution environment holding the payload
     * @return a string identifying the service
     */
    public String getIdentifyingServiceName(MethodExecutionEnvironment env);
}
