package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.binary.remoting;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Matches binary remoting calls by remote class and method.
 */
public class BinaryRemotingMatchRule extends IMatchPointRule {

    private static final long serialVersionUID = 1L;

    /**
     * Both conditions are null until set, as the no-argument constructor assigns nothing.
     */
    private StringMatch className;

    private StringMatch methodName;

    public BinaryRemotingMatchRule() {
    }

    public StringMatch getClassName() {
        return className;
    }

    public void setClassName(StringMatch className) {
        this.className = className;
    }

    public StringMatch getMethodName() {
        return methodName;
    }

    public void setMethodName(StringMatch methodName) {
        this.methodName = methodName;
    }

    @Override
    public String toString() {
        return "BinaryRemotingMatchRule[" + "className=" + className + ", " + "methodName=" + methodName + "]";
    }
}
