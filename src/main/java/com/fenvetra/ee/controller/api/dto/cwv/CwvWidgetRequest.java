package com.fenvetra.ee.controller.api.dto.cwv;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request body for the CWV widget.
 */
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"appKey", "device", "pageName", "startTime", "endTime", "percentiles", "includeAverage"})))
@NoArgsConstructor
@Builder
@UiCodeGen
@TSCodeGen(exclude = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CwvWidgetRequest {

    /** Required application key. */
    @NotNull
    private String appKey;

    /** Optional device type filter. */
    private String device;

    /** Optional page name filter. */
    private String pageName;

    /** Start time in milliseconds since epoch. */
    private long startTime;

    /** End time in milliseconds since epoch. */
    private long endTime;

    /** Percentiles to compute, e.g. ["p50", "p75", "p90"]. */
    private List<String> percentiles;

    /** Whether to include averages. */
    private boolean includeAverage;
}
