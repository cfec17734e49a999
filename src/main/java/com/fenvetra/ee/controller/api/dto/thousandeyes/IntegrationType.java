/*
 * Names the two integration kinds that the token and key objects record.
 */
package com.fenvetra.ee.controller.api.dto.thousandeyes;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@TSCodeGen(exclude = true)
@UiCodeGen
public enum IntegrationType {
    ACCEDIAN,
    THOUSANDEYES
}
