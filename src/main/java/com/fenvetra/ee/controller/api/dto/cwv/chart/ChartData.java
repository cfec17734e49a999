package com.fenvetra.ee.controller.api.dto.cwv.chart;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents the data model for a chart, capturing percentile values 
 * (e.g., p50, p75, p90) and associated maximum and minimum data values.
 * 
 * This class is used to store and transfer chart-related data within the application.
 * 
 */
@UiCodeGen
@TSCodeGen(exclude = true)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"maxData", "minData", "cwvPercentiles", "cwvRating"})))
@NoArgsConstructor
@Builder
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartData {
    /** The maximum data value used for the chart. */
    private double maxData;

    /** The minimum data value used for the chart. */
    private double minData;

    /** Percentile metrics for CWV (e.g., p50, p75, p90). */
    private Map<String, Double> cwvPercentiles;

    // Rating split for this metric. Lombok @Data leaves it null when the no-args constructor or a
    // builder without this field is used, so readers must handle a missing rating.
    private CwvRating cwvRating;
}
