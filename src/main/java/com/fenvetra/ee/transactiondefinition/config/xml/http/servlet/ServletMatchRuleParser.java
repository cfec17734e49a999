package com.fenvetra.ee.transactiondefinition.config.xml.http.servlet;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.HTTPMethod;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.AMatchRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

import static com.fenvetra.ee.transactiondefinition.config.xml.MatchRuleXMLHelper.child;
import static com.fenvetra.ee.transactiondefinition.config.xml.MatchRuleXMLHelper.childText;
import static com.fenvetra.ee.transactiondefinition.config.xml.MatchRuleXMLHelper.children;
import static com.fenvetra.ee.transactiondefinition.config.xml.MatchRuleXMLHelper.parseProperties;
import static com.fenvetra.ee.transactiondefinition.config.xml.MatchRuleXMLHelper.parseStringMatch;

/**
 * Reads a servlet match rule:
 * <pre>
 * &lt;servlet-rule&gt;
 *   &lt;enabled&gt;true&lt;/enabled&gt;&lt;priority&gt;1&lt;/priority&gt;...
 *   &lt;http-method&gt;POST&lt;/http-method&gt;
 *   &lt;uri filter-type="STARTSWITH" filter-value="/shop"/&gt;
 *   &lt;host .../&gt;&lt;port .../&gt;&lt;class-name .../&gt;
 *   &lt;parameters&gt;&lt;parameter match-type="COMPARE_VALUE"&gt;&lt;name .../&gt;&lt;value .../&gt;&lt;/parameter&gt;&lt;/parameters&gt;
 *   &lt;headers&gt;&lt;header ...&gt;...&lt;/header&gt;&lt;/headers&gt;
 *   &lt;cookies&gt;&lt;cookie ...&gt;...&lt;/cookie&gt;&lt;/cookies&gt;
 *   &lt;properties&gt;&lt;property name="..." value="..."/&gt;&lt;/properties&gt;
 *   &lt;split-config class-name="..." method-name="..." split-operation="..." split-operation-type="1"/&gt;
 * &lt;/servlet-rule&gt;
 * </pre>
 */
public class ServletMatchRuleParser extends AMatchRuleParser implements IMatchPointRuleParser {

    /**
     * Element name this parser handles; subclasses override it to read a different rule element
     * with the same parsing.
     */
    @Override
    public String getMatchRuleTagName() {
        return SERVLET_RULE;
    }

    @Override
    public IMatchPointRule parse(Element ruleElement) {
        // Subclasses override createRule, so this same parsing fills their own rule type.
        ServletMatchRule rule = createRule();
        parseCommon(ruleElement, rule);
        // Common fields are read first, then the HTTP conditions.
        parseHTTPConditions(ruleElement, rule);
        return rule;
    }

    /** The rule object this parser fills. */
    protected ServletMatchRule createRule() {
        return new ServletMatchRule();
    }

    /**
     * Reads the HTTP conditions into the rule; a method name that is not an HTTP method is
     * ignored.
     */
    public static void parseHTTPConditions(Element ruleElement, ServletMatchRule rule) {
        // A missing or empty http-method leaves the method as createRule set it. Case is ignored,
        // so "post" gives POST.
        String method = childText(ruleElement, HTTP_METHOD);
        if (method != null && !method.isEmpty()) {
            try {
                rule.setHttpMethod(HTTPMethod.valueOf(method.toUpperCase()));
            } catch (IllegalArgumentException e) {
                // An unknown method name clears the method and does not fail the rule.
                rule.setHttpMethod(null);
            }
        }
        rule.setUri(parseStringMatch(ruleElement, URI));
        rule.setHost(parseStringMatch(ruleElement, HOST));
        rule.setPort(parseStringMatch(ruleElement, PORT));
        rule.setClassName(parseStringMatch(ruleElement, CLASS_NAME));
        rule.setParameters(parseParameterMatches(child(ruleElement, PARAMETERS), PARAMETER));
        rule.setHeaders(parseParameterMatches(child(ruleElement, HEADERS), HEADER));
        // A missing cookies element leaves cookies unset, and an empty one gives an empty array.
        // Entries are read like parameters and then copied into cookie match data.
        HTTPParameterMatchData[] cookies = parseParameterMatches(child(ruleElement, COOKIES), COOKIE);
        if (cookies != null) {
            CookieMatchData[] cookieMatches = new CookieMatchData[cookies.length];
            for (int i = 0; i < cookies.length; i++) {
                cookieMatches[i] = new CookieMatchData(cookies[i].getMatchType(), cookies[i].getName(), cookies[i].getValue());
            }
            rule.setCookies(cookieMatches);
        }
        rule.setRuleProperties(parseProperties(ruleElement));
        Element split = child(ruleElement, SPLIT_CONFIG);
        // DOM getAttribute returns "" for a missing attribute, so emptyToNull turns absent names
        // into null. A missing or non-numeric split-operation-type falls back to 0, and a missing
        // or non-numeric parameter-index falls back to -1.
        if (split != null) {
            SplitConfig splitConfig = new SplitConfig();
            splitConfig.setClassName(emptyToNull(split.getAttribute(CLASS_NAME)));
            splitConfig.setMethodName(emptyToNull(split.getAttribute(METHOD_NAME)));
            splitConfig.setSplitOperation(emptyToNull(split.getAttribute(SPLIT_OPERATION)));
            splitConfig.setSplitOperationType(parseInt(split.getAttribute(SPLIT_OPERATION_TYPE), 0));
            splitConfig.setParameterIndex(parseInt(split.getAttribute(PARAMETER_INDEX), -1));
            rule.setMethodSplitConfig(splitConfig);
        }
    }

    /**
     * Returns null when the container element is absent, and an empty array when it has no
     * matching children. Callers can tell "not configured" from "configured empty".
     */
    private static HTTPParameterMatchData[] parseParameterMatches(Element holder, String tagName) {
        if (holder == null) {
            return null;
        }
        List<HTTPParameterMatchData> matches = new ArrayList<HTTPParameterMatchData>();
        for (Element element : children(holder, tagName)) {
            String matchType = element.getAttribute(MATCH_TYPE);
            // A missing match-type attribute reads as "" and defaults to COMPARE_VALUE. The value
            // is trimmed and upper-cased, so " compare_value " works, but an unknown name throws
            // IllegalArgumentException from valueOf.
            ParameterMatchType type = matchType.isEmpty() ? ParameterMatchType.COMPARE_VALUE
                    : ParameterMatchType.valueOf(matchType.trim().toUpperCase());
            matches.add(new HTTPParameterMatchData(type, parseStringMatch(element, NAME), parseStringMatch(element, VALUE)));
        }
        return matches.toArray(new HTTPParameterMatchData[matches.size()]);
    }

    private static String emptyToNull(String text) {
        return text == null || text.isEmpty() ? null : text;
    }

    /**
     * Trims before parsing, so " 3 " gives 3. Empty, null or non-numeric text gives the fallback.
     */
    private static int parseInt(String text, int fallback) {
        try {
            return text == null || text.isEmpty() ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
