/*
 * Lists the filter kinds: by session, by policy, or NONE for no filter.
 */
package com.fenvetra.ee.controller.api.dto.accedian;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

/**
 * Filter criteria types for Accedian filters
 */
@TSCodeGen(exclude = true)
@UiCodeGen
public enum AccedianFilterCriteriaType {
    SESSION,
    POLICY,
    NONE;
}
