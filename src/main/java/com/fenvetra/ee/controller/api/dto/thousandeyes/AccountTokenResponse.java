/*
 * Jackson-bound token record for one account, with Lombok accessors, builder and constructors;
 * unknown JSON fields are skipped.
 */
package com.fenvetra.ee.controller.api.dto.thousandeyes;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@UiCodeGen
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountTokenResponse {
    private String eumAccountName;
    private String token;
    private String tenantUrl;
    private IntegrationType integrationType;
    /**
     * Lombok generates isEnabled() and setEnabled(), so the JSON name is enabled.
     */
    private boolean isEnabled;
}
