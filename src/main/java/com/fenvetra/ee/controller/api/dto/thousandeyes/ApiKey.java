/*
 * Holds an API key with its tenant URL, integration type and enabled flag; Jackson skips unknown
 * JSON fields instead of failing, and Lombok supplies accessors, builder and constructors.
 */
package com.fenvetra.ee.controller.api.dto.thousandeyes;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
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
@TSCodeGen(exclude = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiKey {
    private String apiKey;
    private String tenantUrl;
    private IntegrationType integrationType;
    private boolean isEnabled;
}
