package com.fenvetra.ee.controller.api.dto.tag;

import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Map;
import java.util.Set;

/**
 * Represents the entity IDs that are valid for adding tags to.
 */
public class ValidEntityIDsForTags implements SingularitySerializable {

    // Tag Key -> Entity Type -> Valid IDs
    private Map<String, Map<EntityType, Set<Long>>> validIds;

    /**
     * The map is nested as tag key, then entity type, then IDs. It is null until set, and is
     * returned without a copy.
     */
    public Map<String, Map<EntityType, Set<Long>>> getValidIds() {

        return validIds;
    }

    public void setValidIds(Map<String, Map<EntityType, Set<Long>>> validIds) {

        this.validIds = validIds;
    }
}
