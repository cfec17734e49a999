package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.wcf;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Matches WCF service calls by service and operation name.
 */
public class WCFMatchRule extends IMatchPointRule {

    private static final long serialVersionUID = 1L;

    /**
     * Same two conditions as ASPDotNetWebServiceMatchRule and PHPWebServiceMatchRule; both are
     * null until set.
     */
    private StringMatch webServiceName;

    private StringMatch operationName;

    public WCFMatchRule() {
    }

    public StringMatch getWebServiceName() {
        return webServiceName;
    }

    public void setWebServiceName(StringMatch webServiceName) {
        this.webServiceName = webServiceName;
    }

    public StringMatch getOperationName() {
        return operationName;
    }

    public void setOperationName(StringMatch operationName) {
        this.operationName = operationName;
    }

    @Override
    public String toString() {
        return "WCFMatchRule[" + "webServiceName=" + webServiceName + ", " + "operationName=" + operationName + "]";
    }
}
