package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import java.util.List;

public class RegisteredBTInfo
{
    private long id;
    private List<ComponentLink> arg1;

    public RegisteredBTInfo(long id, List<ComponentLink> arg1)
    {
        this.id = id;
        this.arg1 = arg1;
    }
}
