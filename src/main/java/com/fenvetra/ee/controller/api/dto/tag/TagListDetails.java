/*
 * Holds a tag's ID, name, source and entity count, with equality and hash resting on the ID alone,
 * so two instances with the same ID but different names or counts are equal and collapse into one
 * entry in a HashSet or as HashMap keys.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import java.beans.ConstructorProperties;
import java.util.Objects;

public class TagListDetails {

    private Long id;

    private String tagName;

    private String source;


    private int entityCount;

    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        }

        if (!(o instanceof TagListDetails)) {
            return false;
        }

        TagListDetails c = (TagListDetails) o;

        // Calls equals on this object's id, so an instance with a null id throws
        // NullPointerException here; a null id on the other object just yields false.
        if (id.equals(c.getId())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {

        // Hashes only the id to stay consistent with equals; Objects.hash accepts a null id
        // without error.
        return Objects.hash(id);
    }

    public Long getId() {

        return id;
    }

    public String getTagName() {

        return tagName;
    }

    public String getSource() {

        return source;
    }

    public int getEntityCount() {

        return entityCount;
    }

    public void setId(Long id) {

        this.id = id;
    }

    public void setTagName(String tagName) {

        this.tagName = tagName;
    }

    public void setSource(String source) {

        this.source = source;
    }

    public void setEntityCount(int entityCount) {

        this.entityCount = entityCount;
    }

    @ConstructorProperties({"id", "tagName", "source", "entityCount"})
    public TagListDetails(Long id, String tagName, String source, int entityCount) {
        super();
        this.id = id;
        this.tagName = tagName;
        this.source = source;
        this.entityCount = entityCount;
    }
}
