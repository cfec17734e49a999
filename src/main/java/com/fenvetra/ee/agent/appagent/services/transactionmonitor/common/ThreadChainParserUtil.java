package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Map;

public class ThreadChainParserUtil
{
    public static Map<Integer, String> parseThreadChain(String arg0)
    {
        return null;
    }
}
