/*
 * Mutable row describing one tag: its ID, name, source, a total tagged-entity count and a map from
 * entity type to an integer. No field is set at construction, so the map getter returns null until
 * setTagsAppliedTo is called.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.EntityType;

import java.util.Map;

@TSCodeGen(exclude = true)
@UiCodeGen
public class TagListPageResponse {

    private long id;

    private String tagName;

    private String source;

    private int taggedEntities;

    /**
     * The setter stores the caller's map by reference, so later changes the caller makes to it
     * show through the getter.
     */
    private Map<EntityType, Integer> tagsAppliedTo;

    public long getId() {

        return id;
    }

    public String getTagName() {

        return tagName;
    }

    public String getSource() {

        return source;
    }

    public int getTaggedEntities() {

        return taggedEntities;
    }

    public Map<EntityType, Integer> getTagsAppliedTo() {

        return tagsAppliedTo;
    }

    public void setId(long id) {

        this.id = id;
    }

    public void setTagName(String tagName) {

        this.tagName = tagName;
    }

    public void setSource(String source) {

        this.source = source;
    }

    public void setTaggedEntities(int taggedEntities) {

        this.taggedEntities = taggedEntities;
    }

    public void setTagsAppliedTo(Map<EntityType, Integer> tagsAppliedTo) {

        this.tagsAppliedTo = tagsAppliedTo;
    }
}
