/*
 * Groups four timestamped point lists for one series, one each for p50, p75, p90 and average;
 * Lombok supplies builder and accessors.
 */
package com.fenvetra.ee.controller.api.dto.cwv.graph;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@UiCodeGen
@TSCodeGen(exclude = true)
public class CwvDataHistogramMap {

    /**
     * Any list stays null when unset, and nothing here requires the four lists to share a length
     * or timestamps.
     */
    private List<CwvDataPoint> p50Data;
    private List<CwvDataPoint> p75Data;
    private List<CwvDataPoint> p90Data;
    private List<CwvDataPoint> averageData;
}
