package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.RestPayload;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.webservices.WebServiceMatchRule;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Identifies the business transactions of REST (JAX-RS) resource calls, which are web service
 * entry points: web service rules match the resource class (service) and resource method
 * (operation), and a discovered transaction is named from the resource's @Path values
 * ("/orders/{id}" of class "/orders" and method "{id}") followed by the HTTP method, or from the
 * request URI when the resource has no @Path.
 */
@Singleton
public class JaxRsTransactionAcceptor extends ATransactionAcceptor {

    /**
     * Holds no state, so one instance serves every match.
     */
    private final IMatchPointRuleMatcher restMatcher = new RestMatcher();

    @Inject
    public JaxRsTransactionAcceptor(ATEPConstructorArgs args) {
        super(args.getTransactionMonitor());
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.WEB_SERVICE;
    }

    @Override
    protected String getTransactionEntryPointType() {
        return "WEB_SERVICE";
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return restMatcher;
    }

    /**
     * The configured naming scheme when there is one, else the resource path and HTTP method.
     */
    @Override
    protected String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload, IConfigHolder configHolder) {
        // The configured scheme wins only when it is an INamingScheme and yields a non-null name.
        // Otherwise the path-based name is used.
        MatchPointDiscoveryConfig discoveryConfig = configHolder.getTransactionConfig().getDiscoveryConfig();
        if (discoveryConfig != null && discoveryConfig.getNamingScheme() instanceof INamingScheme) {
            String name = ((INamingScheme) discoveryConfig.getNamingScheme()).getName(matchPointPayload, discoveryConfig.getNamingSchemeProperties());
            if (name != null) {
                return name;
            }
        }
        // Other payload types get no fallback name.
        if (matchPointPayload instanceof RestPayload) {
            return nameOf((RestPayload) matchPointPayload);
        }
        return null;
    }

    static String nameOf(RestPayload payload) {
        // The class @Path comes before the method @Path. The request URI is used only when neither
        // gives a segment.
        String path = joinPaths(payload.getClassAnnotation(), payload.getMethodAnnotation());
        if (path == null) {
            path = payload.getRestURI();
        }
        if (path == null) {
            return null;
        }
        String method = payload.getHttpMethod();
        // "/orders/{id}" with GET gives "/orders/{id}.GET". A null or empty HTTP method leaves the
        // path alone.
        return method == null || method.isEmpty() ? path : path + "." + method;
    }

    /**
     * "/a" and "b/" give "/a/b"; either may be missing, both missing gives null.
     */
    static String joinPaths(String classPath, String methodPath) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { classPath, methodPath }) {
            if (part == null) {
                continue;
            }
            // Whitespace is trimmed, then every leading and trailing slash is stripped: " //a// "
            // becomes "a". A part made only of slashes ends empty and adds nothing.
            String trimmed = part.trim();
            while (trimmed.startsWith("/")) {
                trimmed = trimmed.substring(1);
            }
            while (trimmed.endsWith("/")) {
                trimmed = trimmed.substring(0, trimmed.length() - 1);
            }
            if (!trimmed.isEmpty()) {
                sb.append('/').append(trimmed);
            }
        }
        // Null rather than "" when nothing is left, so nameOf falls back to the request URI.
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Web service rules on REST calls: the service name matches the resource class, the
     * operation name the resource method; a condition the rule leaves out matches anything.
     */
    static class RestMatcher implements IMatchPointRuleMatcher {

        public TransactionMatchType matchPayLoad(IMatchPointPayload payload, IMatchPointRule rule, String ruleName, boolean isExcludeRule) {
            // Other payload or rule types never match.
            if (!(payload instanceof RestPayload) || !(rule instanceof WebServiceMatchRule)) {
                return TransactionMatchType.NO_MATCH;
            }
            RestPayload restPayload = (RestPayload) payload;
            WebServiceMatchRule wsRule = (WebServiceMatchRule) rule;
            boolean matched = matches(wsRule.getWebServiceName(), restPayload.getResourceClassName())
                    && matches(wsRule.getOperationName(), restPayload.getMethodName());
            return matched ? TransactionMatchType.MATCH : TransactionMatchType.NO_MATCH;
        }

        private static boolean matches(StringMatch condition, String value) {
            // A missing condition matches anything, but a present condition never matches a null
            // value.
            return condition == null || (value != null && condition.matchString(value));
        }
    }
}
