package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public class BTInfo
{
    private String transactionName;
    private String entryType;
    private long componentID;
    private Object internalName;
    private Object ruleId;
    private Object type;
    private Object componentLinks;

    public BTInfo(String transactionName, String entryType, long componentID)
    {
        this.transactionName = transactionName;
        this.entryType = entryType;
        this.componentID = componentID;
    }

    public Object getInternalName()
    {
        return internalName;
    }

    public Object getRuleId()
    {
        return ruleId;
    }

    public Object getType()
    {
        return type;
    }

    public void setRuleId(String ruleId)
    {
        this.ruleId = ruleId;
    }

    public Object getComponentLinks()
    {
        return componentLinks;
    }
}
