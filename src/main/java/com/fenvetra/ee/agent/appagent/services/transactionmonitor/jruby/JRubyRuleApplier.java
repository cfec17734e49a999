package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jruby;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.Collections;

/**
 * The JRuby rule: Ruby's Net::HTTP#request, as JRuby compiles it into a Java class whose name
 * contains "Net::HTTP", is an HTTP exit call (JRubyHttpNetExitInterceptor reads host, port and
 * path from the Ruby objects and adds the correlation header to the request's headers).
 */
public class JRubyRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jruby.JRubyRuleApplier");

    private final RuleSetApplier ruleSetApplier;

    public JRubyRuleApplier(IBCIEngineService bciEngine) {
        // Both matches are substring matches ("Net::HTTP", then "request"), so JRuby's generated
        // class and method names need only contain these words.
        TransformationRule rule = new TransformationRule(new MatchClassNameFilter(
                new StringMatchBoot(StringMatchBootType.CONTAINS, "Net::HTTP"),
                new StringMatchBoot(StringMatchBootType.CONTAINS, "request")), JRubyHttpNetExitInterceptor.class);
        // The rule set is named after this class; apply and unapply act on this one set.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine,
                new RuleSet(JRubyRuleApplier.class.getName(), Collections.singleton(rule)));
    }

    @Override
    public void bindInterceptors() {
        // With no injector yet, no interceptor instance is bound, though apply() still installs
        // the rule.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jRubyHttpNetExitInterceptor());
        }
    }

    @Override
    public void apply() {
        ruleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        ruleSetApplier.unapplyRules();
    }
}
