package com.fenvetra.ee.transactiondefinition.config.xml.http.servlet;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.HTTPMethod;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.transactiondefinition.config.xml.web.WebMatchRuleParser;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.web.WebMatchRule;
import org.junit.Test;
import org.w3c.dom.Element;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A servlet match rule written as XML reads back as the same rule, and the rule it reads matches
 * requests as the original did.
 */
public class ServletMatchRuleXmlRoundTripTest {

    @Test
    public void servletRuleRoundTrips() throws Exception {
        ServletMatchRule rule = new ServletMatchRule();
        // Each common field is set away from its default, so the round trip shows it is both
        // written and read.
        rule.setEnabled(false);
        rule.setPriority(7);
        rule.setRuleId("rule-1");
        rule.setExcluded(true);
        rule.setHttpMethod(HTTPMethod.POST);
        StringMatch uri = new StringMatch(StringMatchType.STARTSWITH, "/shop");
        // Inverse turns the match around: "/shop/cart" starts with /shop, yet fails to match.
        uri.setInverse(true);
        rule.setUri(uri);
        rule.setParameters(new HTTPParameterMatchData[] {
                new HTTPParameterMatchData(ParameterMatchType.COMPARE_VALUE,
                        new StringMatch(StringMatchType.EQUALS, "action"), new StringMatch(StringMatchType.INLIST, "buy,sell"))});
        rule.setCookies(new CookieMatchData[] {
                new CookieMatchData(ParameterMatchType.CHECK_FOR_EXISTENCE, new StringMatch(StringMatchType.EQUALS, "session"), null)});
        rule.setRuleProperties(new NameValuePair[] {new NameValuePair("segment-length", "2")});

        Element xml = new ServletMatchRuleGenerator().toXML(rule);
        ServletMatchRule read = (ServletMatchRule) new ServletMatchRuleParser().parse(xml);

        assertFalse(read.isEnabled());
        assertEquals(7, read.getPriority());
        assertEquals("rule-1", read.getRuleId());
        assertTrue(read.isExcluded());
        assertEquals(HTTPMethod.POST, read.getHttpMethod());
        assertEquals(uri, read.getUri());
        assertArrayEquals(rule.getParameters(), read.getParameters());
        assertEquals(ParameterMatchType.CHECK_FOR_EXISTENCE, read.getCookies()[0].getMatchType());
        assertNull(read.getCookies()[0].getValue());
        assertArrayEquals(rule.getRuleProperties(), read.getRuleProperties());
        // A field never set reads back as null.
        assertNull(read.getHost());
        assertFalse(read.getUri().matchString("/shop/cart"));
        assertTrue(read.getParameters()[0].getValue().matchString("sell"));
    }

    @Test
    public void missingCommonTagsTakeTheirDefaults() throws Exception {
        ServletMatchRule rule = new ServletMatchRule();
        rule.setUri(new StringMatch(StringMatchType.EQUALS, "/login"));
        Element xml = new ServletMatchRuleGenerator().toXML(rule);
        // Removing the common tags shows the defaults a parse falls back to: enabled true,
        // priority 0, no rule id, not excluded.
        for (String tag : new String[] {"enabled", "priority", "ruleId", "excluded"}) {
            // The node list is fetched again each time, so every occurrence of the tag is removed.
            while (xml.getElementsByTagName(tag).getLength() > 0) {
                xml.removeChild(xml.getElementsByTagName(tag).item(0));
            }
        }

        // The generic web parser still yields a ServletMatchRule from servlet XML.
        ServletMatchRule read = (ServletMatchRule) new WebMatchRuleParser().parse(xml);

        assertTrue(read instanceof WebMatchRule);
        assertTrue(read.isEnabled());
        assertEquals(0, read.getPriority());
        assertNull(read.getRuleId());
        assertFalse(read.isExcluded());
        assertTrue(read.getUri().matchString("/login"));
    }
}
