/*
 * Lists the test kinds, each bound by @JsonProperty to the lowercase hyphenated string Jackson
 * reads and writes in place of the constant name.
 */
package com.fenvetra.ee.controller.api;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonProperty;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum ThousandEyesTestType {
    @JsonProperty("agent-to-agent")
    AGENT_TO_AGENT,
    @JsonProperty("http-server")
    HTTP_SERVER,
    @JsonProperty("page-load")
    PAGE_LOAD,
    /**
     * The JSON string is plural ("web-transactions") while the constant is singular, so the two
     * can't be matched by name.
     */
    @JsonProperty("web-transactions")
    WEB_TRANSACTION,
    @JsonProperty("unsupported")
    UNSUPPORTED
}
