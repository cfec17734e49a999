package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * The payload of a POJO style entry point: the invoked method's environment (object, class,
 * method, arguments).
 */
public class BasicMatchPointPayload extends AMatchPointPayload
{
    private MethodExecutionEnvironment methodEnv;

    /**
     * Builds a new environment on each call and returns this, so a reset payload can be filled
     * again in one expression.
     */
    public BasicMatchPointPayload init(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        this.methodEnv = new MethodExecutionEnvironment(invokedObject, className, methodName, paramValues);
        return this;
    }

    public MethodExecutionEnvironment getMethodEnv()
    {
        return methodEnv;
    }

    @Override
    public void reset()
    {
        // Drops the reference to the invoked object and the arguments, so a reused payload does
        // not keep them reachable.
        methodEnv = null;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + methodEnv + "]";
    }
}
