package com.fenvetra.ee.util.collections;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the controller answered to an application diagnostic data registration: the data verified
 * as registered, by key, with their ids, and the keys the controller refused because of its
 * limits. {@link #NULL_ADD_REGISTRATION_RESPONSE} stands for a registration that failed.
 */
public class ADDRegistrationResponse {

    /**
     * Built on immutable empty collections, and this single instance is shared, so callers must
     * not modify its map or list.
     */
    public static final ADDRegistrationResponse NULL_ADD_REGISTRATION_RESPONSE =
            new ADDRegistrationResponse(Collections.<String, Long>emptyMap(), Collections.<String>emptyList());

    private final Map<String, Long> verifiedRegisteredADDs;
    private final List<String> controllerLimitedADDKeys;

    public ADDRegistrationResponse(Map<String, Long> verifiedRegisteredADDs, List<String> controllerLimitedADDKeys) {
        // The map is stored as given and may be null. Only the limited-keys list is replaced by an
        // empty list when null.
        this.verifiedRegisteredADDs = verifiedRegisteredADDs;
        this.controllerLimitedADDKeys = controllerLimitedADDKeys == null ? Collections.<String>emptyList() : controllerLimitedADDKeys;
    }

    public static ADDRegistrationResponse getNullADDRegistrationResponse() {
        return NULL_ADD_REGISTRATION_RESPONSE;
    }

    public Map<String, Long> getVerifiedRegisteredADDs() {
        return verifiedRegisteredADDs;
    }

    public List<String> getControllerLimitedADDKeys() {
        return controllerLimitedADDKeys;
    }
}
