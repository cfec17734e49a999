package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public class CRCPurgeRequest
{
    /**
     * Nothing in this class assigns it, so the getter returns null.
     */
    private Object crcToStringValue;

    public Object getCrcToStringValue()
    {
        return crcToStringValue;
    }
}
