package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.javalang.ADLong;

/**
 * Where the controller resolved one backend (exit id) to: a component of this application, a
 * foreign application, or a component of a federated account.
 */
public class ExitTracker
{
    /**
     * May be null; the registry then treats the backend as unresolved.
     */
    private final ADLong componentId;
    private final boolean componentIdIsAnAppId;
    private final String federatedAccountId;

    public ExitTracker(ADLong componentId, boolean componentIdIsAnAppId)
    {
        this.componentId = componentId;
        this.componentIdIsAnAppId = componentIdIsAnAppId;
        this.federatedAccountId = null;
    }

    /**
     * Always marks the component as an app id, and that flag is passed on to
     * AExitComponent.resolved by the registry.
     */
    public ExitTracker(String federatedAccountId, ADLong componentId)
    {
        this.componentId = componentId;
        this.componentIdIsAnAppId = true;
        this.federatedAccountId = federatedAccountId;
    }

    public ADLong getComponentId()
    {
        return componentId;
    }

    public boolean isComponentIdIsAnAppId()
    {
        return componentIdIsAnAppId;
    }

    public String getFederatedAccountId()
    {
        return federatedAccountId;
    }

    /**
     * True only for the federated constructor; the other one never sets an account id.
     */
    public boolean isFederatedBackEnd()
    {
        return federatedAccountId != null;
    }

    @Override
    public String toString()
    {
        return "ExitTracker{componentId=" + componentId + ", appId=" + componentIdIsAnAppId
                + (federatedAccountId != null ? ", federatedAccount=" + federatedAccountId : "") + "}";
    }
}
