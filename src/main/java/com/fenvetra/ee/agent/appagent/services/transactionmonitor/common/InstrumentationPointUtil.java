package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * Reads values out of an intercepted method invocation as a data gatherer configuration says:
 * the invoked object, a parameter (by position) or the return value, followed through the
 * configured getter chain.
 */
public final class InstrumentationPointUtil
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.InstrumentationPointUtil");

    /**
     * Gatherer type values compared with the configuration. entity() reads a parameter by position
     * for any type other than return value or invoked object, including unknown types.
     */
    public static final String POSITION_GATHERER_TYPE = "POSITION_GATHERER_TYPE";
    public static final String RETURN_VALUE_GATHERER_TYPE = "RETURN_VALUE_GATHERER_TYPE";
    public static final String INVOKED_OBJECT_GATHERER_TYPE = "INVOKED_OBJECT_GATHERER_TYPE";
    /**
     * Only this transformer type applies the getter chain. Any other type, or an empty chain,
     * yields the gathered object unchanged.
     */
    public static final String GETTER_METHODS_TRANSFORMER_TYPE = "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE";

    private InstrumentationPointUtil()
    {
    }

    /**
     * The object the gatherer points at (before any string conversion), or null when it cannot be
     * reached (no such parameter, a getter failed, a null on the way).
     */
    public static Object extractObjectForMethod(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                Object returnValue, MethodInvocationDataGathererConfig config)
    {
        if (config == null)
        {
            return null;
        }
        Object entity = entity(invokedObject, paramValues, returnValue, config);
        if (entity == null)
        {
            return null;
        }
        ObjectDataTransformer transformer = config.getObjectDataTransformer();
        // With no getter chain the object is returned as it is. A to-string transformer therefore
        // takes effect only when getDataForMethod converts the object to text.
        if (transformer == null || !GETTER_METHODS_TRANSFORMER_TYPE.equals(transformer.getTransformerType())
                || transformer.getObjectStateGetterMethods() == null || transformer.getObjectStateGetterMethods().length == 0)
        {
            return entity;
        }
        try
        {
            // A failing getter anywhere in the chain gives null, not an exception. Matching then
            // treats it as a missing value.
            return ReflectionUtility.invokeSimpleGetterRecursive(entity, transformer.getObjectStateGetterMethods());
        }
        catch (Exception e)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Could not read " + config + " of " + className + "." + methodName, e);
            }
            return null;
        }
    }

    /**
     * The gathered value as text, or null.
     */
    public static String getDataForMethod(Object invokedObject, String className, String methodName, Object[] paramValues,
                                          Object returnValue, MethodInvocationDataGathererConfig config)
    {
        Object value = extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue, config);
        // The null check comes first, so a missing value stays null instead of becoming the text
        // "null".
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Whether the invocation meets every match condition of the method definition; a definition
     * without conditions matches.
     */
    public static boolean matchMethod(POJOMethodDefinition definition, Object invokedObject, String className, String methodName,
                                      Object[] paramValues, Throwable thrownException, Object returnValue)
    {
        if (definition == null)
        {
            return false;
        }
        // A null name on either side skips the name check.
        if (definition.getMethodName() != null && methodName != null && !definition.getMethodName().equals(methodName))
        {
            return false;
        }
        MethodInvocationDataMatchCondition[] conditions = definition.getMatchConditions();
        if (conditions == null)
        {
            return true;
        }
        for (MethodInvocationDataMatchCondition condition : conditions)
        {
            // A condition without a match expression is skipped rather than failing the method.
            if (condition == null || condition.getMatch() == null)
            {
                continue;
            }
            String data = getDataForMethod(invokedObject, className, methodName, paramValues, returnValue, condition.getMethodDataGathererConfig());
            // A missing value fails the condition. Every condition that has a match must therefore
            // yield data.
            if (data == null || !condition.getMatch().matchString(data))
            {
                return false;
            }
        }
        return true;
    }

    private static Object entity(Object invokedObject, Object[] paramValues, Object returnValue, MethodInvocationDataGathererConfig config)
    {
        String type = config.getGathererType();
        if (RETURN_VALUE_GATHERER_TYPE.equals(type))
        {
            return returnValue;
        }
        if (INVOKED_OBJECT_GATHERER_TYPE.equals(type))
        {
            return invokedObject;
        }
        int position = config.getPosition();
        // A negative position, a position past the end, or no parameters all give null instead of
        // an index error.
        if (paramValues == null || position < 0 || position >= paramValues.length)
        {
            return null;
        }
        return paramValues[position];
    }
}
