package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import java.util.List;

public interface IBTLogger
{
    void logBtIdentified(String arg0, String arg1, boolean arg2);

    Object clearRegisteredNames(List<String> arg0);

    void logDroppedBT(String arg0, String arg1, boolean arg2, boolean arg3);
}
