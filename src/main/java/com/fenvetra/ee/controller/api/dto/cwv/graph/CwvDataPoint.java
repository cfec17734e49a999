/*
 * One graph point pairing a timestamp string with a numeric value, built and serialized through
 * Lombok and Jackson.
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
public class CwvDataPoint {

    String timestamp;
    double dataValue;
}
