package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

/**
 * Base of the in-process producer interceptors: where a payload (message, task...) is handed to
 * another thread, the current transaction's continuation info is tracked against the payload so a
 * consumer can continue the transaction. Correlation is set up at method begin, or at method end
 * for rules configured that way (the return value is then the payload).
 */
public abstract class AInProcessProducerInterceptor extends AFastTrackedMethodInterceptor
{
    private static final IADLogger baseLogger = ADLoggerFactory.getLogger("com.fenvetra.tm.AInProcessProducerInterceptor");

    protected abstract CustomActivityContext getCustomActivityContext(int transformationId);

    protected abstract Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className,
                                             String methodName, Object[] paramValues, Object returnValue, int transformationId);

    /**
     * Sets up correlation for the intercepted call; true when the call was handled.
     */
    protected abstract boolean setUpInProcessCorrelationInfo(CustomActivityContext activityContext, Object invokedObject,
                                                             String className, String methodName, Object[] paramValues,
                                                             Throwable throwable, Object returnValue, boolean onMethodEnd,
                                                             int transformationId) throws ReflectionException;

    /** Whether correlation may (also) be set up when the method ends. */
    protected abstract boolean setupCorrelationOnMethodEnd(int transformationId);

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // At method begin there is neither an exception nor a return value, so both are passed as
        // null. No state is needed at method end, hence the null return.
        setUp(invokedObject, className, methodName, paramValues, null, null, false, transformationId);
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId)
    {
        // End-of-method setup runs only for calls that returned normally and whose rule asks for
        // it. The exception passed on is therefore always null.
        if (thrownException == null && setupCorrelationOnMethodEnd(transformationId))
        {
            setUp(invokedObject, className, methodName, paramValues, thrownException, returnValue, true, transformationId);
        }
    }

    /**
     * Errors here must not reach the application call, so reflection and runtime failures are
     * logged and swallowed. Only Error subclasses propagate.
     */
    private void setUp(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException,
                       Object returnValue, boolean onMethodEnd, int transformationId)
    {
        try
        {
            CustomActivityContext activityContext = getCustomActivityContext(transformationId);
            // No activity context for this transformation id means there is no rule to apply, so
            // the call is passed through untouched.
            if (activityContext == null)
            {
                return;
            }
            // The handled flag returned here is not used.
            setUpInProcessCorrelationInfo(activityContext, invokedObject, className, methodName, paramValues, thrownException,
                    returnValue, onMethodEnd, transformationId);
        }
        catch (ReflectionException e)
        {
            // Reflection failures are expected for payloads the rule does not fit, so they are
            // logged only at debug level. Other runtime failures are logged as warnings.
            if (baseLogger.isDebugEnabled())
            {
                baseLogger.debug("Could not set up in-process correlation at " + className + "." + methodName, e);
            }
        }
        catch (RuntimeException e)
        {
            baseLogger.warn("Error setting up in-process correlation at " + className + "." + methodName, e);
        }
    }

    /**
     * A short description of an object for logs: class and identity hash, no toString (which may
     * be expensive or have side effects in application classes).
     */
    protected static String descriptionOf(Object o)
    {
        if (o == null)
        {
            return "null";
        }
        return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }
}
