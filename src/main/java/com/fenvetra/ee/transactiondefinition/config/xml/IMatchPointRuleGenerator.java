package com.fenvetra.ee.transactiondefinition.config.xml;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import org.w3c.dom.Element;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Writes one kind of match rule as an XML element that the matching parser reads back.
 */
public interface IMatchPointRuleGenerator {

    /**
     * The element must read back through the parser that has the same tag name.
     */
    Element toXML(IMatchPointRule rule) throws ParserConfigurationException;

    /**
     * Must equal the tag name of the parser that reads this kind of rule.
     */
    String getMatchRuleTagName();
}
