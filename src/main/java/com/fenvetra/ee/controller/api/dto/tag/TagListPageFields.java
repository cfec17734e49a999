/*
 * Four field identifiers, each lining up with a field of TagListPageResponse.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@TSCodeGen(exclude = true)
@UiCodeGen
public enum TagListPageFields {
    TAG_NAME,
    SOURCE,
    TAGGED_ENTITIES,
    TAGS_APPLIED_TO
}
