/*
 * Carries one batch of entities to tag, under a single entity type and a shared source string,
 * with each entity bringing its own tag list.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.EntityType;

import java.util.List;

@UiCodeGen
@TSCodeGen(exclude = true)
public class TagEntityBatchRequest
{
    private EntityType entityType;

    private String source;

    /**
     * Each Entity supplies its name, id and TagInfo list. The list field is null until it is set.
     */
    private List<Entity> entities;

    public EntityType getEntityType()
    {
        return entityType;
    }

    public String getSource()
    {
        return source;
    }

    public List<Entity> getEntities()
    {
        return entities;
    }

    public void setEntityType( EntityType entityType )
    {
        this.entityType = entityType;
    }

    public void setSource( String source )
    {
        this.source = source;
    }

    public void setEntities( List<Entity> entities )
    {
        this.entities = entities;
    }
}
