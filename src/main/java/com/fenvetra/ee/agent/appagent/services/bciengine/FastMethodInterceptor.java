package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * An interceptor that is bound by instance under a fixed id.
 */
public interface FastMethodInterceptor {

    /**
     * The ordinal of the interceptor's FastInterceptorClassRegistry.Id.
     */
    int getInterceptorId();

    String getName();

    String getDescription();
}
