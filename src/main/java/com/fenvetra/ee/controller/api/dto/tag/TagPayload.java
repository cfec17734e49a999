/*
 * Carries a list of tags for one entity type, with an application ID held as a boxed Long so it
 * can be absent as null. It can be built empty and filled by setters, or at once through the
 * annotated constructor whose listed names match its parameter order.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.EntityType;

import java.beans.ConstructorProperties;
import java.util.List;

@TSCodeGen(exclude = true)
@UiCodeGen
public class TagPayload {
    private EntityType entityType;

    private Long applicationId;

    private List<TagInfo> tags;

    public EntityType getEntityType() {

        return entityType;
    }

    public Long getApplicationId() {

        return applicationId;
    }

    public List<TagInfo> getTags() {

        return tags;
    }

    public void setEntityType(EntityType entityType) {

        this.entityType = entityType;
    }

    public void setApplicationId(Long applicationId) {

        this.applicationId = applicationId;
    }

    public void setTags(List<TagInfo> tags) {

        this.tags = tags;
    }

    public TagPayload() {
        super();
    }


    /**
     * The list passed in is kept by reference, not copied, so the caller and this payload share
     * it.
     */
    @ConstructorProperties({"entityType", "applicationId", "tags"})
    public TagPayload(EntityType entityType, Long applicationId, List<TagInfo> tags) {
        super();
        this.entityType = entityType;
        this.applicationId = applicationId;
        this.tags = tags;
    }
}
