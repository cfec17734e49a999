package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.remoting;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Matches .NET remoting calls by remote class and method.
 */
public class DotNetRemotingMatchRule extends IMatchPointRule {

    private static final long serialVersionUID = 1L;

    /**
     * Same two conditions as BinaryRemotingMatchRule; both are null until set, as the no-argument
     * constructor assigns nothing.
     */
    private StringMatch className;

    private StringMatch methodName;

    public DotNetRemotingMatchRule() {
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
        return "DotNetRemotingMatchRule[" + "className=" + className + ", " + "methodName=" + methodName + "]";
    }
}
