package com.fenvetra.ee.controller.api.dto.accedian;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

/**
 * Contains the state of alerts. Can be raised or cleared
 **/

@TSCodeGen(exclude = true)
@UiCodeGen
public enum AlertState {
    /**
     * Lowercase constant names are the serialized form, so JSON must use "raised" or "cleared"
     * exactly.
     */
    raised,cleared
}
