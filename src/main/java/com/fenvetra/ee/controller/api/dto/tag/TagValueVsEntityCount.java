/*
 * Mutable pair of a tag value and an entity count; both fields are package-private, so classes in
 * this package can set them directly, and the count defaults to 0.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@TSCodeGen(exclude = true)
@UiCodeGen
public class TagValueVsEntityCount {
    String tagValue;
    int entityCount;

    public String getTagValue() {

        return tagValue;
    }

    public int getEntityCount() {

        return entityCount;
    }

    public void setTagValue(String tagValue) {

        this.tagValue = tagValue;
    }

    public void setEntityCount(int entityCount) {

        this.entityCount = entityCount;
    }
}
