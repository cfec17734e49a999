/*
 * Represents one named entity with its id and a list of tags. It can be built either from a ready
 * TagInfo list or from a plain key-to-value map.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.TagConstants;

import java.beans.ConstructorProperties;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@UiCodeGen
@TSCodeGen( exclude = true )
public class Entity
{
    private String entityName;

    private Long entityId;

    private List<TagInfo> tags;

    /**
     * Turns each map entry into a TagInfo that carries TagConstants.DEFAULT_ENTITY_ID along with
     * the entry's key and value, following the map's iteration order. A null map throws
     * NullPointerException, and an empty map gives an empty list.
     */
    public Entity( String entityName, Long entityId, Map<String, String> tags)
    {
        this.entityName = entityName;
        this.entityId = entityId;
        this.tags = new LinkedList<TagInfo>();
        for(Map.Entry<String, String> entry: tags.entrySet())
        {
            this.tags.add( new TagInfo(TagConstants.DEFAULT_ENTITY_ID, entry.getKey(), entry.getValue()));
        }
    }
    /**
     * Leaves every field null, for population through setters.
     */
    public Entity() {
    }

    /**
     * Keeps the given list as it is, so later changes to that list show through getTags.
     */
    @ConstructorProperties({"entityName", "entityId","tags"})
    public Entity( String entityName, Long entityId, List<TagInfo> tags)
    {
        this.entityName = entityName;
        this.entityId = entityId;
        this.tags = tags;
    }

    public String getEntityName()
    {
        return entityName;
    }
    public Long getEntityId()
    {
        return entityId;
    }
    public List<TagInfo> getTags()
    {
        return tags;
    }

    public void setEntityName( String entityName )
    {
        this.entityName = entityName;
    }
    public void setEntityId( Long entityId )
    {
        this.entityId = entityId;
    }
    public void setTags( List<TagInfo> tags )
    {
        this.tags = tags;
    }
}
