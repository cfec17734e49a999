/*
 * Three-valued enum, UNKNOWN, HEALTHY or UNHEALTHY, giving the violation status to use when there
 * is no data.
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum ViolationStatusOnNoDataType {
	UNKNOWN, HEALTHY, UNHEALTHY
}
