package com.fenvetra.ee.transactiondefinition.config.xml.http.servlet;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.AMatchRuleGenerator;
import com.fenvetra.ee.util.xml.XMLWriter;
import org.w3c.dom.Element;

import static com.fenvetra.ee.transactiondefinition.config.xml.MatchRuleXMLHelper.addProperties;
import static com.fenvetra.ee.transactiondefinition.config.xml.MatchRuleXMLHelper.addStringMatch;
import static com.fenvetra.ee.transactiondefinition.config.xml.MatchRuleXMLHelper.addText;

/**
 * Writes a servlet match rule in the form {@link ServletMatchRuleParser} reads.
 */
public class ServletMatchRuleGenerator extends AMatchRuleGenerator {

    @Override
    public String getMatchRuleTagName() {
        return SERVLET_RULE;
    }

    @Override
    public Element addMatchRuleDetail(XMLWriter writer, Element element, IMatchPointRule matchRule) {
        // Cast without a check: any rule other than a servlet rule throws ClassCastException here.
        ServletMatchRule rule = (ServletMatchRule) matchRule;
        // A null method writes no element; otherwise the element holds the enum constant's name.
        addText(element, HTTP_METHOD, rule.getHttpMethod() == null ? null : rule.getHttpMethod().name());
        // A null match writes no element, so the parser sees that condition as absent.
        addStringMatch(element, URI, rule.getUri());
        addStringMatch(element, HOST, rule.getHost());
        addStringMatch(element, PORT, rule.getPort());
        addStringMatch(element, CLASS_NAME, rule.getClassName());
        // Each list goes in its own holder element. A null array writes no holder; an empty array
        // writes an empty holder.
        addParameterMatches(element, PARAMETERS, PARAMETER, rule.getParameters());
        addParameterMatches(element, HEADERS, HEADER, rule.getHeaders());
        addParameterMatches(element, COOKIES, COOKIE, rule.getCookies());
        addProperties(element, rule.getRuleProperties());
        SplitConfig split = rule.getMethodSplitConfig();
        if (split != null) {
            Element splitElement = element.getOwnerDocument().createElement(SPLIT_CONFIG);
            setIfPresent(splitElement, CLASS_NAME, split.getClassName());
            setIfPresent(splitElement, METHOD_NAME, split.getMethodName());
            setIfPresent(splitElement, SPLIT_OPERATION, split.getSplitOperation());
            // Type and index are always written, while the three text fields are written only when
            // present.
            splitElement.setAttribute(SPLIT_OPERATION_TYPE, String.valueOf(split.getSplitOperationType()));
            splitElement.setAttribute(PARAMETER_INDEX, String.valueOf(split.getParameterIndex()));
            element.appendChild(splitElement);
        }
        return element;
    }

    private static void addParameterMatches(Element parent, String holderTag, String tagName, HTTPParameterMatchData[] matches) {
        if (matches == null) {
            return;
        }
        Element holder = parent.getOwnerDocument().createElement(holderTag);
        for (HTTPParameterMatchData match : matches) {
            Element element = parent.getOwnerDocument().createElement(tagName);
            // match-type is an attribute of the entry itself; the name and value are child string
            // matches.
            if (match.getMatchType() != null) {
                element.setAttribute(MATCH_TYPE, match.getMatchType().name());
            }
            addStringMatch(element, NAME, match.getName());
            addStringMatch(element, VALUE, match.getValue());
            holder.appendChild(element);
        }
        parent.appendChild(holder);
    }

    /**
     * Skips null values, so the attribute is left out rather than written empty.
     */
    private static void setIfPresent(Element element, String attribute, String value) {
        if (value != null) {
            element.setAttribute(attribute, value);
        }
    }
}
