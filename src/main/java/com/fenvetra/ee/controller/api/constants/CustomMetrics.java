/*
 * Holds three display-style metric group names as public string constants, with no behavior of
 * their own.
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public class CustomMetrics {

    public static final String CUSTOM_METRICS = "Custom Metrics";

    public static final String PERF_MON_METRICS = "Performance Counters";
    
    public static final String CLUSTER_AGENT_AVAILABILITY = "Cluster Agent";
}
