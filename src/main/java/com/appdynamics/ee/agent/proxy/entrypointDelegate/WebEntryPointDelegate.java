/*
 * Supplies the web variant of the proxy entry-point delegate. It passes the WEB transaction type
 * and the "WEB" key to the base class, gives "native-web-entry-points" as the entry-point tag
 * name, and returns a web match-rule parser when the base asks for one.
 */
package com.appdynamics.ee.agent.proxy.entrypointDelegate;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.AProxyEntryPointDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.web.WebMatchRuleParser;

public class WebEntryPointDelegate extends AProxyEntryPointDelegate {

    public WebEntryPointDelegate() {
        super(BusinessTransactionType.WEB, "WEB");
    }

    @Override
    protected String getEntryPointTagName() {
        return "native-web-entry-points";
    }

    @Override
    protected IMatchPointRuleParser getMatchRuleParser() {
        // A new parser is built on every call; none is cached in this class.
        return new WebMatchRuleParser();
    }
}
