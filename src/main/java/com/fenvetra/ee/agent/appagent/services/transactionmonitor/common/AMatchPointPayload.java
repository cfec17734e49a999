package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Base of the payloads built from an intercepted request.
 */
public abstract class AMatchPointPayload implements IMatchPointPayload
{
    @Override
    public void reset()
    {
    }
}
