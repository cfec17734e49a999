package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.KeyComparison;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

/**
 * Builds the custom activity contexts the built-in rules (async clients, actors, fork-join pools,
 * messaging) attach to their transformation rules.
 */
public final class CustomActivityContextHelper
{
    private CustomActivityContextHelper()
    {
    }

    /**
     * A context correlating through the payload the gatherer points at, compared by identity.
     *
     * @param payloadPointer              where the payload sits in the invocation
     * @param consumePayloadOnLookup      true on the consuming side: a lookup removes the
     *                                    correlation from the payload
     * @param applyInstrumentationOnMethodEnd true when the payload is only known at method end
     *                                    (for example the return value)
     * @param validatorConfig             the classes the invocation must match, or null for any
     */
    public static CustomActivityContext createCustomActivityContext(MethodInvocationDataGathererConfig payloadPointer,
                                                                    boolean consumePayloadOnLookup,
                                                                    boolean applyInstrumentationOnMethodEnd,
                                                                    ValidatorConfig validatorConfig)
    {
        // REFERENCE comparison means only the very same payload object finds the correlation
        // again; an equal copy does not. The one validator is passed in both validator positions.
        return new CustomActivityContext(validatorConfig, validatorConfig, applyInstrumentationOnMethodEnd, payloadPointer,
                KeyComparison.REFERENCE, consumePayloadOnLookup, null);
    }

    /**
     * As {@link #createCustomActivityContext(MethodInvocationDataGathererConfig, boolean, boolean, ValidatorConfig)},
     * with the payload compared by the given key comparison and the activity named by the naming
     * rules.
     */
    public static CustomActivityContext createCustomActivityContext(MethodInvocationDataGathererConfig payloadPointer,
                                                                    boolean consumePayloadOnLookup,
                                                                    boolean applyInstrumentationOnMethodEnd,
                                                                    ValidatorConfig validatorConfig, KeyComparison keyComparison,
                                                                    MethodInvocationDataGathererConfig[] namingRules)
    {
        // With KeyComparison.VALUE the monitor's by-value maps are used, so equal payloads share
        // one correlation. A null naming rules array is accepted; getName then falls back to class
        // and method name.
        return new CustomActivityContext(validatorConfig, validatorConfig, applyInstrumentationOnMethodEnd, payloadPointer, keyComparison,
                consumePayloadOnLookup, namingRules);
    }
}
