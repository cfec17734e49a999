package com.fenvetra.ee.transactiondefinition.config.xml;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import org.w3c.dom.Element;

/**
 * Reads one kind of match rule from its XML element.
 */
public interface IMatchPointRuleParser {

    /** Name of the element this parser reads. */
    String getMatchRuleTagName();

    /**
     * Reads the rule the element describes, with the common fields (enabled, priority, rule id,
     * excluded, override lockdown) and the rule's own conditions.
     */
    IMatchPointRule parse(Element ruleElement);
}
