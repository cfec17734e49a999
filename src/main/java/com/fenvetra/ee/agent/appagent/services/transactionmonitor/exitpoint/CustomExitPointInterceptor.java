package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;

/**
 * Exit calls of methods configured as custom exit points: each call is a CUSTOM exit call of the
 * definition its rule was made for, its backend named by the custom backend resolver from the
 * definition's identifying data gatherers (or its name). Custom exit calls carry no correlation.
 */
public class CustomExitPointInterceptor extends AFastTransactionExitPointInterceptor
{
    private static final String NAME = "com.fenvetra.CustomExitPointInterceptor";
    private static final String DESCRIPTION = "exit.Custom";
    static final String EXIT_POINT_NAME = "Custom";

    protected final CustomExitPointDefinitionManager customExitPointDefinitionManager;

    @Inject
    public CustomExitPointInterceptor(AFTEPConstructorArgs fastInterceptorArgs, CustomExitPointDefinitionManager customExitPointDefinitionManager)
    {
        super(fastInterceptorArgs);
        this.customExitPointDefinitionManager = customExitPointDefinitionManager;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues, int transformationId)
    {
        // With no manager or no matching rule, the call gets a null definition, and its type then
        // comes from the interceptor.
        ICustomExitPointDefinition definition = customExitPointDefinitionManager == null ? null
                : customExitPointDefinitionManager.getDefinition(transformationId);
        // A null type is passed so that the definition's own exit point type is used.
        return new CustomCurrentExitCall(interceptor, definition, null, transformationId);
    }

    /**
     * The controller's id of the definition the call was made for.
     */
    @Override
    protected long getCustomExitPointId(CurrentExitCall exitCall)
    {
        if (exitCall instanceof CustomCurrentExitCall)
        {
            ICustomExitPointDefinition definition = ((CustomCurrentExitCall) exitCall).getExitPointDefinition();
            // An id of 0 or below means the controller gave none, so the superclass's id is used
            // instead.
            if (definition != null && definition.getId() > 0)
            {
                return definition.getId();
            }
        }
        return super.getCustomExitPointId(exitCall);
    }

    /**
     * Hook for the custom metrics a definition gathers on its calls; custom exit point
     * definitions of this agent define none, so nothing is reported here.
     */
    protected void reportCustomMetrics(ICurrentTransactionContext currentTransactionContext, Object invokedObject, String className,
                                       String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                       AExitComponent exitComponent)
    {
        // no custom metrics are defined on custom exit points
    }

    @Override
    protected boolean isMetricsReporter()
    {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall)
    {
        return true;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue, IRequestDataStore exitCallTracker,
                                                      CurrentExitCall currentExitCall)
    {
        // One shared resolver serves every custom exit call, whatever the parameters.
        return CustomBackendResolver.getInstance();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId)
    {
        // No correlation is done at either end. getHeaderCarrier returning null agrees with that.
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId)
    {
        return false;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue)
    {
        return null;
    }

    /**
     * The snapshot entry shows the definition's name and the backend the call went to.
     */
    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall exitCall, Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, Throwable thrownException, Object returnValue,
                                                    SnapshotExitCall snapshotExitCall)
    {
        // A definition "OrderStore" with backend "store-1" gives "OrderStore - store-1". With
        // neither present, the detail is className.methodName.
        StringBuilder detail = new StringBuilder();
        if (exitCall instanceof CustomCurrentExitCall)
        {
            CustomCurrentExitCall call = (CustomCurrentExitCall) exitCall;
            if (call.getExitPointDefinition() != null && call.getExitPointDefinition().getName() != null)
            {
                detail.append(call.getExitPointDefinition().getName());
            }
            if (call.getBackendName() != null)
            {
                if (detail.length() > 0)
                {
                    detail.append(" - ");
                }
                detail.append(call.getBackendName());
            }
        }
        snapshotExitCall.setDetailString(detail.length() > 0 ? detail.toString() : className + "." + methodName);
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName()
    {
        return EXIT_POINT_NAME;
    }

    /**
     * No entry in the fast interceptor id table for the plain custom exit interceptor; it is bound
     * by class.
     */
    @Override
    public int getInterceptorId()
    {
        return -1;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }
}
