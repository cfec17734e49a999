package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.python.web;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * Matches Python web requests by the same HTTP conditions as a servlet rule.
 */
public class PythonWebMatchRule extends ServletMatchRule {

    private static final long serialVersionUID = 1L;

    /**
     * Adds no fields; every condition and its handling comes from ServletMatchRule.
     */
    public PythonWebMatchRule() {
    }
}
