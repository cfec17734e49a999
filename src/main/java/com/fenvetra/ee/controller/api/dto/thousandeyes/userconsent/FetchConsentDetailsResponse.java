/*
 * Carries two consent flags for the current user, created through a Lombok builder or from JSON
 * whose extra fields are ignored.
 */
package com.fenvetra.ee.controller.api.dto.thousandeyes.userconsent;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@UiCodeGen
@TSCodeGen(exclude = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FetchConsentDetailsResponse {
    /**
     * Lombok drops the is prefix for boolean fields, so the accessors are isExistingUser() and
     * setExistingUser().
     */
    private boolean isExistingUser;
    private boolean hasViewedPrivacyTerms;
}
