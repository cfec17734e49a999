package com.fenvetra.ee.controller.api.dto.accedian;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <tt> String appKey <br>
 *      {@link AccedianNameIdPair[]} selectedPolicies <br>
 *      {@link AccedianNameIdPair[]} selectedSessions <br>
 *      String startTime <br>
 *      String endTime <br>
 *      {@link AccedianAlertChartGroupByType} groupBy <br>
 *      {@link AccedianFilterCriteriaType[]} filterCriteria <br>
 * </tt>
 * 
 * 
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@UiCodeGen
public class AccedianAlertChartRequest {
    private String appKey;
    /**
     * Policies and sessions arrive as name and id pairs; a null or empty array is kept as given.
     */
    private AccedianNameIdPair[] selectedPolicies;
    private AccedianNameIdPair[] selectedSessions;
    /**
     * Start and end times are kept as strings, so their format and ordering are never checked
     * here.
     */
    private String startTime;
    private String endTime;
    /**
     * Decides how series are split in the response, from policy down to none.
     */
    private AccedianAlertChartGroupByType groupBy;
    private AccedianFilterCriteriaType[] filterCriteria;
}
