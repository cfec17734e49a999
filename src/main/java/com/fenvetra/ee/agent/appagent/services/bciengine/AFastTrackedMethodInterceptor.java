package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;

/**
 * The base of the fast interceptors: bound by instance under their id, they get the call's data as
 * plain arguments. {@link #onMethodBeginTracked} runs at method entry and its result comes back as
 * the state of {@link #onMethodEndTracked}, which runs at exit unless {@link #shouldCallOnMethodEnd()}
 * says otherwise.
 */
public abstract class AFastTrackedMethodInterceptor extends AMethodInterceptor implements FastMethodInterceptor {

    /**
     * The returned object comes back unchanged as the state of onMethodEndTracked for the same
     * call.
     */
    public abstract Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, int transformationId);

    public abstract void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                            Object[] paramValues, Throwable thrownException, Object returnValue,
                                            int transformationId);

    /**
     * Final, so subclasses cannot bypass the tracked methods; every argument is forwarded
     * unchanged.
     */
    @Override
    public final Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                                      int transformationId) {
        return onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    /**
     * Final for the same reason. The state is whatever onMethodBeginTracked returned.
     */
    @Override
    public final void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
                                  Object[] paramValues, Throwable thrownException, Object returnValue,
                                  int transformationId) {
        onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue,
                transformationId);
    }
}
