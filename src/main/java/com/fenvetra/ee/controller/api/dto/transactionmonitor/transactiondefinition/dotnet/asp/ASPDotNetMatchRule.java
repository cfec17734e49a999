package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * Matches ASP.NET requests by the HTTP conditions of a servlet rule.
 */
public class ASPDotNetMatchRule extends ServletMatchRule {

    private static final long serialVersionUID = 1L;

    /**
     * Has no fields of its own; the inherited toString prints it as "ServletMatchRule[...]".
     */
    public ASPDotNetMatchRule() {
    }
}
