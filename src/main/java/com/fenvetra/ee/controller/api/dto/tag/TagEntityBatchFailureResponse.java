/*
 * Groups failed entities by error message. Each message maps to entity ids grouped by entity type.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.util.HashMap;
import java.util.Map;

@UiCodeGen
@TSCodeGen(exclude = true)
public class TagEntityBatchFailureResponse {
    /**
     * Initialised empty, so a response with no failures yields an empty map instead of null.
     */
    private Map< String, EntityTypeToIds > errorMessageToEntities = new HashMap<String, EntityTypeToIds>();

    public TagEntityBatchFailureResponse() {}

    public Map< String, EntityTypeToIds > getErrorMessageToEntities() {
        return errorMessageToEntities;
    }

    public void setErrorMessageToEntities( Map< String, EntityTypeToIds > errorMessageToEntities ) {
        this.errorMessageToEntities = errorMessageToEntities;
    }
}
