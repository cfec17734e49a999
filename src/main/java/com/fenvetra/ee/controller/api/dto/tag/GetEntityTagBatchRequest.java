/*
 * Asks for the tags of several entities of one type within an application. Unlike the other types
 * here, it carries TSCodeGen without exclude set.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.EntityType;

import java.util.Set;

@UiCodeGen
@TSCodeGen
public class GetEntityTagBatchRequest {

    /**
     * Primitive, so it reads 0 when unset.
     */
    private long applicationId;

    private EntityType entityType;

    /**
     * Stored as a Set, so the same id cannot appear twice.
     */
    private Set<Long> entityIds;

    public long getApplicationId()
    {
        return applicationId;
    }

    public EntityType getEntityType()
    {
        return entityType;
    }

    public Set<Long> getEntityIds()
    {
        return entityIds;
    }

    public void setApplicationId( long applicationId )
    {
        this.applicationId = applicationId;
    }

    public void setEntityType( EntityType entityType )
    {
        this.entityType = entityType;
    }

    public void setEntityIds( Set<Long> entityIds )
    {
        this.entityIds = entityIds;
    }

}
