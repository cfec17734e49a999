/*
 * Enumerates four field identifiers that line up one-to-one with the fields of
 * TagKeyCategoryResponseList.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@TSCodeGen(exclude = true)
@UiCodeGen
public enum TagKeyCategoryListFields {
    TAG_NAME,
    TAG_VALUE_COUNT,
    SERVER_COUNT,
    HAS_ACCESS
}
