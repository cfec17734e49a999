package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.normal;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * Matches plain PHP web requests by the HTTP conditions of a servlet rule.
 */
public class PHPNormalMatchRule extends ServletMatchRule {

    private static final long serialVersionUID = 1L;

    /**
     * Has no fields of its own; the inherited toString prints it as "ServletMatchRule[...]".
     */
    public PHPNormalMatchRule() {
    }
}
