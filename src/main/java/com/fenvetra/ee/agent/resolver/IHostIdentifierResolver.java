package com.fenvetra.ee.agent.resolver;

/**
 * Finds the name that identifies this host to the controller.
 */
public interface IHostIdentifierResolver extends IResolver {
    /**
     * Holds what the last run found; see resolutionSucceeded.
     */
    String getUniqueHostIdentifier();
}
