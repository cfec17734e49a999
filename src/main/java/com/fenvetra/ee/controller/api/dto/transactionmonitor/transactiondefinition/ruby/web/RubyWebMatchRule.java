package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ruby.web;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * Matches Ruby web requests by the same HTTP conditions as a servlet rule.
 */
public class RubyWebMatchRule extends ServletMatchRule {

    private static final long serialVersionUID = 1L;

    /**
     * Adds no fields; every condition and its handling comes from ServletMatchRule.
     */
    public RubyWebMatchRule() {
    }
}
