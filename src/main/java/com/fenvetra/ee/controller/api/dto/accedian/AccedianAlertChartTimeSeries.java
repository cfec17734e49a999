/*
 * One chart point, pairing a timestamp kept as plain text with a numeric value.
 */
package com.fenvetra.ee.controller.api.dto.accedian;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <tt> String timestamp <br>
 *      long value <br>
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
public class AccedianAlertChartTimeSeries {
    private String timestamp;
    /**
     * Primitive long, so a point whose JSON lacks a value reads as 0, not null.
     */
    private long value;
}
