package com.fenvetra.ee.controller;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Defaults of the backend discovery rules that the controller ships.
 */
public final class DefaultBackendDiscoveryConfigs {

    /** An HTTP backend is identified by the host and port it is called on, unless a rule says otherwise. */
    public static final List<String> JAVA_HTTP_BACKEND_IDENTITY_OPTIONS =
            Collections.unmodifiableList(Arrays.asList("HOST", "PORT"));

    /**
     * Constants only. The identity list is unmodifiable, so add or set on it throws
     * UnsupportedOperationException.
     */
    private DefaultBackendDiscoveryConfigs() {
    }
}
