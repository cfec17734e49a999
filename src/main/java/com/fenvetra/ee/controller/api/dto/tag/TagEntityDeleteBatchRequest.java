/*
 * Mutable request holder naming one entity type and a set of entity IDs for it; as a Set it holds
 * a repeated ID once, and both fields stay null until their setters are called.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.EntityType;

import java.util.Set;

@TSCodeGen(exclude = true)
@UiCodeGen
public class TagEntityDeleteBatchRequest {

    private EntityType entityType;

    private Set<Long> entityIds;

    public EntityType getEntityType() {

        return entityType;
    }

    public Set<Long> getEntityIds() {

        return entityIds;
    }

    public void setEntityType(EntityType entityType) {

        this.entityType = entityType;
    }

    public void setEntityIds(Set<Long> entityIds) {

        this.entityIds = entityIds;
    }
}
