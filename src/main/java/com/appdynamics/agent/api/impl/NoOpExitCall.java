package com.appdynamics.agent.api.impl;

import com.appdynamics.agent.api.ExitCall;

/**
 * The exit call handed out when an exit call cannot be started (invalid arguments, no running
 * transaction). It has no correlation header and records nothing, so the application's code
 * runs unchanged.
 */
public class NoOpExitCall implements ExitCall
{
    @Override
    public String getCorrelationHeader()
    {
        // Empty, not null, so callers can set it as a header value without a check.
        return "";
    }

    @Override
    public void end()
    {
        // nothing was started, so there is nothing to end
    }

    @Override
    public void reportError(Throwable throwable)
    {
        // no exit call to attach the error to
    }

    @Override
    public void reportError(String errorMessage)
    {
        // no exit call to attach the error to
    }

    /**
     * Fixed text, since there is no state to show.
     */
    @Override
    public String toString()
    {
        return "NoOpExitCall";
    }
}
