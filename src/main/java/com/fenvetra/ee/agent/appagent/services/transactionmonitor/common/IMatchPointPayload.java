package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * What a match rule is matched against: the request of an entry point (HTTP request, message,
 * invoked method...). Payload instances are cached per thread and reset between requests.
 */
public interface IMatchPointPayload
{
    /** Drops the request the payload was initialised with. */
    void reset();
}
