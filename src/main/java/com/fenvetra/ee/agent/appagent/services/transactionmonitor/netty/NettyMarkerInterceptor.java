package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks the thread while it runs a client that is built on Netty and reported by its own
 * interceptors (the async HTTP clients' execute methods): the Netty exit interceptors leave the
 * calls made meanwhile alone, so one request is not reported twice.
 */
@Singleton
public class NettyMarkerInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.NettyMarkerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.NettyMarkerInterceptor";
    private static final String DESCRIPTION = "exit.netty.NettyMarkerInterceptor";

    /** How deep the thread is in marked methods. */
    private static final ThreadLocal<int[]> DEPTH = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    @Inject
    public NettyMarkerInterceptor() {
    }

    /**
     * Whether the current thread is inside a marked method.
     */
    public static boolean isMarked() {
        return DEPTH.get()[0] > 0;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        DEPTH.get()[0]++;
        // A non-null state tells the end callback that this begin ran and raised the depth.
        return Boolean.TRUE;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // The depth is lowered only when the matching begin returned a state, so begins and ends
        // stay paired.
        if (state != null) {
            int[] depth = DEPTH.get();
            // The depth never goes below zero.
            if (depth[0] > 0) {
                depth[0]--;
            }
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // The end callback must run to lower the depth. Otherwise the thread would stay marked.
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
