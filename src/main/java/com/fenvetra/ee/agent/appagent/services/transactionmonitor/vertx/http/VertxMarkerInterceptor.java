package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks the thread while Vert.x handles an HTTP request or response itself, so that the Netty
 * interceptors below it do not report the same traffic a second time.
 */
@Singleton
public class VertxMarkerInterceptor extends AFastTrackedMethodInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.VertxMarkerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.VertxMarkerInterceptor";
    private static final String DESCRIPTION = "vertx.http.VertxMarkerInterceptor";

    /**
     * A one-element array per thread lets the count be changed in place, with no boxing and no set
     * call.
     */
    private static final ThreadLocal<int[]> DEPTH = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    @Inject
    public VertxMarkerInterceptor() {
    }

    public static boolean isMarked() {
        // A depth count rather than a flag keeps nested calls marked until the outermost call
        // returns.
        return DEPTH.get()[0] > 0;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        DEPTH.get()[0]++;
        // The non-null state tells the end callback that this begin raised the depth.
        return Boolean.TRUE;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // Decrements only for a begin that incremented, and never below zero.
        if (state != null && DEPTH.get()[0] > 0) {
            DEPTH.get()[0]--;
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // End must always run, otherwise the depth would stay raised and the thread would stay
        // marked.
        return true;
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
