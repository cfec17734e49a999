package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Base of the interceptors that work on a MethodExecutionEnvironment: the engine's begin and end
 * calls are turned into one environment per call, created at begin and handed back as the state at
 * end (with the thrown exception and return value set), so the subclass sees begin and end of the
 * same call through the same object. Whatever the subclass throws is caught and logged: an
 * interceptor never breaks the instrumented method.
 */
public abstract class ATrackedMethodInterceptor extends AMethodInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ATrackedMethodInterceptor");

    /**
     * The transaction context the last begin or end ran in; subclasses refresh it on each call.
     */
    protected volatile ICurrentTransactionContext context;

    public abstract void onMethodBeginTracked(MethodExecutionEnvironment env);

    public abstract void onMethodEndTracked(MethodExecutionEnvironment env);

    @Override
    public final Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                                      int transformationId)
    {
        // The environment is created outside the try block, so it is returned even when the
        // subclass fails at begin, and end then still receives it.
        MethodExecutionEnvironment env = new MethodExecutionEnvironment(invokedObject, className, methodName, paramValues,
                transformationId);
        try
        {
            onMethodBeginTracked(env);
        }
        catch (Throwable t)
        {
            report("onMethodBegin", env, t);
        }
        return env;
    }

    @Override
    public final void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                  Throwable thrownException, Object returnValue, int transformationId)
    {
        MethodExecutionEnvironment env;
        if (state instanceof MethodExecutionEnvironment)
        {
            env = (MethodExecutionEnvironment) state;
        }
        else
        {
            // begin did not run for this call (for example the rule was applied while it executed)
            env = new MethodExecutionEnvironment(invokedObject, className, methodName, paramValues, transformationId);
        }
        // The outcome is set before the subclass sees the environment at end.
        env.setMethodEnd(thrownException, returnValue);
        try
        {
            onMethodEndTracked(env);
        }
        catch (Throwable t)
        {
            report("onMethodEnd", env, t);
        }
    }

    private void report(String phase, MethodExecutionEnvironment env, Throwable t)
    {
        // Only Exceptions count toward the error-level quota. Errors and other Throwables are
        // logged at debug level only.
        if (t instanceof Exception && InterceptorExceptionLogging.LogAtErrorLevel((Exception) t))
        {
            logger.error("Error in " + getName() + "." + phase + " for " + env, t);
        }
        else if (logger.isDebugEnabled())
        {
            logger.debug("Error in " + getName() + "." + phase + " for " + env, t);
        }
    }
}
