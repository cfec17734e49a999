/*
 * Mutable response holder whose success side groups IDs by entity type and whose failure side is a
 * separate failure response; both start as new instances, so the getters return non-null values
 * before any setter runs.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@TSCodeGen(exclude = true)
@UiCodeGen
public class TagEntityBatchResponseV2 {

    private EntityTypeToIds success = new EntityTypeToIds();

    private TagEntityBatchFailureResponse failure = new TagEntityBatchFailureResponse();

    public EntityTypeToIds getSuccess() {

        return success;
    }

    public TagEntityBatchFailureResponse getFailure() {

        return failure;
    }

    public void setSuccess(EntityTypeToIds success) {

        this.success = success;
    }

    public void setFailure(TagEntityBatchFailureResponse failure) {

        this.failure = failure;
    }
}
