package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;

/**
 * The generic "Axon" exit type (named in GenericExitPointTypes): commands sent to other nodes,
 * whose backend is the destination. The Axon rules are applied by AxonRuleApplier, which adds the
 * exit rules once this type is registered.
 */
public class AxonExitPointDelegate extends AGenericExitPointDelegate {

    @Override
    public String getGenericExitPointType() {
        // This name must equal the key AxonRuleApplier looks up. The exit rules are added only
        // while a delegate is registered under it.
        return AAxonExitInterceptor.AXON_EXIT_POINT_NAME;
    }

    @Override
    public Class getGenericExitCall() {
        return AGenericTypeCurrentExitCall.class;
    }

    @Override
    protected String getName() {
        return "AxonExitPointDelegate";
    }
}
