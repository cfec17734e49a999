/*
 * Dagger factory with one enum constant; create returns that constant, and each get call builds a
 * new RestRequestFactory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import dagger.internal.Factory;

/**
 * Dagger factory that creates RestRequestFactory instances.
 */
public enum RestRequestFactory_Factory implements Factory<RestRequestFactory> {
    INSTANCE;

    @Override
    public RestRequestFactory get() {
        return new RestRequestFactory();
    }

    public static Factory<RestRequestFactory> create() {
        return INSTANCE;
    }
}
