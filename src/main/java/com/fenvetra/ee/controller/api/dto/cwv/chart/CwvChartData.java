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
 * Represents the chart data for Core Web Vitals (CWV), holding the chart data
 * for each CWV metric (LCP, CLS, FID), including their percentile values
 * and rating. This class acts as a container for different CWV metrics.
 * 
 */
@UiCodeGen
@TSCodeGen(exclude = true)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"cwvLcpData", "cwvClsData", "cwvFidData"})))
@NoArgsConstructor
@Builder
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CwvChartData {
    // Explicit @Setter and @Getter repeat what @Data already generates; the accessors are
    // getCwvLcpData and setCwvLcpData either way.
    @Setter
    @Getter
    private ChartData cwvLcpData;

    // CLS chart data; null unless set, since no default is given.
    @Setter
    @Getter
    private ChartData cwvClsData;

    // FID chart data; the constructor parameter order follows @ConstructorProperties, so keep both
    // lists aligned when adding a metric.
    @Setter
    @Getter
    private ChartData cwvFidData;
}
