/*
 * Reports a full sync result as two counts plus the list of errors, bound by Jackson with unknown
 * fields ignored.
 */
package com.fenvetra.ee.controller.api.dto.thousandeyes;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@UiCodeGen
@TSCodeGen(exclude = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FullSyncResponse {
    /**
     * Plain counts; an absent JSON value leaves 0.
     */
    private int domains;
    private int appDApps;
    private List<ThousandEyesErrors> errors;
}
