/*
 * Describes one entity by ID and name with two flags, one for the entity itself being tagged and
 * one for its children being tagged. It can be built empty and filled by setters, or filled at
 * once through the annotated four-argument constructor.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.beans.ConstructorProperties;

@TSCodeGen(exclude = true)
@UiCodeGen
public class TaggedEntityPayloadResponse {
    private long entityId;

    private String entityName;

    private boolean tagged;

    private boolean childrenTagged;

    public long getEntityId() {

        return entityId;
    }

    public void setEntityId(long entityId) {

        this.entityId = entityId;
    }

    public String getEntityName() {

        return entityName;
    }

    public void setEntityName(String entityName) {

        this.entityName = entityName;
    }

    public boolean isTagged() {

        return tagged;
    }

    public void setTagged(boolean tagged) {

        this.tagged = tagged;
    }

    /**
     * Uses a get prefix on a boolean where the tagged flag uses is; standard bean introspection
     * accepts both forms as readers of a boolean property.
     */
    public boolean getChildrenTagged() {

        return childrenTagged;
    }

    public void setChildrenTagged(boolean childrenTagged) {

        this.childrenTagged = childrenTagged;
    }

    public TaggedEntityPayloadResponse() {
        super();
    }

    @ConstructorProperties({"entityId", "entityName", "tagged", "childrenTagged"})
    public TaggedEntityPayloadResponse(long entityId, String entityName, boolean tagged, boolean childrenTagged) {
        super();
        this.entityId = entityId;
        this.entityName = entityName;
        this.tagged = tagged;
        this.childrenTagged = childrenTagged;
    }

}
