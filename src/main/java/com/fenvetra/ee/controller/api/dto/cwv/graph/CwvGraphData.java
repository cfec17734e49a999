/*
 * Top-level graph payload bundling three CwvData series, each carrying its own point lists and
 * bounds; unknown JSON fields are ignored.
 */
package com.fenvetra.ee.controller.api.dto.cwv.graph;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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
public class CwvGraphData {

    /**
     * Each series is a separate object and stays null when the builder leaves it unset.
     */
    private CwvData cwvLcpData;
    private CwvData cwvClsData;
    private CwvData cwvFidData;
}
