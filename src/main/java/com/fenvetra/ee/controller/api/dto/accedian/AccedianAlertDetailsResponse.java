/*
 * Wraps the array of alert details sent back to the caller; Jackson can bind it through the setter
 * or through the one-argument constructor named by @ConstructorProperties, and extra JSON
 * properties are ignored.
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
 * Response containing Alert Details
 **/

@EqualsAndHashCode
@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"alertDetails"})))
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@UiCodeGen
public class AccedianAlertDetailsResponse {

    // Null until set.
    private AccedianAlertDetails[] alertDetails;

}
