package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

public class CRCMaintenanceTask
{
    public void queueForAutoPurge(CurrentRequestContext arg0, IBTContext arg1, long arg2)
    {
    }
}
