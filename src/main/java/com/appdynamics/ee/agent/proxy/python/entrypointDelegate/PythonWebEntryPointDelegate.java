/*
 * Entry-point delegate for Python web requests, registered by PythonAgentDelegate under
 * "PYTHON_WEB". It gives the proxy base class the business transaction type, the XML tag name to
 * read rules from, and a servlet-style parser for match rules.
 */
package com.appdynamics.ee.agent.proxy.python.entrypointDelegate;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.AProxyEntryPointDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.http.servlet.ServletMatchRuleParser;

public class PythonWebEntryPointDelegate extends AProxyEntryPointDelegate {

    public PythonWebEntryPointDelegate() {
        super(BusinessTransactionType.PYTHON_WEB, "PYTHON_WEB");
    }

    @Override
    protected String getEntryPointTagName() {
        return "python-web-entry-points";
    }

    @Override
    protected IMatchPointRuleParser getMatchRuleParser() {
        // A new parser is created on every call, so no parser state is shared between calls.
        return new ServletMatchRuleParser();
    }
}
