package com.fenvetra.ee.events.translate;

import com.fenvetra.ee.controller.api.dto.EventDetails;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.Map;

/**
 * Reads the typed details of an event back from the key/value form an event carries.
 */
public interface IEventDataDecoder {

    /**
     * Two overloads for the two forms the details arrive in: pairs or a map.
     */
    EventDetails decodeEventData(NameValuePair[] eventData);

    EventDetails decodeEventData(Map<String, String> eventDetailsMap);
}
