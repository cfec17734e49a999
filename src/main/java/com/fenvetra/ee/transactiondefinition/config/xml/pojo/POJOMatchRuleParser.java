package com.fenvetra.ee.transactiondefinition.config.xml.pojo;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.AMatchRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

import static com.fenvetra.ee.transactiondefinition.config.xml.MatchRuleXMLHelper.childText;
import static com.fenvetra.ee.transactiondefinition.config.xml.MatchRuleXMLHelper.children;
import static com.fenvetra.ee.transactiondefinition.config.xml.MatchRuleXMLHelper.parseStringMatch;

/**
 * Reads a POJO match rule:
 * <pre>
 * &lt;pojo-rule&gt;
 *   &lt;enabled&gt;true&lt;/enabled&gt;...
 *   &lt;match-class-type&gt;IMPLEMENTS_INTERFACE&lt;/match-class-type&gt;
 *   &lt;class-match filter-type="EQUALS" filter-value="com.acme.Job"/&gt;
 *   &lt;method-match filter-type="EQUALS" filter-value="run"/&gt; (one per method)
 *   &lt;display-name&gt;Jobs&lt;/display-name&gt;&lt;background&gt;true&lt;/background&gt;
 *   &lt;split-config split-operation="getName()" split-operation-type="1" parameter-index="0"/&gt;
 * &lt;/pojo-rule&gt;
 * </pre>
 */
public class POJOMatchRuleParser extends AMatchRuleParser implements IMatchPointRuleParser {

    @Override
    public String getMatchRuleTagName() {
        return POJO_RULE;
    }

    @Override
    public IMatchPointRule parse(Element ruleElement) {
        POJOMatchRule rule = new POJOMatchRule();
        parseCommon(ruleElement, rule);
        // A missing or empty match-class-type defaults to MATCHES_CLASS. The value is upper-cased
        // but not trimmed, and an unknown name throws IllegalArgumentException.
        String classType = childText(ruleElement, MATCH_CLASS_TYPE);
        rule.setMatchClassType(classType == null || classType.isEmpty() ? POJOMatchType.MATCHES_CLASS
                : POJOMatchType.valueOf(classType.toUpperCase()));
        rule.setClassMatch(parseStringMatch(ruleElement, CLASS_MATCH));
        List<StringMatch> methods = new ArrayList<StringMatch>();
        // method-match elements that parse to null are dropped. With none left the rule gets an
        // empty array, not null.
        for (Element method : children(ruleElement, METHOD_MATCH)) {
            StringMatch match = parseStringMatch(method);
            if (match != null) {
                methods.add(match);
            }
        }
        rule.setMethodMatch(methods.toArray(new StringMatch[methods.size()]));
        rule.setDisplayName(childText(ruleElement, DISPLAY_NAME));
        // parseBoolean is true only for "true" in any case, so a missing background element gives
        // false.
        rule.setBackground(Boolean.parseBoolean(childText(ruleElement, BACKGROUND)));
        List<SplitConfig> splits = new ArrayList<SplitConfig>();
        // Every split-config element is read, but only its operation, operation type and parameter
        // index. The type falls back to 0 and the index to -1.
        for (Element split : children(ruleElement, SPLIT_CONFIG)) {
            SplitConfig config = new SplitConfig();
            config.setSplitOperation(split.getAttribute(SPLIT_OPERATION).isEmpty() ? null : split.getAttribute(SPLIT_OPERATION));
            config.setSplitOperationType(parseInt(split.getAttribute(SPLIT_OPERATION_TYPE), 0));
            config.setParameterIndex(parseInt(split.getAttribute(PARAMETER_INDEX), -1));
            splits.add(config);
        }
        // With no split-config elements the rule's split config is left unset rather than set to
        // an empty array.
        if (!splits.isEmpty()) {
            rule.setSplitConfig(splits.toArray(new SplitConfig[splits.size()]));
        }
        return rule;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return text == null || text.isEmpty() ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
