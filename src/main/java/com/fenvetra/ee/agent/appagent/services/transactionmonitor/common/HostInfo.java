package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A backend as a resolver named it.
 */
public class HostInfo
{
    /**
     * The exit call as the resolver named it. It is set once, in the constructor.
     */
    private final ExitCallInfo exitCallInfo;

    public HostInfo(ExitCallInfo exitCallInfo)
    {
        this.exitCallInfo = exitCallInfo;
    }

    public ExitCallInfo getExitCallInfo()
    {
        return exitCallInfo;
    }

    @Override
    public String toString()
    {
        return "HostInfo{" + exitCallInfo + "}";
    }
}
