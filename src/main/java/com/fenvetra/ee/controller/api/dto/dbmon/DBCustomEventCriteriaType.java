/*
 * Two-value choice of ALL or SPECIFIC, stored as a DBCustomEvent's criteria type.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@TSCodeGen(
        exclude = true
)
@UiCodeGen
public enum DBCustomEventCriteriaType {
    ALL, SPECIFIC
}
