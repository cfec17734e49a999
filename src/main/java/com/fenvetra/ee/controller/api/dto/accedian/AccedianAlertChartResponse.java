/*
 * Top level of the alert chart reply: an array of alert-state groups, each holding per-object time
 * series. Lombok supplies accessors and a builder, and unknown JSON fields are skipped.
 */
package com.fenvetra.ee.controller.api.dto.accedian;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <tt> {@link AccedianAggregatedAlertStateData[]} alertChartData <br>
 * </tt>
 * 
 * 
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@UiCodeGen
public class AccedianAlertChartResponse {
    private AccedianAggregatedAlertStateData[] alertChartData;
}
