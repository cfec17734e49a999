package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the backend resolvers: the subclass gives the identifying properties of the called
 * backend (and optionally its display name and optional properties); this class turns them into
 * an ExitCallInfo, looks the backend up in the exit call registry and sets on the exit call what is
 * known: the registered backend (backend call id), its component once resolved, or else queues the
 * backend for registration.
 */
public abstract class AFastBackendResolver implements IFastBackendResolver
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AFastBackendResolver");

    protected static final String DEFAULT_DELIMITER = ":";

    protected AFastBackendResolver()
    {
    }

    protected abstract TransactionExitPointType getExitPointType();

    protected abstract Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                         Object[] paramValues, Throwable thrownException,
                                                                         Object returnValue, CurrentExitCall exitCall) throws Exception;

    /**
     * The key the backend was cached under before identifying properties existed, or null.
     */
    public abstract String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject);

    /**
     * The runtime value of one identity option for this call.
     */
    public abstract String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                           Object invokedObject);

    public String getRuntimeValueForIdentifyingProperty(BackendIdentityHelper.AgentBackendIdentityOption bio,
                                                        CurrentExitCall exitCall, Object invokedObject)
    {
        return getRuntimeValue(bio, exitCall, invokedObject);
    }

    /**
     * The raw values the identity options are taken from, when a resolver reads them all at once.
     */
    public String[] getInputArray()
    {
        // An empty array by default, so constructIdentifyingPropertiesMap writes no input values.
        return new String[0];
    }

    protected Map<String, String> generateOptionalProperties(Object invokedObject, String className, String methodName,
                                                             Object[] paramValues, Throwable thrownException, Object returnValue,
                                                             CurrentExitCall exitCall) throws Exception
    {
        return Collections.emptyMap();
    }

    /**
     * The identifying property values joined with the delimiter.
     */
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData)
    {
        StringBuilder sb = new StringBuilder();
        // Null and empty values are skipped, and the delimiter goes only between kept values. With
        // values "db1", "", "5432", the name is "db1:5432". The order is the map's iteration
        // order.
        for (String value : identifyingProperties.values())
        {
            if (value == null || value.isEmpty())
            {
                continue;
            }
            if (sb.length() > 0)
            {
                sb.append(getUserFriendlyBackendNameDelimiter());
            }
            sb.append(value);
        }
        return sb.toString();
    }

    protected String getUserFriendlyBackendNameDelimiter()
    {
        return DEFAULT_DELIMITER;
    }

    @Override
    public boolean isInitialized()
    {
        return true;
    }

    /**
     * Builds the identifying properties from the enabled naming options of the matched discovery
     * rule; null when there is no rule. inputArray, when long enough, receives the values in option
     * order.
     */
    protected Map<String, String> constructIdentifyingPropertiesMap(String[] inputArray, AgentBackendDiscoveryConfig matchedConfig,
                                                                    CurrentExitCall exitCall, Object invokedObject)
    {
        if (matchedConfig == null)
        {
            return null;
        }
        Map<String, String> properties = new LinkedHashMap<String, String>();
        BackendIdentityHelper.AgentBackendIdentityOption[] options = matchedConfig.getNamingOptions();
        // i counts every option, disabled ones included, so inputArray[i] always belongs to option
        // i. Slots for disabled options, or past the end of the array, are left as they were.
        for (int i = 0; i < options.length; i++)
        {
            BackendIdentityHelper.AgentBackendIdentityOption option = options[i];
            if (option == null || !option.isEnabled())
            {
                continue;
            }
            String value = getRuntimeValueForIdentifyingProperty(option, exitCall, invokedObject);
            if (inputArray != null && i < inputArray.length)
            {
                inputArray[i] = value;
            }
            // A null value is left out of the map but still written to inputArray.
            if (value != null)
            {
                // The key is the discovery rule's property name for the option.
                properties.put(matchedConfig.getPropertyName(option), value);
            }
        }
        return properties;
    }

    @Override
    public void identifyBackendHost(Object invokedObject, String className, String methodName, Object[] paramValues,
                                    Throwable thrownException, Object returnValue, IRequestDataStore exitCallTracker,
                                    CurrentExitCall exitCall)
    {
        try
        {
            // The old-style cache key is computed up front and becomes the display name when none
            // can be generated.
            findBackendInfo(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCall,
                    getOldFashionedCacheKey(exitCall, invokedObject));
        }
        catch (Exception e)
        {
            // Only Exceptions are caught here. Errors reach the caller.
            logger.warn("Error identifying backend of " + exitCall, e);
        }
    }

    /**
     * Names the backend and records it on the exit call. Returns the exit call info, or null when
     * the call has no identifying properties (its backend is then unknown).
     */
    protected ExitCallInfo findBackendInfo(Object invokedObject, String className, String methodName, Object[] paramValues,
                                           Throwable thrownException, Object returnValue, CurrentExitCall exitCall, String name)
            throws Exception
    {
        Map<String, String> identifyingProperties = generateIdentifyingProperties(invokedObject, className, methodName,
                paramValues, thrownException, returnValue, exitCall);
        // With no identifying properties, no ExitCallInfo is set on the exit call and nothing is
        // registered or reported.
        if (identifyingProperties == null || identifyingProperties.isEmpty())
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("No identifying properties for exit call " + exitCall);
            }
            return null;
        }
        Map<String, String> optionalProperties = generateOptionalProperties(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, exitCall);
        String displayName = generateDisplayName(invokedObject, className, methodName, paramValues, thrownException,
                returnValue, exitCall, identifyingProperties, optionalProperties);

        ExitCallInfo info = new ExitCallInfo(getExitPointType(), exitCall.getExitSubtype(), identifyingProperties, optionalProperties);
        // Falls back to the old-style cache key when the generated name is null or empty. That key
        // may itself be null.
        info.setDisplayName(displayName != null && !displayName.isEmpty() ? displayName : name);
        // Set on the exit call before the registry lookup, so the exit call keeps its info even
        // without a registry.
        exitCall.setExitCallInfo(info);

        ExitCallRegistry registry = getExitCallRegistry();
        if (registry == null)
        {
            // Without a registry, the info is returned with no backend id or component on the exit
            // call.
            return info;
        }
        AExitComponent component = registry.getBackendCallID(info);
        if (component != null)
        {
            applyComponent(exitCall, component);
        }
        else
        {
            // An unregistered backend is reported for discovery, and this exit call gets no
            // backend id for now.
            registry.checkOverflowAndReportDiscoveredBackend(info, info.getDisplayName());
        }
        return info;
    }

    /**
     * Records a registered backend on the exit call: the backend id, and the component it reports
     * to (its tier once resolved, else the backend's unresolved component id).
     */
    public static void applyComponent(CurrentExitCall exitCall, AExitComponent component)
    {
        // Sets the component together with its backend id and component id, so all three describe
        // the same registered backend.
        exitCall.setExitComponent(component);
        exitCall.setBackendCallID(component.getBackendIdString());
        exitCall.setComponentID(component.getComponentIdString());
    }

    /**
     * The registry of the running transaction monitor.
     */
    protected ExitCallRegistry getExitCallRegistry()
    {
        TransactionMonitor monitor = TransactionMonitoringService.getTransactionMonitor();
        // Null when no monitor is running or it has no transaction registry yet.
        if (monitor == null || monitor.getTransactionRegistry() == null)
        {
            return null;
        }
        return monitor.getTransactionRegistry().getExitCallRegistry();
    }
}
