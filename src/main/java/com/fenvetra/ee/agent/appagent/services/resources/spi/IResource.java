package com.fenvetra.ee.agent.appagent.services.resources.spi;

/**
 * Something a transaction can own or wait for (a pooled connection, a thread pool).
 */
public interface IResource {

    /**
     * @return the resource's name, as it appears in metric paths
     */
    String getResourceName();

    /**
     * @return the kind of resource, e.g. "Thread Pool"
     */
    String getResourceType();
}
