package com.fenvetra.ee.transactiondefinition.config.xml.web;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.web.WebMatchRule;
import com.fenvetra.ee.transactiondefinition.config.xml.http.servlet.ServletMatchRuleParser;

/**
 * Reads a web match rule (web server and PHP web entry points): a {@code <web-rule>} element with
 * the same HTTP conditions as a servlet rule.
 */
public class WebMatchRuleParser extends ServletMatchRuleParser {

    @Override
    public String getMatchRuleTagName() {
        return WEB_RULE;
    }

    /**
     * The inherited parse calls this, so a web rule gets exactly the servlet rule's HTTP
     * conditions.
     */
    @Override
    protected ServletMatchRule createRule() {
        return new WebMatchRule();
    }
}
