package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

/**
 * Names the backend of an API exit call from its marker: the identifying properties and display
 * name the application gave, under the marker's exit type.
 */
public class CustomExternalCallHostResolver extends AFastBackendResolver
{
    private final ApiTransactionDelegate apiTransactionDelegate;
    private final CustomExternalCallDelegate externalCallDelegate;

    public CustomExternalCallHostResolver(ApiTransactionDelegate apiTransactionDelegate, CustomExternalCallDelegate externalCallDelegate)
    {
        this.apiTransactionDelegate = apiTransactionDelegate;
        this.externalCallDelegate = externalCallDelegate;
    }

    /**
     * The API transaction's marker wins. The external call delegate is asked only when that yields
     * none. Either delegate may be null.
     */
    private CustomExternalCallMarker currentMarker()
    {
        CustomExternalCallMarker marker = apiTransactionDelegate == null ? null : apiTransactionDelegate.getCurrentExternalCallMarker();
        if (marker == null && externalCallDelegate != null)
        {
            marker = externalCallDelegate.getCurrentExternalCallMarker();
        }
        return marker;
    }

    private static CustomExternalCallMarker markerOf(Object invokedObject)
    {
        return invokedObject instanceof CustomExternalCallMarker ? (CustomExternalCallMarker) invokedObject : null;
    }

    /**
     * The exit type comes from the current marker, while properties, display name, cache key and
     * runtime values below come from the invoked object. Without a current marker the type is
     * CUSTOM.
     */
    @Override
    protected TransactionExitPointType getExitPointType()
    {
        CustomExternalCallMarker marker = currentMarker();
        return marker == null ? TransactionExitPointType.CUSTOM : marker.getExitPointType();
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                                                CurrentExitCall exitCall)
    {
        // An invoked object that is not a marker has no identifying properties, so the result is
        // null.
        CustomExternalCallMarker marker = markerOf(invokedObject);
        return marker == null ? null : marker.getIdentifyingProperties();
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData)
    {
        CustomExternalCallMarker marker = markerOf(invokedObject);
        // A marker without a display name, like a non-marker object, gets the base class's default
        // name.
        if (marker != null && marker.getInvokedServiceDisplayName() != null)
        {
            return marker.getInvokedServiceDisplayName();
        }
        return super.generateDisplayName(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCall,
                identifyingProperties, metaData);
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject)
    {
        // The display name serves as the cache key, so markers with equal display names share one
        // entry.
        CustomExternalCallMarker marker = markerOf(invokedObject);
        return marker == null ? null : marker.getInvokedServiceDisplayName();
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject)
    {
        CustomExternalCallMarker marker = markerOf(invokedObject);
        // Looks up the option's name among the marker's identifying properties. The result is null
        // when there is no marker or no option.
        return marker == null || bio == null ? null : marker.getIdentifyingProperties().get(bio.getName());
    }
}
