/*
 * Lifecycle states of an agent operation. The parameters class assigns IN_PROGRESS as the default.
 */
package com.fenvetra.ee.controller.api.dto.sim.simagentoperations;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum SIMAgentOperationStatus {
	IN_PROGRESS,
	SUCCESSFUL,
	FAILED
}
