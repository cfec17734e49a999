package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.metrics.UnresolvedComponentUtil;

/**
 * The registered side of a backend: the id the controller gave the backend and, once the backend
 * is resolved, the component (tier, or application when the component is a foreign app id) that
 * serves it. An unresolved backend reports under "{[UNRESOLVED][backendId]}".
 */
public abstract class AExitComponent
{
    private final ADLong backendId;

    protected AExitComponent(long backendId)
    {
        // The wrapper is created once here; getBackendId hands out this same instance on every
        // call.
        this.backendId = new ADLong(backendId);
    }

    public ADLong getBackendId()
    {
        return backendId;
    }

    public String getBackendIdString()
    {
        // The plain decimal form of the id, for example 42 gives "42".
        return String.valueOf(backendId.get());
    }

    /**
     * The component id of a resolved backend, or the unresolved form of the backend id of an unresolved one.
     */
    public abstract String getComponentIdString();

    public abstract boolean isComponentIsAForeignAppId();

    public abstract boolean isResolved();

    /**
     * A backend the controller registered but has not resolved to a component.
     */
    public static AExitComponent unresolved(long backendId)
    {
        return new UnresolvedExitComponent(backendId);
    }

    /**
     * A backend resolved to a tier (or, when foreignAppId, to another application).
     */
    public static AExitComponent resolved(long backendId, String componentId, boolean foreignAppId)
    {
        return new ResolvedExitComponent(backendId, componentId, foreignAppId);
    }

    @Override
    public String toString()
    {
        // Calls the abstract getters, so it reflects whichever subclass this is.
        return getClass().getSimpleName() + "{backendId=" + getBackendIdString() + ", component=" + getComponentIdString()
                + ", foreignApp=" + isComponentIsAForeignAppId() + "}";
    }

    /**
     * Private, so instances come only from the unresolved and resolved factories below.
     */
    private static final class UnresolvedExitComponent extends AExitComponent
    {
        UnresolvedExitComponent(long backendId)
        {
            super(backendId);
        }

        @Override
        public String getComponentIdString()
        {
            // Built from the backend id on every call; nothing is cached.
            return UnresolvedComponentUtil.generateBackendCallInfo(getBackendIdString());
        }

        @Override
        public boolean isComponentIsAForeignAppId()
        {
            // An unresolved backend never counts as a foreign application.
            return false;
        }

        @Override
        public boolean isResolved()
        {
            return false;
        }
    }

    private static final class ResolvedExitComponent extends AExitComponent
    {
        private final String componentId;
        private final boolean foreignAppId;

        ResolvedExitComponent(long backendId, String componentId, boolean foreignAppId)
        {
            super(backendId);
            // Stored as given; a null component id is not rejected here.
            this.componentId = componentId;
            this.foreignAppId = foreignAppId;
        }

        @Override
        public String getComponentIdString()
        {
            return componentId;
        }

        @Override
        public boolean isComponentIsAForeignAppId()
        {
            return foreignAppId;
        }

        @Override
        public boolean isResolved()
        {
            return true;
        }
    }
}
