package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Gives the reflector that reads an incoming web service call from the arguments of the
 * intercepted framework method.
 */
public interface ISOAPPayloadGenerator {

    /**
     * A null return makes the entry point build no payload for the call.
     */
    IEndPointReflector getReflector(Object invokedObject, String className, String methodName, Object[] paramValues);
}
