package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionAcceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.HTTPMethod;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The servlet entry point names a business transaction from the request it intercepted: the
 * request object is read by reflection the way a servlet container's request is, through the
 * ServletRequest payload, and named by the servlet naming scheme; custom servlet rules match the
 * same payload.
 */
public class ServletNamingSchemeParserTest {

    /** A request with the servlet API's accessor names, as a container would hand it in. */
    public static class FakeHttpServletRequest {
        private final String method;
        private final String uri;
        private final String query;
        private final Map<String, String> headers = new HashMap<String, String>();

        public FakeHttpServletRequest(String method, String uri, String query) {
            this.method = method;
            this.uri = uri;
            this.query = query;
        }

        public String getMethod() {
            return method;
        }

        public String getRequestURI() {
            return uri;
        }

        public String getQueryString() {
            return query;
        }

        /**
         * The headers map is never filled, so every header lookup returns null.
         */
        public String getHeader(String name) {
            return headers.get(name);
        }

        /**
         * Only a query string that begins with "name=" is recognised, and the whole rest is the
         * value: "store=berlin" gives ["berlin"], but "a=1&b=2" asked for "a" gives ["1&b=2"].
         * Anything else gives null, as the servlet API does for an absent parameter.
         */
        public String[] getParameterValues(String name) {
            if (query != null && query.startsWith(name + "=")) {
                return new String[]{query.substring(name.length() + 1)};
            }
            return null;
        }
    }

    private static ServletRequest payloadFor(Object request) {
        // A bare Object stands for the servlet, and the class name is the one the payload reports
        // for it.
        return new ServletRequest().init(request, new Object(), "com.shop.CartServlet");
    }

    /**
     * Every name is produced by the "uri" scheme; properties may be null, which the short-URI test
     * relies on for the defaults.
     */
    private static String name(Object request, Map<String, String> properties) {
        INamingScheme scheme = new ServletNamingSchemeParser().parseNamingScheme("uri");
        return scheme.getName(payloadFor(request), properties);
    }

    @Test
    public void servletEntryNamesTheTransactionFromTheFirstTwoUriSegments() {
        // The servlet entry's delegate hands its naming scheme parser to the acceptor, which names
        // a discovered transaction with the configured scheme ("uri", no properties).
        ServletTransactionAcceptor acceptor = new ServletTransactionAcceptor(null, null);
        // Of the delegate's collaborators only the naming scheme parser is given; the others are
        // null.
        ServletEntryPointDelegate delegate = new ServletEntryPointDelegate(null, null, new ServletNamingSchemeParser(), null);
        DiscoveryNamingConfig namingConfig = new DiscoveryNamingConfig();
        namingConfig.setNamingSchemeType("uri");

        FakeHttpServletRequest request = new FakeHttpServletRequest("GET", "/shop/cart/items/42", null);
        // With no properties the first two segments of "/shop/cart/items/42" are kept, giving
        // "/shop/cart".
        assertEquals("/shop/cart", acceptor.getNameFromConfiguredNamingScheme(payloadFor(request), namingConfig, delegate, false));
    }

    @Test
    public void namingPropertiesChooseSegmentsAndSuffix() {
        FakeHttpServletRequest request = new FakeHttpServletRequest("POST", "/shop/cart/items/42", "store=berlin");
        Map<String, String> lastThree = new HashMap<String, String>();
        lastThree.put(ServletNamingSchemeParser.URI_LENGTH, ServletNamingSchemeParser.LAST_N_SEGMENTS);
        lastThree.put(ServletNamingSchemeParser.SEGMENT_LENGTH, "3");
        // LAST_N_SEGMENTS with length 3 counts from the end: "/shop/cart/items/42" gives
        // "/cart/items/42".
        assertEquals("/cart/items/42", name(request, lastThree));

        Map<String, String> byMethod = new HashMap<String, String>();
        byMethod.put(ServletNamingSchemeParser.URI_SUFFIX_SCHEME, ServletNamingSchemeParser.SUFFIX_HTTP_METHOD);
        // The suffix is appended after a '.' to the default two-segment name; the query string
        // plays no part in the URI portion.
        assertEquals("/shop/cart.POST", name(request, byMethod));

        Map<String, String> byParameter = new HashMap<String, String>();
        byParameter.put(ServletNamingSchemeParser.URI_SUFFIX_SCHEME, ServletNamingSchemeParser.SUFFIX_PARAMETER);
        byParameter.put(ServletNamingSchemeParser.SUFFIX_KEY, "store");
        // The suffix is the value of the parameter named by SUFFIX_KEY, read through
        // getParameterValues from "store=berlin".
        assertEquals("/shop/cart.berlin", name(request, byParameter));
    }

    @Test
    public void shortUrisStayWholeAndUnknownSchemesGiveNoName() {
        // A URI with fewer segments than asked for is kept whole, so the root stays "/".
        assertEquals("/", name(new FakeHttpServletRequest("GET", "/", null), null));
        // Text after '?' in the URI is not counted as segments, so "/login?next=/a/b" names
        // "/login", not "/login?next=".
        assertEquals("/login", name(new FakeHttpServletRequest("GET", "/login?next=/a/b", null), null));
        // A scheme name the parser doesn't know yields null rather than a default scheme.
        assertNull(new ServletNamingSchemeParser().parseNamingScheme("no-such-scheme"));
    }

    @Test
    public void servletRuleMatchesMethodAndUri() {
        ServletMatchRule rule = new ServletMatchRule();
        rule.setHttpMethod(HTTPMethod.POST);
        // Both conditions must hold: method POST and a URI starting with "/shop/cart".
        rule.setUri(new StringMatch(StringMatchType.STARTSWITH, "/shop/cart"));
        ServletMatcher matcher = new ServletMatcher(null);

        assertEquals(TransactionMatchType.MATCH,
                matcher.matchServlet(payloadFor(new FakeHttpServletRequest("POST", "/shop/cart/items", null)), rule, "checkout"));
        assertEquals(TransactionMatchType.NO_MATCH,
                matcher.matchServlet(payloadFor(new FakeHttpServletRequest("GET", "/shop/cart/items", null)), rule, "checkout"));
        assertEquals(TransactionMatchType.NO_MATCH,
                matcher.matchServlet(payloadFor(new FakeHttpServletRequest("POST", "/account", null)), rule, "checkout"));
    }
}
