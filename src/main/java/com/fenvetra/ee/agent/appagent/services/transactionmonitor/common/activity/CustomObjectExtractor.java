/*
 * Derives a value from an intercepted method call, chosen by an integer operation type and an
 * operation string, for use by custom activity rules such as naming. The constructor parses the
 * operation once into an argument index and a getter chain. extractValue switches on the type at
 * every call and can return nothing, an argument or a property of it, the receiver or a property
 * of it, a class name, the thread id or name, the method name, or a class-plus-method string.
 * Equality and hashing use only the type and the operation string, so extractors built from the
 * same pair are interchangeable as map keys.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

public class CustomObjectExtractor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomObjectExtractor");

    protected final int operationType;
    protected final String operation;

    /**
     * True when the operation string is null or empty; in that case the argument type returns null
     * and the receiver type returns the receiver unchanged.
     */
    private final boolean noOperation;
    /**
     * The argument index used by type 1, or -1 when no index could be parsed.
     */
    private final int paramIndex;
    private final String getter;
    /**
     * Precomputed from the same two fields that equals compares, so equal extractors always share
     * a hash.
     */
    private final int hash;

    public CustomObjectExtractor(int type,
                                 String op)
    {
        operationType = type;
        operation = op;

        noOperation = StringOperations.isEmpty(operation);

        int param = -1;
        String getterString = null;

        if(!noOperation)
        {
            // parameter operations have the form "<index>" or "<index>.<getter chain>"
            if(operationType == 1)
            {
                // A bare number parses directly: "2" gives index 2 and no getter.
                param = StringOperations.safeParseInteger(operation, -1);
                if(param == -1)
                {
                    // Otherwise the string is split at its first dot only, so "2.getName" gives
                    // index 2 and getter "getName". If the first part is not a number, the index
                    // stays -1.
                    String[] splits = StringRegexOperations.split(operation, "\\.", 2);
                    if(splits.length >= 2)
                    {
                        param = StringOperations.safeParseInteger(splits[0], -1);
                        getterString = splits[1];
                    }
                }
            }
            else
            {
                // For every other type the whole operation string is kept as the getter chain;
                // only type 2 uses it, on the receiver.
                getterString = operation;
            }
        }

        paramIndex = param;
        getter = getterString;

        // For example, type 2 with a null operation gives 2 * 37 + 0 = 74.
        hash = operationType * 37 + (operation == null ? 0 : operation.hashCode());
    }

    /**
     * Each case returns directly, and any Exception is logged and turned into null. definitionName
     * is the fallback when the chosen argument is missing or null, or when a getter fails.
     */
    public Object extractValue(Object invokedObject, String className, String methodName, Object[] paramValues, String definitionName)
    {
        if(logger.isDebugEnabled())
            logger.debug("extracting application object for Operation Type[" + operationType + "] Operation [" + operation + "]");

        try
        {
            switch(operationType)
            {
                case 0:
                {
                    return null;
                }
                case 1:
                {
                    if(noOperation)
                    {
                        return null;
                    }
                    else
                    {
                        // The literal "0.getClass().getSimpleName()" is served first, without
                        // reflective getter calls; a null from it falls through to the general
                        // index path.
                        Object result = fastTrackGetterChainEvaluation(paramValues);
                        if(result != null)
                        {
                            return result;
                        }
                        else if(paramIndex != -1)
                        {
                            if(logger.isDebugEnabled())
                            {
                                logger.debug("extracting object - ENV : " +
                                             MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, null)
                                             + ", index [" + paramIndex + "], getter [" + getter + "], baseName [" + definitionName + "]");
                            }
                            // An index past the end of the argument list returns definitionName
                            // rather than throwing; for example, index 3 on a two-argument method
                            // yields definitionName.
                            if(paramValues.length > paramIndex)
                            {
                                return evaluate(paramValues[paramIndex], definitionName);
                            }
                            else
                            {
                                logger.debug("invalid index specified [" + paramIndex + "] , method only has [" + paramValues.length
                                             + "]");
                                return definitionName;
                            }
                        }
                        // No index could be parsed, so there is no argument to read.
                        return null;
                    }
                }
                case 2:
                {
                    if(noOperation)
                    {
                        // With no getter chain, the receiver itself is the value.
                        return invokedObject;
                    }
                    else
                    {
                        if(logger.isDebugEnabled())
                        {
                            logger.debug("extracting object - ENV : " +
                                         MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, null) +
                                         ", index [" + paramIndex + "], getter [" + getter + "], baseName [" + definitionName + "]");
                        }
                        return evaluate(invokedObject, definitionName);
                    }
                }
                case 3:
                {
                    // Type 3 yields the full class name and type 4 the simple name, each passed
                    // through fixLambdaClassName.
                    return fixLambdaClassName(ReflectionUtilityCommon.getClassFullName(invokedObject, className));
                }
                case 4:
                {
                     return fixLambdaClassName(getSimpleClassName(invokedObject, className));
                }
                case 5:
                {
                    // Types 5 and 6 read the current thread, so their result depends on which
                    // thread runs the call (see isThreadBased).
                    return String.valueOf(ThreadUtil.getThreadId(Thread.currentThread()));
                }
                case 6:
                {
                    return ThreadUtil.getName(Thread.currentThread());
                }
                case 7:
                {
                    return methodName;
                }
                case 8:
                {
                    // For example, receiver class a.b.Order and method save give "Order.save";
                    // type 9 uses the declared className instead and gives "a.b.Order.save".
                    return fixLambdaClassName(getSimpleClassName(invokedObject, className)) + "." + methodName;
                }
                case 9:
                {
                    return fixLambdaClassName(className) + "." + methodName;
                }
                default:
                {
                    return null;
                }
            }
        }
        catch(Exception e)
        {
            logger.warn("Error extracting object", e);
        }
        return null;
    }

    /**
     * Returns null for any other operation string. It also returns null when the first argument is
     * missing or null, because the resulting exception is caught and logged.
     */
    private Object fastTrackGetterChainEvaluation(Object[] paramValues)
    {
        Object result = null;
        try
        {
            if("0.getClass().getSimpleName()".equals(operation))
            {
                result = ReflectionUtility.getClassSimpleName(paramValues[0].getClass());
            }
        }
        catch(Exception e)
        {
            logger.warn("Failing to evaluate " + operation, e);
        }
        return result;
    }

    private Object evaluate(final Object baseObject, final String baseName)
    {
        try
        {
            // A null base yields the fallback name instead of a reflective call on null.
            if(baseObject == null)
            {
                return baseName;
            }

            if(StringOperations.isEmpty(getter))
            {
                return baseObject;
            }

            // Walks the getter chain reflectively from the base object; if that throws, the
            // warning below is logged and baseName is returned.
            return ReflectionUtility.invokeSimpleGetterRecursiveWithString(baseObject, getter);
        }
        catch(Exception e)
        {
            logger.warn("Error getting name from method", e);
        }

        return baseName;
    }

    private String getSimpleClassName(Object invokedObject, String className)
    {
        if(invokedObject != null)
        {
            return ReflectionUtility.getClassSimpleName(invokedObject.getClass());
        }

        // Without a receiver, the text after the last dot is used: "a.b.C" gives "C", and a name
        // with no dot is returned whole because lastIndexOf gives -1.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * Cuts the per-class suffix off lambda class names, so both forms map to one string.
     * "a.Foo$$Lambda$12/0x10" keeps everything up to its last '$' and becomes "a.Foo$$Lambda$".
     * "a.Foo$$Lambda/0x10" is cut at its marker, with "$$Lambda$" appended. Null, names without
     * '$', and names with neither marker are returned unchanged.
     */
    public static String fixLambdaClassName(String className)
    {
        String result = className;
        if(className != null)
        {
            int lastDollar = className.lastIndexOf('$');
            if(lastDollar >= 0)
            {
                if(className.contains("$$Lambda$"))
                {
                    result = className.substring(0, lastDollar + 1);
                }
                else
                {
                    int lambda = className.indexOf("$$Lambda/");
                    if(lambda >= 0)
                    {
                        result = className.substring(0, lambda) + "$$Lambda$";
                    }
                }
            }
        }
        return result;
    }

    /**
     * True only for the thread id and thread name types, whose values come from the calling thread
     * rather than from the call's receiver, arguments or names.
     */
    public boolean isThreadBased()
    {
        return operationType == 5
               || operationType == 6;
    }

    @Override
    public int hashCode()
    {
        return hash;
    }

    @Override
    public boolean equals(Object o)
    {
        if(o == null)
            return false;
        // Requires the exact same class, so a subclass instance never equals a base instance even
        // when type and operation match.
        if(o.getClass() != this.getClass())
            return false;
        CustomObjectExtractor other = (CustomObjectExtractor) o;
        return operationType == other.operationType && StringOperations.eqOrNull(operation, other.operation);
    }
}
