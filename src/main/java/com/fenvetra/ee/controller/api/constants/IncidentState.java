/*
 * Names the incident action to take, declared as nothing, open, then close in ordinal order.
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum IncidentState {

    NO_OPERATION,
    CREATE_UPDATE,     // open incident operation
    CANCEL_CLOSE       // close incident operation
}
