/*
 * Wraps the array of AccedianNameIdPair session entries returned to the caller; Jackson can build
 * it through the setter or the one-argument constructor named by @ConstructorProperties, ignoring
 * any unknown JSON property.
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
 * Response containing list of Accedian Sessions
 **/

@EqualsAndHashCode
@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"sessions"})))
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@UiCodeGen
public class AccedianSessionResponse {

    // Null until set.
    private AccedianNameIdPair[] sessions;

}
