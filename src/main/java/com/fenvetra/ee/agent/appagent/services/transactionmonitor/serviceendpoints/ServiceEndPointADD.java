package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

public class ServiceEndPointADD
{
    public void reportServiceEndpointError(IErrorObject arg0)
    {
    }
}
