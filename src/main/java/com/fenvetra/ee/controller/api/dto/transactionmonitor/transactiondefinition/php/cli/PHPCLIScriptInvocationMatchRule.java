package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.cli;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * Matches PHP command line script invocations by script name.
 */
public class PHPCLIScriptInvocationMatchRule extends ServletMatchRule {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set.
     */
    private StringMatch scriptName;

    public PHPCLIScriptInvocationMatchRule() {
    }

    public StringMatch getScriptName() {
        return scriptName;
    }

    public void setScriptName(StringMatch scriptName) {
        this.scriptName = scriptName;
    }

    @Override
    public String toString() {
        // Prints only scriptName; the HTTP conditions inherited from ServletMatchRule are held but
        // not shown.
        return "PHPCLIScriptInvocationMatchRule[" + "scriptName=" + scriptName + "]";
    }
}
