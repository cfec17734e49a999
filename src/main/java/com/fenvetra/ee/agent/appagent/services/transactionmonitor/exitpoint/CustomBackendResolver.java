/*
 * Resolves the backend of custom exit calls by turning the values gathered from each invocation
 * into backend identity data, through hooks that the base resolver calls. Identifying properties
 * come from the exit point definition's identifier configs, falling back to the definition name.
 * The display name is built from those properties and a configurable prefix flag.
 * identifyBackendHost builds a plain lookup name, stores it on the exit call, then passes it to
 * the base lookup. Every exit call given to the hooks must be a CustomCurrentExitCall, or the
 * casts throw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.transactionmonitor.GenerateCustomBackendResolverCacheableName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomBackendResolver extends AFastBackendResolver
{

    /**
     * The logger name is a fixed string, so the category does not follow the class's package.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CustomBackendResolver");

    //Identifying properties stuff
    public static final String NAME = "NAME";

    public static final String TYPE = "TYPE";

    //props constants
    private final static String EMPTY_PROPERTIES = "<null>";

    /**
     * Gathered identifier values longer than this are cropped before being stored as properties.
     */
    private static final int BACKEND_IDENTIFYING_PROPERTY_MAX_LENGTH = 100;

    //Lazy loaded singleton
    private static class CustomBackendResolverInstance
    {
        /**
         * The actual instance of the resolver
         */
        public static final CustomBackendResolver _instance = new CustomBackendResolver();
    }

    /**
     * Reading this field forces the configuration singleton to be created when the resolver is
     * built.
     */
    private final CustomBackendResolverConfiguration configuration =
            CustomBackendResolverConfiguration.getInstance();

    private CustomBackendResolver()
    {
        // private ctor for singleton
    }

    public static CustomBackendResolver getInstance()
    {
        return CustomBackendResolverInstance._instance;
    }

    /**
     * This resolver has no runtime value to offer, so it returns null. The same trace message is
     * shared with getInputArray and getOldFashionedCacheKey.
     */
    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(" Get runtime value is not supported for this backend resolver.");
        }
        return null;
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected Map<String, String> generateOptionalProperties(Object invokedObject, String className, String methodName,
                                                             Object[] paramValues, Throwable thrownException, Object returnValue,
                                                             CurrentExitCall exitCall) throws Exception
    {

        Map<String, String> metaProperties = new HashMap<String, String>();
        // Copies the definition's exit point type into meta properties so it travels with the
        // backend without taking part in its identity.
        metaProperties.put("exit-point-type", ((CustomCurrentExitCall)exitCall).getExitPointType());
        return metaProperties;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall) throws Exception
    {
        CustomCurrentExitCall customExitCall = (CustomCurrentExitCall) exitCall;

        // Make a map of strings of the identifying properties
        Map<String, String> identifyingProperties = new LinkedHashMap<String, String>();

        if (customExitCall.getExitPointDefinition().getExitPointIdentifiers() != null)
        {
            for (MethodInvocationDataGathererConfig dataGathererConfig : customExitCall.getExitPointDefinition().getExitPointIdentifiers())
            {
                String rawData = null;
                Exception ex = null;
                // A failing gatherer is caught per identifier, so one bad getter chain does not
                // drop the others. Unlike generateLookupName, failures here are not rethrown.
                try
                {
                    rawData = InstrumentationPointUtil.getDataForMethod(invokedObject, className, methodName, paramValues, returnValue, dataGathererConfig);
                }
                catch (Exception e)
                {
                    ex = e;
                }
                // A null value and a thrown exception are handled the same way. The placeholder
                // keeps the identifier present, so the property set keeps its shape instead of
                // shrinking.
                if (rawData == null)
                {

                    if (logger.isDebugEnabled())
                    {
                        StringBuilder msgBldr = new StringBuilder();
                        msgBldr.append("Data gatherer returned null or threw an exception, backend identification is likely incorrect.  ");
                        msgBldr.append("This is usually caused by a custom backend configuration with a split rule, and a getter chain specification that returns a null value.  ");
                        msgBldr.append("Method invocation config: ");
                        msgBldr.append(dataGathererConfig);
                        logger.debug(msgBldr.toString(), ex);
                    }
                    rawData = EMPTY_PROPERTIES;
                }
                // Values are cropped to at most 100 characters. For example, a 150-character URL
                // keeps only its first 100.
                String data = StringOperations.cropString(rawData, BACKEND_IDENTIFYING_PROPERTY_MAX_LENGTH);
                if (data != null)
                {
                    identifyingProperties.put(dataGathererConfig.getName(), data);
                }

            }
        }

        // add the exit point name as identifier if requested by the user or if no other identifiers were found
        if ((customExitCall.getExitPointDefinition().isUseCustomExitNameAsIdentifier() || identifyingProperties.isEmpty())&&
            customExitCall.getExitPointDefinition().getName()!=null)
        {
            identifyingProperties.put(
                    NAME,
                    StringOperations.fixNameForMetric(customExitCall.getExitPointDefinition().getName(), '_')
            );
            // Records on the exit call that the definition name was used, for code that reads the
            // call later.
            customExitCall.setUsingDefinitionNameForIdentifyingProperties(true);

        }

        return identifyingProperties;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName,
                                         Object[] paramValues, Throwable thrownException, Object returnValue,
                                         CurrentExitCall exitCall, Map<String, String> identifyingProperties, Map<String, String> metaData)
    {
        // Identity is fixed by the ordered identifying properties, the custom exit call and the
        // prefix flag, which is read on every call.
        return GenerateCustomBackendResolverCacheableName.generateCacheableName(identifyingProperties, (CustomCurrentExitCall)exitCall, configuration.isPrependingCustomDefPrefix());

    }

    @Override
    public String[] getInputArray()
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(" Get runtime value is not supported for this backend resolver.");
        }
        return null;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(" Get runtime value is not supported for this backend resolver.");
        }
        return null;
    }

    @Override
    public void identifyBackendHost(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore exitCallTracker, CurrentExitCall exitCall)
    {
    	// Any exception from naming or lookup is logged as a warning and swallowed, so the
    	// instrumented call is not disturbed. The backend then stays unresolved for this exit.
    	try
        {
    		String name = this.generateLookupName(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCall);
    		((CustomCurrentExitCall) exitCall).setBackendName(name);
            super.findBackendInfo(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCall, name);
        }
        catch (Exception e)
        {
            logger.warn("Error identifying backend host" , e);
        }
    }

    /**
     * Builds a plain name rather than a property map. Gatherer exceptions propagate to
     * identifyBackendHost, and null or empty values are skipped rather than replaced by a
     * placeholder.
     */
    protected String generateLookupName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                        Throwable thrownException, Object returnValue, CurrentExitCall exitCall) throws Exception
    {
        CustomCurrentExitCall customExitCall = (CustomCurrentExitCall) exitCall;

        MethodInvocationDataGathererConfig[] dataGathererConfigs = customExitCall.getExitPointDefinition().getExitPointIdentifiers();
        if (dataGathererConfigs != null && dataGathererConfigs.length > 0)
        {
            // With exactly one identifier, a non-empty value is the name itself. An empty value
            // falls through to the definition name.
            if (dataGathererConfigs.length == 1)
            {
                String data = InstrumentationPointUtil.getDataForMethod(invokedObject, className, methodName, paramValues, returnValue, dataGathererConfigs[0]);
                if (StringOperations.isNotEmpty(data))
                {
                    return data;
                }
            }
            else
            {
                // Non-empty values are joined with no separator. For example, values "db", "" and
                // "42" give "db42".
                StringBuilder sb = new StringBuilder();
                for (MethodInvocationDataGathererConfig dataGathererConfig : dataGathererConfigs)
                {
                    String data = InstrumentationPointUtil.getDataForMethod(invokedObject, className, methodName, paramValues, returnValue, dataGathererConfig);
                    if (StringOperations.isNotEmpty(data))
                    {
                        sb.append(data);
                    }
                }
                if (sb.length() > 0)
                {
                    return sb.toString();
                }
            }
        }
        // Reached with no identifiers, or when every gathered value was empty. It may return null
        // if the definition has no name.
        return customExitCall.getExitPointDefinition().getName();
    }

}
