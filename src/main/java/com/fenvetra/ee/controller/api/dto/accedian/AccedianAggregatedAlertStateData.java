/*
 * Groups per-object alert series under a single alert state. It sits between the chart response
 * and each object's series, and unknown JSON fields are ignored when read.
 */
package com.fenvetra.ee.controller.api.dto.accedian;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <tt> {@link AlertState} alertState <br>
 *      {@link AccedianAggregatedAlertData[]} data <br>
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
public class AccedianAggregatedAlertStateData {
    private AlertState alertState;
    private AccedianAggregatedAlertData[] data;
}
