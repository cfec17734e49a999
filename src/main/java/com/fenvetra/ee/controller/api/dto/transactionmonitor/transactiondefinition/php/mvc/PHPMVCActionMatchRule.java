package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.mvc;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * Matches PHP MVC framework actions by action class, action name and method, besides the HTTP conditions.
 */
public class PHPMVCActionMatchRule extends ServletMatchRule {

    private static final long serialVersionUID = 1L;

    /**
     * All three are null until set; the no-argument constructor assigns nothing.
     */
    private StringMatch actionClassName;

    private StringMatch actionName;

    private StringMatch methodName;

    public PHPMVCActionMatchRule() {
    }

    public StringMatch getActionClassName() {
        return actionClassName;
    }

    public void setActionClassName(StringMatch actionClassName) {
        this.actionClassName = actionClassName;
    }

    public StringMatch getActionName() {
        return actionName;
    }

    public void setActionName(StringMatch actionName) {
        this.actionName = actionName;
    }

    public StringMatch getMethodName() {
        return methodName;
    }

    public void setMethodName(StringMatch methodName) {
        this.methodName = methodName;
    }

    @Override
    public String toString() {
        // Prints only the three action conditions; the inherited HTTP conditions are held but not
        // shown.
        return "PHPMVCActionMatchRule[" + "actionClassName=" + actionClassName + ", " + "actionName=" + actionName + ", " + "methodName=" + methodName + "]";
    }
}
