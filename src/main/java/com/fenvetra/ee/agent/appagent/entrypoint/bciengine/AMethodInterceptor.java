package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * The base of every interceptor that instrumented code calls. The engine rewrites a matched method
 * so that it calls {@link #onMethodBegin} at entry and {@link #onMethodEnd} at exit, through
 * {@link BaseMethodInterceptorDelegatorBoot}. What onMethodBegin returns is handed back to
 * onMethodEnd of the same call as its state.
 */
public abstract class AMethodInterceptor {

    /**
     * Called at method entry.
     *
     * @param invokedObject    the instance the method runs on, null for static methods
     * @param paramValues      the arguments, or null when {@link #shouldPassParamsToOnMethodBegin}
     *                         is false
     * @param transformationId the id of the rewritten method, see the engine's TransformationInfo
     * @return a state object that is handed to onMethodEnd
     */
    public abstract Object onMethodBegin(Object invokedObject, String className, String methodName,
                                         Object[] paramValues, int transformationId);

    /**
     * Called at method exit, normal or by an exception; only when {@link #shouldCallOnMethodEnd}.
     *
     * @param thrownException the exception that ends the method, null on a normal return
     * @param returnValue     the returned value (boxed), null for void methods, on an exception or
     *                        when {@link #shouldPassReturnValueToOnMethodEnd} is false
     */
    public abstract void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
                                     Object[] paramValues, Throwable thrownException, Object returnValue,
                                     int transformationId);

    /**
     * The delegator asks this on every call, so the answer may change at run time. False hands
     * onMethodBegin null parameters.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldPassParamsToOnMethodEnd() {
        return true;
    }

    /**
     * This is asked at exit, so false skips onMethodEnd for that call even though onMethodBegin
     * already ran.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * The ordinal of the interceptor's FastInterceptorClassRegistry.Id, or -1 for an interceptor
     * that is reached by its class name only.
     */
    public int getInterceptorId() {
        return -1;
    }

    /**
     * Orders the interceptors of one method: the higher the priority, the earlier its
     * onMethodBegin runs (and the later its onMethodEnd).
     */
    public int getPriority() {
        // Equal priorities keep the order in which the rule lists the interceptors.
        return 0;
    }

    public String getName() {
        // The runtime class name is used, so subclasses report their own name without overriding
        // this.
        return getClass().getName();
    }

    public String getDescription() {
        return getName();
    }
}
