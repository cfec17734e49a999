package com.fenvetra.ee.controller.api.dto.cwv.chart;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Represents the rating percentages for a specific Core Web Vital metric.
 * The model helps categorize the metric's performance into three buckets:
 * ok, good, and bad, each represented by a percentage value.
 * 
 */
@UiCodeGen
@TSCodeGen(exclude = true)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"okPercentage", "goodPercentage", "badPercentage"})))
@NoArgsConstructor
@Builder
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CwvRating {
    // Nothing here forces the three percentages to sum to a total; each defaults to 0.0 when
    // unset.
    @Setter
    @Getter
    private double okPercentage;

    // Share of samples in the good bucket, as a percentage.
    @Setter
    @Getter
    private double goodPercentage;

    // Constructor order is ok, good, bad, matching @ConstructorProperties rather than severity
    // order.
    @Setter
    @Getter
    private double badPercentage;
}
