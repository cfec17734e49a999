/*
 * Lists the tag sources; TagConstants builds its full and external source sets from these names.
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum TagSource {
    UI, AGENT, CMDB, API;
}
