package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * How an in-process correlation payload is looked up: by the object's identity or by its value
 * (equals).
 */
public enum KeyComparison
{
    /**
     * REFERENCE finds only the same object; VALUE finds any object that is equal to it.
     */
    REFERENCE,
    VALUE
}
