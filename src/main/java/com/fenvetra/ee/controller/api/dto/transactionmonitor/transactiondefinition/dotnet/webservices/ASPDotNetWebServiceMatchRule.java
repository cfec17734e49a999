package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.webservices;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Matches ASP.NET web service calls by service and operation name.
 */
public class ASPDotNetWebServiceMatchRule extends IMatchPointRule {

    private static final long serialVersionUID = 1L;

    /**
     * Extends IMatchPointRule directly, unlike PHPWebServiceMatchRule, so it carries no HTTP
     * conditions; both names are null until set.
     */
    private StringMatch webServiceName;

    private StringMatch operationName;

    public ASPDotNetWebServiceMatchRule() {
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
        return "ASPDotNetWebServiceMatchRule[" + "webServiceName=" + webServiceName + ", " + "operationName=" + operationName + "]";
    }
}
