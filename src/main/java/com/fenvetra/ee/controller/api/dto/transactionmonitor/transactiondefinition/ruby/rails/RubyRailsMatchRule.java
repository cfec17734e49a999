package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ruby.rails;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * Matches Ruby on Rails actions by controller and action name, besides the HTTP conditions.
 */
public class RubyRailsMatchRule extends ServletMatchRule {

    private static final long serialVersionUID = 1L;

    private StringMatch controllerName;

    private StringMatch actionName;

    /**
     * A method name condition besides the action name; each of the three stays null until set.
     */
    private StringMatch methodName;

    public RubyRailsMatchRule() {
    }

    public StringMatch getControllerName() {
        return controllerName;
    }

    public void setControllerName(StringMatch controllerName) {
        this.controllerName = controllerName;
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
        // Lists only the Rails conditions, not the HTTP conditions inherited from
        // ServletMatchRule.
        return "RubyRailsMatchRule[" + "controllerName=" + controllerName + ", " + "actionName=" + actionName + ", " + "methodName=" + methodName + "]";
    }
}
