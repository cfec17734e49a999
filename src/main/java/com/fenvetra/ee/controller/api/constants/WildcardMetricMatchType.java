/*
 * Two-constant enum choosing between matching all metric paths by default and matching one exact
 * metric path.
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum WildcardMetricMatchType {
    DEFAULT_ALL_METRIC_PATH,
    EXACT_METRIC_PATH;
}
