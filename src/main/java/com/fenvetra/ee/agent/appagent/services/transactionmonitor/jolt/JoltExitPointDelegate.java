package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;

/**
 * The generic "Jolt" exit type (named in GenericExitPointTypes): its calls are
 * JoltCurrentExitCalls, named by the delegate's resolver from host and port. The Jolt rules are
 * applied by JoltRuleApplier once the type is registered.
 */
public class JoltExitPointDelegate extends AGenericExitPointDelegate {

    @Override
    public String getGenericExitPointType() {
        // Shares JOLT_NAME with the registration check in JoltRuleApplier.apply().
        return JoltRuleApplier.JOLT_NAME;
    }

    @Override
    public Class getGenericExitCall() {
        return JoltCurrentExitCall.class;
    }

    @Override
    protected String getName() {
        return "JoltExitPointDelegate";
    }
}
