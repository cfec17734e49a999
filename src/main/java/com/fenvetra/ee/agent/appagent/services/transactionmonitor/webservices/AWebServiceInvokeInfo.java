package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Base of the invoke infos that read an outgoing web service call from the intercepted method:
 * it keeps the invoked object, class, method and arguments for the subclass to read from.
 */
public abstract class AWebServiceInvokeInfo implements IWebServiceInvokeInfo {

    protected final Object invokedObject;
    protected final String className;
    protected final String methodName;
    protected final Object[] paramValues;

    public AWebServiceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        this.invokedObject = invokedObject;
        this.className = className;
        this.methodName = methodName;
        // The array is kept as passed, not copied, so subclasses read the caller's own argument
        // array.
        this.paramValues = paramValues;
    }

    public Object getInvokedObject() {
        return invokedObject;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public String toString() {
        // All four parts come through the subclass getters at each call, not from stored fields.
        return getClass().getSimpleName() + "[service=" + getWebServiceName() + ", url=" + getServiceURL()
                + ", operation=" + getOperationName() + ", action=" + getActionName() + "]";
    }
}
