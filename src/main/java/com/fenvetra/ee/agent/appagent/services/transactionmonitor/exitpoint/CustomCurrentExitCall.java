package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * An exit call made through a custom exit point: besides the common exit call data it knows the
 * custom exit point definition it was instrumented for, the exit point type the definition names
 * (used as metadata of the backend), the transformation it was created by, and the backend name
 * the resolver looked it up under.
 */
public class CustomCurrentExitCall extends CurrentExitCall
{
    private final ICustomExitPointDefinition exitPointDefinition;
    private final String customExitPointType;
    private final int transformationId;
    /**
     * Volatile, so a value set on one thread is seen by readers on others.
     */
    private volatile String backendName;
    private volatile boolean usingDefinitionNameForIdentifyingProperties;

    public CustomCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, ICustomExitPointDefinition exitPointDefinition, String exitPointType,
                                 int transformationId)
    {
        super(interceptor);
        this.exitPointDefinition = exitPointDefinition;
        // An explicit type wins over the definition's. With both null, getExitPointType falls back
        // to the interceptor's exit type.
        this.customExitPointType = exitPointType != null ? exitPointType
                : (exitPointDefinition != null ? exitPointDefinition.getExitPointType() : null);
        this.transformationId = transformationId;
    }

    /**
     * The custom exit point definition the call was instrumented for, or null when the
     * interceptor does not keep one.
     */
    public ICustomExitPointDefinition getExitPointDefinition()
    {
        return exitPointDefinition;
    }

    /**
     * The exit point type named by the definition, or the type of the interceptor when the
     * definition names none.
     */
    public String getExitPointType()
    {
        if (customExitPointType != null)
        {
            return customExitPointType;
        }
        return getExitType() == null ? null : getExitType().name();
    }

    public int getTransformationId()
    {
        return transformationId;
    }

    public String getBackendName()
    {
        return backendName;
    }

    public void setBackendName(String backendName)
    {
        this.backendName = backendName;
    }

    public boolean isUsingDefinitionNameForIdentifyingProperties()
    {
        return usingDefinitionNameForIdentifyingProperties;
    }

    public void setUsingDefinitionNameForIdentifyingProperties(boolean usingDefinitionNameForIdentifyingProperties)
    {
        this.usingDefinitionNameForIdentifyingProperties = usingDefinitionNameForIdentifyingProperties;
    }

    @Override
    public String toString()
    {
        return "CustomCurrentExitCall{type=" + getExitPointType() + ", backend=" + backendName + ", " + super.toString() + "}";
    }
}
