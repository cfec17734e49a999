package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.HTTPMethod;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * Matches a servlet request against a servlet match rule: HTTP method, URI, host, port, servlet
 * class, and the
 * parameters, headers and cookies the rule names. Every condition the rule sets must hold; a
 * condition the rule leaves out matches anything.
 */
public class ServletMatcher implements IMatchPointRuleMatcher {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ServletMatcher");

    private final TransactionMonitor transactionMonitor;

    public ServletMatcher(TransactionMonitor transactionMonitor) {
        this.transactionMonitor = transactionMonitor;
    }

    public TransactionMatchType matchPayLoad(IMatchPointPayload payload, IMatchPointRule rule, String ruleName, boolean isExcludeRule) {
        // A payload or rule of another kind never matches here, rather than failing a cast.
        if (!(payload instanceof ServletRequest) || !(rule instanceof ServletMatchRule)) {
            return TransactionMatchType.NO_MATCH;
        }
        return matchServlet((ServletRequest) payload, (ServletMatchRule) rule, ruleName);
    }

    public TransactionMatchType matchServlet(ServletRequest request, ServletMatchRule rule, String ruleName) {
        if (request == null || rule == null) {
            return TransactionMatchType.NO_MATCH;
        }
        // The && chain stops at the first failing condition, so parameters, headers and cookies
        // are read only when method, URI, host, port and class already match.
        boolean matched = matchesMethod(request, rule.getHttpMethod())
                && matches(rule.getUri(), request.getUri())
                && matches(rule.getHost(), request.getHost())
                && matches(rule.getPort(), String.valueOf(request.getPort()))
                && matches(rule.getClassName(), request.getClassName())
                && matchesParameters(request, rule.getParameters())
                && matchesHeaders(request, rule.getHeaders())
                && matchesCookies(request, rule.getCookies());
        if (matched && logger.isDebugEnabled()) {
            logger.debug("Servlet rule [" + ruleName + "] matched uri " + request.getUri());
        }
        return matched ? TransactionMatchType.MATCH : TransactionMatchType.NO_MATCH;
    }

    private static boolean matchesMethod(ServletRequest request, HTTPMethod method) {
        if (method == null) {
            return true;
        }
        String requestMethod = request.getHttpMethod();
        // The request method is compared to the enum name without regard to case, so "get" matches
        // GET; a request with no method fails a rule that sets one.
        return requestMethod != null && requestMethod.equalsIgnoreCase(method.name());
    }

    /**
     * A missing condition matches; a set condition needs a value that matches it.
     */
    static boolean matches(StringMatch condition, String value) {
        if (condition == null) {
            return true;
        }
        // A request value that is absent never satisfies a condition the rule does set.
        return value != null && condition.matchString(value);
    }

    private static boolean isExistenceCheck(Object matchType) {
        // Any match type whose text contains "EXIST" counts as a presence-only check; its value
        // condition is then ignored.
        return matchType != null && matchType.toString().contains("EXIST");
    }

    private static boolean matchesParameters(ServletRequest request, HTTPParameterMatchData[] parameters) {
        if (parameters == null) {
            return true;
        }
        for (HTTPParameterMatchData parameter : parameters) {
            // The name's match pattern is used literally as the lookup key; an entry with no name
            // is skipped and so matches.
            String name = parameter.getName() == null ? null : parameter.getName().getMatchPattern();
            if (name == null) {
                continue;
            }
            String[] values = request.getParameterValues(name);
            // A parameter the request lacks fails the rule, presence-only checks included.
            if (values == null || values.length == 0) {
                return false;
            }
            // With repeated parameters one matching value is enough: for ?a=1&a=2, a condition on
            // "2" matches.
            if (!isExistenceCheck(parameter.getMatchType()) && !anyMatches(parameter.getValue(), values)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesHeaders(ServletRequest request, HTTPParameterMatchData[] headers) {
        if (headers == null) {
            return true;
        }
        for (HTTPParameterMatchData header : headers) {
            String name = header.getName() == null ? null : header.getName().getMatchPattern();
            if (name == null) {
                continue;
            }
            // Only the single value getHeader returns is tested, not every value of a repeated
            // header.
            String value = request.getHeader(name);
            if (value == null) {
                return false;
            }
            if (!isExistenceCheck(header.getMatchType()) && !matches(header.getValue(), value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesCookies(ServletRequest request, CookieMatchData[] cookies) {
        if (cookies == null) {
            return true;
        }
        for (CookieMatchData cookie : cookies) {
            String name = cookie.getName() == null ? null : cookie.getName().getMatchPattern();
            if (name == null) {
                continue;
            }
            // A missing cookie fails the rule before its value is looked at.
            String value = request.getCookieValue(name);
            if (value == null) {
                return false;
            }
            if (!isExistenceCheck(cookie.getMatchType()) && !matches(cookie.getValue(), value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean anyMatches(StringMatch condition, String[] values) {
        for (String value : values) {
            if (matches(condition, value)) {
                return true;
            }
        }
        return false;
    }
}
