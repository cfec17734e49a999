package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

/**
 * The rule context of a POJO match rule: the custom match point definition it was built from,
 * and whether it came from a transient (live mode) configuration or a service endpoint.
 */
public class POJOMatchRuleContext extends ATransformationRuleContext {

    private final CustomMatchPointDefinition transaction;
    private final boolean transientBT;
    private final boolean serviceEndPoint;

    public POJOMatchRuleContext(CustomMatchPointDefinition transaction) {
        // A plain configured rule, neither transient nor a service endpoint.
        this(transaction, false, false);
    }

    public POJOMatchRuleContext(CustomMatchPointDefinition transaction, boolean transientBT, boolean serviceEndPoint) {
        this.transaction = transaction;
        this.transientBT = transientBT;
        this.serviceEndPoint = serviceEndPoint;
    }

    public CustomMatchPointDefinition getTransaction() {
        return transaction;
    }

    public boolean isTransientBT() {
        return transientBT;
    }

    public boolean isServiceEndPoint() {
        return serviceEndPoint;
    }

    @Override
    public String toString() {
        // A null definition prints as "null" instead of throwing.
        return "POJOMatchRuleContext[" + (transaction == null ? null : transaction.getName())
                + ", transient=" + transientBT + ", sep=" + serviceEndPoint + "]";
    }
}
