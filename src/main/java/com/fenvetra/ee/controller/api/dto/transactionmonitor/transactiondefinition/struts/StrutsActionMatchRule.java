package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Matches Struts actions by action class and action name.
 */
public class StrutsActionMatchRule extends IMatchPointRule {

    private static final long serialVersionUID = 1L;

    private StringMatch actionClassName;

    private StringMatch actionName;

    /**
     * A method name condition besides action class and action name; each stays null until set.
     */
    private StringMatch methodName;

    public StrutsActionMatchRule() {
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
        // Lists the three conditions; an unset one prints as "null".
        return "StrutsActionMatchRule[" + "actionClassName=" + actionClassName + ", " + "actionName=" + actionName + ", " + "methodName=" + methodName + "]";
    }
}
