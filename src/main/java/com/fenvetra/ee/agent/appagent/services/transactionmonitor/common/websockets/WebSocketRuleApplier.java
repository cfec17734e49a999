package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;


public class WebSocketRuleApplier
{
    public Object applyRules()
    {
        return null;
    }
}
