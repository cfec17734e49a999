/*
 * Lists the levels a logging operation can set, declared in alphabetical order rather than by
 * severity.
 */
package com.fenvetra.ee.controller.api.dto.sim.simagentoperations;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum LoggerLevel {
	ALL,
	DEBUG,
	ERROR,
	FATAL,
	INFO,
	TRACE,
	WARN
}
