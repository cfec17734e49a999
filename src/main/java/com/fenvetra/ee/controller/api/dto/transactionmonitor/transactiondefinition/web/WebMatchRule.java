package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.web;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * Matches requests of a web server or PHP web entry point by the same HTTP conditions as a servlet rule.
 */
public class WebMatchRule extends ServletMatchRule {

    private static final long serialVersionUID = 1L;

    /**
     * Adds no fields; every condition and its handling comes from ServletMatchRule.
     */
    public WebMatchRule() {
    }
}
