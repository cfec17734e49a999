package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The payload of a WebLogic EJB entry point: the invoked bean method's environment. A type of its
 * own so the EJB matcher can tell WebLogic invocations from plain POJO ones.
 */
public class WLEJBMatchPointPayload extends BasicMatchPointPayload
{
    @Override
    public WLEJBMatchPointPayload init(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        super.init(invokedObject, className, methodName, paramValues);
        return this;
    }
}
