package com.fenvetra.ee.rest.controller.request.spi.controller;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.HashMap;
import java.util.Map;

/**
 * The features an agent says it supports, by name (for example "backend-config-v2").
 */
public class AgentSupportedFeatures implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Boolean> features = new HashMap<String, Boolean>();

    public void addOrUpdate(Map<String, Boolean> newFeatures) {
        if (newFeatures != null) {
            // Merges the new features: ones named again take the new value, and all others stay as
            // they were.
            features.putAll(newFeatures);
        }
    }

    /** Whether the agent named the feature as supported; unnamed features are not. */
    public boolean isSupported(String feature) {
        return Boolean.TRUE.equals(features.get(feature));
    }

    public Map<String, Boolean> getFeatures() {
        // Returns the live map, so changes made through it change this object.
        return features;
    }

    @Override
    public String toString() {
        return "AgentSupportedFeatures" + features;
    }
}
