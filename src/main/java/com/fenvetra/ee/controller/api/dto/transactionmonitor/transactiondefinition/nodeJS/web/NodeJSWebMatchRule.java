package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.nodeJS.web;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * Matches Node.js web requests by the same HTTP conditions as a servlet rule.
 */
public class NodeJSWebMatchRule extends ServletMatchRule {

    private static final long serialVersionUID = 1L;

    /**
     * Has no fields of its own; the inherited toString prints it as "ServletMatchRule[...]".
     */
    public NodeJSWebMatchRule() {
    }
}
