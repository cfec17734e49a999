package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures;

/**
 * Receives the items a bounded buffer could not queue, so they can at least be logged.
 */
public interface IPrintHandler
{
    /**
     * Gets the dropped item and a header to put before it in the log.
     */
    void print(Object exitCallsObj, String logMsgHeader);
}
