package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.webservices.WebServiceMatchRule;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Identifies the business transactions of incoming gRPC calls, which are web service entry
 * points: web service rules match the gRPC service and method, and a discovered transaction is
 * named "Service.Method".
 */
@Singleton
public class GrpcTransactionAcceptor extends ATransactionAcceptor {

    private final IMatchPointRuleMatcher matcher = new IMatchPointRuleMatcher() {
        public TransactionMatchType matchPayLoad(IMatchPointPayload payload, IMatchPointRule rule, String ruleName, boolean isExcludeRule) {
            // Only SOAPPayloads and web service rules can match; anything else gives NO_MATCH,
            // never an error.
            if (!(payload instanceof SOAPPayload) || !(rule instanceof WebServiceMatchRule)) {
                return TransactionMatchType.NO_MATCH;
            }
            SOAPPayload soapPayload = (SOAPPayload) payload;
            WebServiceMatchRule wsRule = (WebServiceMatchRule) rule;
            // Both conditions must hold. isExcludeRule is not used, so include and exclude rules
            // are tested the same way.
            return matches(wsRule.getWebServiceName(), soapPayload.getWebServiceName())
                    && matches(wsRule.getOperationName(), soapPayload.getOperationName())
                    ? TransactionMatchType.MATCH : TransactionMatchType.NO_MATCH;
        }
    };

    @Inject
    public GrpcTransactionAcceptor(ATEPConstructorArgs args) {
        super(args.getTransactionMonitor());
    }

    /**
     * A rule with no condition on a field matches any value, null included. A set condition never
     * matches a null value.
     */
    private static boolean matches(StringMatch condition, String value) {
        return condition == null || (value != null && condition.matchString(value));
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
        return matcher;
    }

    @Override
    protected String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload, IConfigHolder configHolder) {
        MatchPointDiscoveryConfig discoveryConfig = configHolder.getTransactionConfig().getDiscoveryConfig();
        // The configured scheme wins when it gives a name. A missing discovery config, a scheme
        // that is not an INamingScheme, or a null name all fall back to service and operation.
        if (discoveryConfig != null && discoveryConfig.getNamingScheme() instanceof INamingScheme) {
            String name = ((INamingScheme) discoveryConfig.getNamingScheme()).getName(matchPointPayload, discoveryConfig.getNamingSchemeProperties());
            if (name != null) {
                return name;
            }
        }
        if (matchPointPayload instanceof SOAPPayload) {
            SOAPPayload payload = (SOAPPayload) matchPointPayload;
            // Service "Greeter" and operation "SayHello" give "Greeter.SayHello"; a null part
            // shows as "null".
            return payload.getWebServiceName() + "." + payload.getOperationName();
        }
        return null;
    }
}
