/*
 * Links one entity id to its list of TagInfo tags. It offers a no-argument constructor for use
 * with setters and a property-mapped constructor.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.beans.ConstructorProperties;
import java.util.List;

@UiCodeGen
@TSCodeGen(exclude = true)
public class EntityTagMap {

    private Long entityId;

    private List<TagInfo> tags;

    public Long getEntityId()
    {
        return entityId;
    }

    public List<TagInfo> getTags()
    {
         return tags;
    }

    public void setEntityId( Long entityId )
    {

        this.entityId = entityId;
    }

    public void setTags( List<TagInfo> tags )
    {
         this.tags = tags;
    }

    public EntityTagMap() {

    }
    /**
     * Stores the passed list reference directly, so the caller's list and this object share it.
     */
    @ConstructorProperties({"entityId", "tags"})
    public EntityTagMap( Long entityId, List<TagInfo> tags)
    {
        this.entityId = entityId;
        this.tags = tags;
    }
}
