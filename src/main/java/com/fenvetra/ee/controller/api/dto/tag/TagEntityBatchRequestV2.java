/*
 * Mutable request holder pairing a list of tags with entity IDs grouped by entity type, plus a
 * source string. The tag list and the grouping start as new empty instances, so the getters return
 * non-null values on a fresh object until a setter replaces them.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a tag and the entity IDs that a tag should be added or removed from.
 */
@TSCodeGen(exclude = true)
@UiCodeGen
public class TagEntityBatchRequestV2 {

    private String source;

    private List<TagInfo> tags = new ArrayList<>();

    private EntityTypeToIds entitiesByType = new EntityTypeToIds();

    public String getSource() {

        return source;
    }

    public List<TagInfo> getTags() {

        return tags;
    }

    public EntityTypeToIds getEntitiesByType() {

        return entitiesByType;
    }

    public void setSource(String source) {

        this.source = source;
    }

    /**
     * Passing null here replaces the empty default, and getTags then returns null.
     */
    public void setTags(List<TagInfo> tags) {

        this.tags = tags;
    }

    public void setEntitiesByType(EntityTypeToIds entitiesByType) {

        this.entitiesByType = entitiesByType;
    }
}
