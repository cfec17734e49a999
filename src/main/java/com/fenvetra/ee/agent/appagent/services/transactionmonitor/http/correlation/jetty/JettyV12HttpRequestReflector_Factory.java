/*
 * Dagger factory for the stateless request reflector, held as a single enum constant. Each get()
 * builds a new JettyV12HttpRequestReflector, and create() returns the shared constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import dagger.internal.Factory;

public enum JettyV12HttpRequestReflector_Factory  implements Factory<JettyV12HttpRequestReflector> {
    INSTANCE;
    @Override
    public JettyV12HttpRequestReflector get() {
        return new JettyV12HttpRequestReflector();
    }

    public static Factory<JettyV12HttpRequestReflector> create() {
        return INSTANCE;
    }
}
