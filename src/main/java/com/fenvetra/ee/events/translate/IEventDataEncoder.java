package com.fenvetra.ee.events.translate;

import com.fenvetra.ee.controller.api.dto.EventDetails;

import java.util.Map;

/**
 * Writes the typed details of an event into the flat key/value map an event carries.
 */
public interface IEventDataEncoder {

    /**
     * Counterpart of the map overload of IEventDataDecoder.decodeEventData.
     */
    Map<String, String> encodeEventData(EventDetails eventDetails);
}
