package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import java.util.Map;

public interface INamingScheme
{
    String getName(IMatchPointPayload arg0, Map<String,String> arg1);
}
