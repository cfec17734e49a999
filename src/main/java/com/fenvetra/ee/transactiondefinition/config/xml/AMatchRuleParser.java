/*
 * Reads the settings every match-point rule shares from the text of a rule element's child tags
 * and writes some of them back. parseCommon runs each field parser and stores the result on the
 * rule. When a tag's text lookup returns null, the defaults are enabled true, priority 0 and
 * excluded false, and the rule id is left null. writeCommon emits enabled, priority and an
 * optional ruleId.
 */
package com.fenvetra.ee.transactiondefinition.config.xml;

import org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.transactiondefinition.config.xml.boot.TagNames;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriter;

/**
 * Base class to parse/write base information for rule which is common to
 * every rule.
 */
public abstract class AMatchRuleParser implements TagNames{

	public static boolean parseEnabledFlag(Element ruleElement)
	{
		String enabledString = XMLParseUtility.getTextForTagForElement(ruleElement, "enabled");
		// A missing tag means enabled; text that is present goes through Boolean.parseBoolean,
		// which gives true only for "true" in any letter case, so "yes" or "1" yields false.
		return enabledString == null ? true : Boolean.parseBoolean(enabledString);
	}
	
	public static int parsePriorityFlag(Element ruleElement)
	{
		String priorityString = XMLParseUtility.getTextForTagForElement(ruleElement, "priority");
		// A missing tag yields 0, and text that is present is parsed with 0 passed as the
		// fallback.
		return priorityString == null ? 0 : StringOperations.safeParseInteger(priorityString, 0);
	}
	
	public static boolean parseExcluded(Element ruleElement) {
		String excluded = XMLParseUtility.getTextForTagForElement(ruleElement, "excluded");
		return excluded == null ? false : StringOperations.safeParseBoolean(excluded, false);
	}
	
	/**
	 * Sets five fields on the rule, so values it already held are replaced, including by the
	 * defaults when tags are missing.
	 */
	public static void parseCommon(Element ruleElement, IMatchPointRule rule)
	{
		rule.setEnabled(parseEnabledFlag(ruleElement));
		rule.setPriority(parsePriorityFlag(ruleElement));
		rule.setRuleId(parseRuleId(ruleElement));
		rule.setExcluded(parseExcluded(ruleElement));
		rule.setOverrideLockdown(parseOverrideLockdown(ruleElement));
	}
	
	/**
	 * This writes ruleId only when the rule has one, so a missing id is read back as null.
	 * It also skips the excluded and overrideLockdown fields.
	 */
	public static void writeCommon(XMLWriter writer, Element element, IMatchPointRule rule)
	{
		writer.addTextNode(element,"enabled",String.valueOf(rule.isEnabled()));
		writer.addTextNode(element,"priority",String.valueOf(rule.getPriority() ));
		if (rule.getRuleId() != null) {
			writer.addTextNode(element, "ruleId", String.valueOf(rule.getRuleId()));
		}
	}
	
	 public static String parseRuleId(Element ruleElement) 
	    {	    	
	        // The text is returned unparsed, so whatever the lookup gives back, null included,
	        // becomes the rule id.
	        return XMLParseUtility.getTextForTagForElement(ruleElement, "ruleId");
	     }
	 public static boolean parseOverrideLockdown(Element ruleElement)
	 {
		 String overrideLockdown = XMLParseUtility.getTextForTagForElement(ruleElement, "overrideLockdown");
		 // Unlike the other parsers there is no null check here; the raw text goes straight to
		 // safeParseBoolean with false as the fallback.
		 return StringOperations.safeParseBoolean(overrideLockdown, false);
	 }
}
