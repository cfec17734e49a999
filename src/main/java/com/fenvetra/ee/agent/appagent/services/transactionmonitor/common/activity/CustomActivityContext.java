package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.KeyComparison;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

/**
 * The rule data of a custom activity instrumentation point (an in-process producer, consumer or
 * processing loop): which invocations qualify (validator configs), where the payload that carries
 * the correlation sits and how it is compared, whether a lookup consumes it, how the activity is
 * named, and whether the instrumentation applies at method end.
 */
public class CustomActivityContext extends ATransformationRuleContext
{
    private final ValidatorConfig instrumentationPointValidatorConfig;
    private final ValidatorConfig correlationPointValidatorConfig;
    private final boolean applyInstrumentationOnMethodEnd;
    private final MethodInvocationDataGathererConfig payloadPointerConfig;
    private final KeyComparison keyComparisonType;
    private final boolean consumePayloadOnLookup;
    private final MethodInvocationDataGathererConfig[] namingRules;
    /**
     * The only field that changes; volatile so a linked context set on one thread is seen by
     * others without locking.
     */
    private volatile Object linkedContext;

    public CustomActivityContext(ValidatorConfig instrumentationPointValidatorConfig, ValidatorConfig correlationPointValidatorConfig,
                                 boolean applyInstrumentationOnMethodEnd, MethodInvocationDataGathererConfig payloadPointerConfig,
                                 KeyComparison keyComparisonType, boolean consumePayloadOnLookup,
                                 MethodInvocationDataGathererConfig[] namingRules)
    {
        this.instrumentationPointValidatorConfig = instrumentationPointValidatorConfig;
        this.correlationPointValidatorConfig = correlationPointValidatorConfig;
        this.applyInstrumentationOnMethodEnd = applyInstrumentationOnMethodEnd;
        this.payloadPointerConfig = payloadPointerConfig;
        // Defaults to REFERENCE, so getKeyComparisonType never returns null.
        this.keyComparisonType = keyComparisonType == null ? KeyComparison.REFERENCE : keyComparisonType;
        this.consumePayloadOnLookup = consumePayloadOnLookup;
        // Null becomes an empty array so callers can iterate without a null check; the clone is
        // shallow, so the configs themselves are shared.
        this.namingRules = namingRules == null ? new MethodInvocationDataGathererConfig[0] : namingRules.clone();
    }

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

    /**
     * Whether the correlation travels on a payload object (rather than on the thread).
     */
    public boolean hasPayloadOperationConfig()
    {
        // getPayloadPointerConfig returns null when this is false, so check it first.
        return payloadPointerConfig != null;
    }

    public KeyComparison getKeyComparisonType()
    {
        return keyComparisonType;
    }

    public MethodInvocationDataGathererConfig getPayloadPointerConfig()
    {
        return payloadPointerConfig;
    }

    public boolean shouldConsumePayloadOnLookup()
    {
        return consumePayloadOnLookup;
    }

    public MethodInvocationDataGathererConfig[] getNamingRules()
    {
        // A new array on each call: changing it leaves the context as it was, though its elements
        // are shared.
        return namingRules.clone();
    }

    /**
     * The context of the producing side a consumer is bound to (its correlation headers), or null.
     */
    public Object getLinkedContext()
    {
        return linkedContext;
    }

    public void setLinkedContext(Object linkedContext)
    {
        this.linkedContext = linkedContext;
    }

    @Override
    public String toString()
    {
        // Validator configs, naming rules and the linked context are left out.
        return "CustomActivityContext{payload=" + payloadPointerConfig + ", key=" + keyComparisonType + ", consume=" + consumePayloadOnLookup
                + ", onEnd=" + applyInstrumentationOnMethodEnd + "}";
    }
}
