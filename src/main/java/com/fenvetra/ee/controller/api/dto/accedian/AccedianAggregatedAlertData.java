/*
 * Holds one object's alert series under one policy, as a Lombok bean with a builder and accessors.
 * Jackson fills it through the no-args constructor and skips unknown JSON fields instead of
 * failing.
 */
package com.fenvetra.ee.controller.api.dto.accedian;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <tt> String objectId <br>
 *      String policyId <br>
 *      {@link AccedianAlertChartTimeSeries[]} series <br>
 * </tt>
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@UiCodeGen
public class AccedianAggregatedAlertData {
    private String objectId;
    private String policyId;
    /**
     * Nothing here checks this array, so a null or empty series can reach callers.
     */
    private AccedianAlertChartTimeSeries[] series;
}
