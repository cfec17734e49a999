/*
 * Holds one alert's details as a mutable bean that Jackson can fill through setters or through the
 * all-args constructor, which it matches by the @ConstructorProperties names; that list must keep
 * the same order as the fields below, and unknown JSON properties are skipped.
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
 * Contains details of an alert
 **/
@EqualsAndHashCode
@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"policyName", "sessionName", "metric", "raisedCount", "clearedCount", "durationMillis", "sessionLink", "alertState"})))
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@UiCodeGen
public class AccedianAlertDetails {

    private String policyName;

    private String sessionName;

    private String metric;

    // Primitive, so a count missing from the input reads as 0, not null.
    private int raisedCount;

    private int clearedCount;

    private long durationMillis;

    private String sessionLink;

    private AlertState alertState;

}
