/*
 * Enum of ten constants for the ways a time range can be specified; values() returns them in
 * declared order.
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum TimeRangeSpecifierType {

	BEFORE_NOW,
    BEFORE_TIME,
    AFTER_TIME,
    BETWEEN_TIMES,
    ALL,
    NON_RESTRICTIVE_ALL, 
    RELATIVE_INTERVAL,
    PREV_DAY_END,
	PREV_WEEK_END,
	PREV_MONTH_END;
}
