package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

public class CustomActivityContext
{
    private ValidatorConfig instrumentationPointValidatorConfig;
    private boolean applyInstrumentationOnMethodEnd;
    private ValidatorConfig correlationPointValidatorConfig;
    private boolean payloadOperationConfig;
    private Object keyComparisonType;
    private Object payloadPointerConfig;
    private Object namingRules;
    private Object linkedContext;

    public ValidatorConfig getInstrumentationPointValidatorConfig()
    {
        return instrumentationPointValidatorConfig;
    }

    public boolean isApplyInstrumentationOnMethodEnd()
    {
        return applyInstrumentationOnMethodEnd;
    }

    public ValidatorConfig getCorrelationPointValidatorConfig()
    {
        return correlationPointValidatorConfig;
    }

    public boolean hasPayloadOperationConfig()
    {
        return payloadOperationConfig;
    }

    public Object getKeyComparisonType()
    {
        return keyComparisonType;
    }

    public Object getPayloadPointerConfig()
    {
        return payloadPointerConfig;
    }

    public boolean shouldConsumePayloadOnLookup()
    {
        return false;
    }

    public Object getNamingRules()
    {
        return namingRules;
    }

    public Object getLinkedContext()
    {
        return linkedContext;
    }
}
