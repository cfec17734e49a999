package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

public class CRCMaintenanceTask
{
    /**
     * Takes no action with any of its arguments.
     */
    public void queueForAutoPurge(CurrentRequestContext crc, IBTContext btContext, long timeoutInMillis)
    {
    }
}
