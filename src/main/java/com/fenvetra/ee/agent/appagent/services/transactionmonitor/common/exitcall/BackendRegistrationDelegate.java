package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTRegistrationResponseObject;

public class BackendRegistrationDelegate
{
    public Object processResponse(BTRegistrationResponseObject arg0)
    {
        return null;
    }
}
