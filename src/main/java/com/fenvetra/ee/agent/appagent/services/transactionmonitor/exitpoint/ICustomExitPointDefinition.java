package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * What the exit point interceptors and the custom backend resolver read from a custom exit point
 * definition (configured on the controller): its name, the exit point type it reports as, the
 * data gatherers whose values identify the backend, and whether the definition's name identifies
 * the backend instead.
 */
public interface ICustomExitPointDefinition
{
    /**
     * Shown first in a call's snapshot detail and left out when null.
     */
    String getName();

    /**
     * @return the exit point type name the calls are reported under, or null for the default
     */
    String getExitPointType();

    /**
     * @return the gatherers whose values identify the backend; may be null or empty
     */
    MethodInvocationDataGathererConfig[] getExitPointIdentifiers();

    boolean isUseCustomExitNameAsIdentifier();

    /**
     * @return the id the controller gave the definition, or a value of 0 or below when none
     */
    long getId();
}
