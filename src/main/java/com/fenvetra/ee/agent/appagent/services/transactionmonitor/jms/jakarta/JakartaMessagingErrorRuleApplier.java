/*
 * Installs and removes the Jakarta Messaging error rules through a RuleSetApplier built in the
 * constructor from the injected engine service and rule set. bindInterceptors has an empty body,
 * so this class registers no interceptor instance, unlike the entry-rule applier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JakartaMessagingErrorRuleApplier implements IRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JakartaMessagingErrorRuleApplier");

    private final RuleSetApplier ruleSetApplier;

    @Inject
    public JakartaMessagingErrorRuleApplier(IBCIEngineService ibciEngineService,
                                            JakartaMessagingErrorRules jakartaMessagingErrorRules) {
        ruleSetApplier = new RuleSetApplier(logger, ibciEngineService, jakartaMessagingErrorRules.getRuleSet());
    }

    /**
     * Calling this has no effect; apply and unapply do not depend on it.
     */
    @Override
    public void bindInterceptors() {

    }

    @Override
    public void apply() {
        // apply and unapply each act on the whole connection-factory rule set at once.
        ruleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        ruleSetApplier.unapplyRules();
    }
}
