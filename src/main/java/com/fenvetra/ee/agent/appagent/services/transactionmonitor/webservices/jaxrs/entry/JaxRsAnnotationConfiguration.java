/*
 * Holds one switch that decides whether the JAX-RS annotation entry interceptor reads HTTP headers
 * from a resource method's arguments to set up trace context and correlation. The node-property
 * framework supplies its value through the annotated setter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "JaxRsAnnotationConfiguration")
@SuppressWarnings("unused")
public class JaxRsAnnotationConfiguration {
    /**
     * Volatile, so a value written by the property setter is seen by request threads without
     * locking; it starts true to match the property's declared default.
     */
    private volatile boolean readHeader = true;

    @Inject
    public JaxRsAnnotationConfiguration() {
        super();
    }

    /**
     * Bound to the property key below; passing false makes the entry interceptor skip all header
     * lookups.
     */
    @NodeProperty(key = "enable-jax-rs-annotation-header-correlation", defaultValue = "true", description = "set whether JAX-RS annotation instrumentation should search and read http header to set up correlation.")
    public void setReadHeader(boolean readHeader) {
        this.readHeader = readHeader;
    }

    public boolean isReadHeader() {
        return readHeader;
    }
}
