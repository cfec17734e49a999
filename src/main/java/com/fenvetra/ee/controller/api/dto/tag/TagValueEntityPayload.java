/*
 * Pairs one entity ID with a tag value string; it can be built empty for setter-based filling or
 * through the annotated two-argument constructor, whose listed names match its parameters.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.beans.ConstructorProperties;

@TSCodeGen(exclude = true)
@UiCodeGen
public class TagValueEntityPayload {
    /**
     * Primitive long, so an unset ID reads as 0.
     */
    private long entityId;

    private String tagValue;


    public long getEntityId() {

        return entityId;
    }

    public String getTagValue() {

        return tagValue;
    }

    public void setEntityId(long entityId) {

        this.entityId = entityId;
    }

    public void setTagValue(String tagValue) {

        this.tagValue = tagValue;
    }

    public TagValueEntityPayload() {
        super();
    }

    @ConstructorProperties({"entityId", "tagValue"})
    public TagValueEntityPayload(long entityId, String tagValue) {
        super();
        this.entityId = entityId;
        this.tagValue = tagValue;
    }

}
