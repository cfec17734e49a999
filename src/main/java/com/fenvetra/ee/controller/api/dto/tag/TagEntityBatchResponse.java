/*
 * Mutable response holder for one entity type, splitting the outcome into a success group and a
 * failure group of Entities; no field is initialized, so each getter returns null until its setter
 * runs, unlike the V2 response whose fields start filled.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.EntityType;

@TSCodeGen(exclude = true)
@UiCodeGen
public class TagEntityBatchResponse {

    private EntityType entityType;

    private Entities success;

    private Entities failure;

    public EntityType getEntityType() {

        return entityType;
    }

    public Entities getSuccess() {

        return success;
    }

    public Entities getFailure() {

        return failure;
    }

    public void setEntityType(EntityType entityType) {

        this.entityType = entityType;
    }

    public void setSuccess(Entities success) {

        this.success = success;
    }

    public void setFailure(Entities failure) {

        this.failure = failure;
    }
}
