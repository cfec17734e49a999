/*
 * Names the grouping choices for an alert chart; TypeScript code generation excludes it.
 */
package com.fenvetra.ee.controller.api.dto.accedian;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum AccedianAlertChartGroupByType {
    POLICY,SESSION,SOURCE,DESTINATION,NONE
}
