/*
 * A contract for a controller request that gathers and exposes find-entry-point events as a list.
 */
package com.fenvetra.ee.rest.controller.request.spi.controller;

import com.fenvetra.ee.events.FindEntryPointEventData;

import java.util.List;

public interface IFindEntryPointEventControllerDataRequest extends IAgentControllerRequest {

    /**
     * The path segment for this event channel, the same value that FindEntryPointEventDataRequest
     * uses.
     */
    public static final String TRANSIENT_EVENTS_SUFFIX = "fep-channel";


    void addFindEntryPointEvents(List<FindEntryPointEventData> events);

    List<FindEntryPointEventData> getFindEntryPointEvents();

}
