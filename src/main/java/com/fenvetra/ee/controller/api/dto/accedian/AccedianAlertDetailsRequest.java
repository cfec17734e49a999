/*
 * Carries the inputs of an alert-details query: an app key, the chosen policies and sessions, and
 * start and end times kept as unparsed strings. Jackson binds it by setters or by the constructor
 * names, which follow the field order, and drops unknown properties.
 */
package com.fenvetra.ee.controller.api.dto.accedian;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.beans.ConstructorProperties;

/**
 * Request for retrieving details of Accedian Alerts. Consists of appkey, selected policies and sessions, start and end timestamps
 **/
@EqualsAndHashCode
@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"appKey", "selectedPolicies", "selectedSessions", "startTime", "endTime"})))
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@UiCodeGen
public class AccedianAlertDetailsRequest {

    private String appKey;

    // Stays null when the input omits it; this class does no check for null or empty arrays.
    private AccedianNameIdPair[] selectedPolicies;

    private AccedianNameIdPair[] selectedSessions;

    private String startTime;

    private String endTime;

}
