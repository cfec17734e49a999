/*
 * Builds the XML element for a match-point rule: toXML writes the settings shared by all rules,
 * then calls the subclass's addMatchRuleDetail with the same writer and element to append the
 * rule-specific children, and the subclass also supplies the element's tag name.
 */
package com.fenvetra.ee.transactiondefinition.config.xml;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.transactiondefinition.config.xml.boot.TagNames;
import com.fenvetra.ee.util.xml.XMLWriter;

public abstract class AMatchRuleGenerator implements TagNames, IMatchPointRuleGenerator
{
	@Override
	public Element toXML(IMatchPointRule rule) throws ParserConfigurationException{


		XMLWriter writer= new XMLWriter();
		//common elements
		String ruleId = String.valueOf(rule.getRuleId());

		Element element = writer.createElement(getMatchRuleTagName());
		writer.addTextNode(element,"enabled",String.valueOf(rule.isEnabled()));
		writer.addTextNode(element,"priority", String.valueOf(rule.getPriority()));
		// String.valueOf never returns null and turns a null id into the text "null", so it is the
		// equals test that omits a missing id; an id whose text really is "null" is omitted as
		// well.
		if(ruleId!=null && !ruleId.equals("null"))
		   writer.addTextNode(element,"ruleId",ruleId );

		// Written only when true; the parser reads a missing tag as false, so a round trip keeps
		// the value.
		if(rule.isOverrideLockdown())
			writer.addTextNode(element, "overrideLockdown", rule.isOverrideLockdown());

		writer.addTextNode(element,"excluded",String.valueOf(rule.isExcluded()));

		// The detail children are appended after the common ones, so they follow them in document
		// order.
		addMatchRuleDetail(writer, element, rule);

		return element;

	}

	@Override
	public abstract String getMatchRuleTagName();

	//Method is responsible for adding the detailed information for the rules which is different for each rule
	public abstract Element addMatchRuleDetail(XMLWriter writer, Element element, IMatchPointRule rule) throws ParserConfigurationException;
	
}
