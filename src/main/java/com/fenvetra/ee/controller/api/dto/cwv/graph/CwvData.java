/*
 * Holds one metric's series as a histogram map of point lists plus min and max bounds; Lombok
 * generates builder, constructors and accessors, and Jackson skips unknown JSON fields.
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
public class CwvData {

    private CwvDataHistogramMap cwvDataHistogramMap;
    /**
     * Primitive doubles default to 0.0 when unset or absent, and nothing here derives them from
     * the point lists.
     */
    private double maxData;
    private double minData;
}
