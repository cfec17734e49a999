package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.webservices;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * Matches PHP web service calls by service and operation name.
 */
public class PHPWebServiceMatchRule extends ServletMatchRule {

    private static final long serialVersionUID = 1L;

    /**
     * Same two names as the .NET web service rules, but this class also carries every
     * ServletMatchRule condition.
     */
    private StringMatch webServiceName;

    private StringMatch operationName;

    public PHPWebServiceMatchRule() {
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
        // Prints only the two names; the inherited HTTP conditions are held but not shown.
        return "PHPWebServiceMatchRule[" + "webServiceName=" + webServiceName + ", " + "operationName=" + operationName + "]";
    }
}
