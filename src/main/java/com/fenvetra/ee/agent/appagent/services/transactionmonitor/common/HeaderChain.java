package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The thread call chains a request received in its correlation header: the out-of-process chain
 * (tcop, thread task ids per exit call position) and the in-process chain (tcip, the thread task
 * id of an in-process hand-off). Both are kept as received and are empty when absent.
 */
public class HeaderChain
{
    /**
     * Never null: the constructors and setters turn null into "". This lets isEmpty and callers
     * use String methods without checks.
     */
    private volatile String threadCallChainForOutOfProcess;
    private volatile String threadCallChainForInProcess;

    public HeaderChain()
    {
        this("", "");
    }

    public HeaderChain(String threadCallChainForOutOfProcess, String threadCallChainForInProcess)
    {
        this.threadCallChainForOutOfProcess = threadCallChainForOutOfProcess == null ? "" : threadCallChainForOutOfProcess;
        this.threadCallChainForInProcess = threadCallChainForInProcess == null ? "" : threadCallChainForInProcess;
    }

    /**
     * The chain as read from a correlation header ("tcop" and "tcip" entries).
     */
    public static HeaderChain fromHeader(CorrelationHeader header)
    {
        if (header == null)
        {
            // A null header yields an empty chain rather than null.
            return new HeaderChain();
        }
        // The constructor turns a null entry into an empty string.
        return new HeaderChain(header.getHeader(CorrelationHeader.THREAD_CALL_CHAIN_FOR_OUT_OF_PROCESS),
                header.getHeader(CorrelationHeader.THREAD_CALL_CHAIN_FOR_IN_PROCESS));
    }

    public String getThreadCallChainForOutOfProcess()
    {
        return threadCallChainForOutOfProcess;
    }

    public void setThreadCallChainForOutOfProcess(String chain)
    {
        this.threadCallChainForOutOfProcess = chain == null ? "" : chain;
    }

    public String getThreadCallChainForInProcess()
    {
        return threadCallChainForInProcess;
    }

    public void setThreadCallChainForInProcess(String chain)
    {
        this.threadCallChainForInProcess = chain == null ? "" : chain;
    }

    public boolean isEmpty()
    {
        // True only when both chains are empty.
        return threadCallChainForOutOfProcess.isEmpty() && threadCallChainForInProcess.isEmpty();
    }

    @Override
    public String toString()
    {
        return "HeaderChain{tcop=" + threadCallChainForOutOfProcess + ", tcip=" + threadCallChainForInProcess + "}";
    }
}
