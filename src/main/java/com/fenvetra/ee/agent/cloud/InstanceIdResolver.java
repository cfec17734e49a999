package com.fenvetra.ee.agent.cloud;

/**
 * Asks one cloud's metadata service for this machine's instance id.
 */
public interface InstanceIdResolver {

    /**
     * @return the attribute the id is reported under
     */
    String getAttributeName();

    /**
     * @return the instance id, or null when this is not a machine of that cloud
     */
    String getInstanceId();
}
