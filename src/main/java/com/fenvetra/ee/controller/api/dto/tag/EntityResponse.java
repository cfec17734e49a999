/*
 * Pairs an entity id with its name. There is no no-argument constructor, so instances come from
 * the constructor below, which ConstructorProperties maps to the id and entityName properties in
 * that order.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.beans.ConstructorProperties;

@UiCodeGen
@TSCodeGen(exclude = true)
public class EntityResponse
{
    private long id;
    private String entityName;

    public long getId()
    {
        return id;
    }

    public String getEntityName()
    {
        return entityName;
    }

    public void setId( long id )
    {
        this.id = id;
    }

    public void setEntityName( String entityName )
    {
        this.entityName = entityName;
    }

    @ConstructorProperties(
            {"id", "entityName"})
    public EntityResponse( long id, String entityName )
    {
        this.id = id;
        this.entityName = entityName;
    }
}
