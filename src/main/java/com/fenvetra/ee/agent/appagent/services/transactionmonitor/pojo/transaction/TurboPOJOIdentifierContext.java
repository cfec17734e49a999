package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * The context {@link TurboPOJOIdentifier} reads for a matched method: either a static business
 * transaction name, or a data gatherer that names the transaction from the method's object,
 * parameters or return value. It is also a POJO match rule context, so the resolver sees the
 * rule's definition.
 */
public class TurboPOJOIdentifierContext extends POJOMatchRuleContext {

    private final String staticName;
    private final MethodInvocationDataGathererConfig namingConfig;
    private final boolean needSnapshot;

    public TurboPOJOIdentifierContext(CustomMatchPointDefinition definition, String staticName,
                                      MethodInvocationDataGathererConfig namingConfig, boolean needSnapshot) {
        // A context built this way is neither a transient business transaction nor a service end
        // point.
        this(definition, staticName, namingConfig, needSnapshot, false, false);
    }

    public TurboPOJOIdentifierContext(CustomMatchPointDefinition definition, String staticName,
                                      MethodInvocationDataGathererConfig namingConfig, boolean needSnapshot,
                                      boolean transientBT, boolean serviceEndPoint) {
        // The transient and service-end-point flags belong to the match rule context, not to this
        // class.
        super(definition, transientBT, serviceEndPoint);
        this.staticName = staticName;
        this.namingConfig = namingConfig;
        this.needSnapshot = needSnapshot;
    }

    public String getStaticName() {
        return staticName;
    }

    /**
     * A context with a non-empty static name needs no method data to name its transaction.
     */
    public boolean isStaticName() {
        // An empty string counts as no static name, the same as null. For example, "" gives false
        // and "Checkout" gives true.
        return staticName != null && staticName.length() > 0;
    }

    public MethodInvocationDataGathererConfig getNamingConfig() {
        return namingConfig;
    }

    public boolean needSnapshot() {
        return needSnapshot;
    }

    @Override
    public String toString() {
        // Lists only this class's own fields, not the rule context's definition or flags.
        return "TurboPOJOIdentifierContext[staticName=" + staticName + ", namingConfig=" + namingConfig
                + ", needSnapshot=" + needSnapshot + "]";
    }
}
