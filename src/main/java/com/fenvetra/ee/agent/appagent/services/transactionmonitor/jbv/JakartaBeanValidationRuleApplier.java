/*
 * Controls whether the Jakarta Bean Validation marker rules are active in the BCI engine. The
 * constructor builds a fixed rule set of two rules, one per validator interface, both pointing at
 * JakartaBeanValidationMarkerInterceptor, and wraps it in a RuleSetApplier. It also links itself
 * into JakartaBeanValidationConfiguration so that flag changes reach rulesChanged. apply, unapply
 * and rulesChanged each read the current flag before acting. bindInterceptors hands the injector's
 * marker interceptor instance to the fast interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jbv;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JakartaBeanValidationRuleApplier implements IRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jbv.JakartaBeanValidationRuleApplier");

    private final RuleSetApplier ruleSetApplier;
    private final JakartaBeanValidationConfiguration jakartaBeanValidationConfiguration;

    @Inject
    public JakartaBeanValidationRuleApplier(IBCIEngineService bciEngine, JakartaBeanValidationConfiguration jakartaBeanValidationConfiguration) {
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, createJakartaBeanValidationRules());
        // Once this link is made, the configuration can call rulesChanged on this applier; before
        // it, the configuration's applier reference is unset.
        jakartaBeanValidationConfiguration.setJakartaBeanValidationRuleApplier(this);
        this.jakartaBeanValidationConfiguration = jakartaBeanValidationConfiguration;
    }

    @Override
    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // If no injector exists yet, nothing is bound and the call does nothing.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jakartaBeanValidationMarkerInterceptor());
        }
    }

    @Override
    public void apply() {
        // apply only adds rules when the flag is on. When it is off, apply logs and leaves any
        // existing rules untouched.
        if (jakartaBeanValidationConfiguration.isJakartaBeanValidationEnabled()) {
            ruleSetApplier.applyRules();
        } else {
            logger.info("Jakarta Bean Validation instrumentation is not applied");
        }
    }

    @Override
    public void unapply() {
        // unapply mirrors apply: it removes rules only when the flag is off. For example, with the
        // flag true, unapply only logs and the rules stay in place.
        if (!jakartaBeanValidationConfiguration.isJakartaBeanValidationEnabled()) {
            ruleSetApplier.unapplyRules();
        } else {
            logger.info("Jakarta Bean Validation instrumentation not removed if already applied");
        }
    }

    public void rulesChanged() {
        // Called after the flag flips, so the new value picks the action: true applies the rules
        // and false removes them.
        if (jakartaBeanValidationConfiguration.isJakartaBeanValidationEnabled()) {
            ruleSetApplier.applyRules();
            logger.info("Jakarta Bean Validation instrumentation applied");
        } else {
            ruleSetApplier.unapplyRules();
            logger.info("Jakarta Bean Validation instrumentation un-applied");
        }
    }

    private RuleSet createJakartaBeanValidationRules() {
        Set<TransformationRule> rules = new HashSet<>();
        createMarkerRules(rules);
        return new RuleSet("Jakarta Bean Validation rules", rules);
    }

    private void createMarkerRules(Set<TransformationRule> rules) {
        // Matches implementations of jakarta.validation.Validator on validateValue,
        // validateProperty and validate. The third TransformationRule argument, true, is the same
        // for both rules.
        final MatchInterfaceFilter interfaceFilter = new MatchInterfaceFilter(JakartaBeanValidationConstants.JAKARTA_VALIDATION_CLASS_NAME,
                        new String[]{JakartaBeanValidationConstants.VALIDATE_VALUE_METHOD_NAME, JakartaBeanValidationConstants.VALIDATE_PROPERTY_METHOD_NAME, JakartaBeanValidationConstants.VALIDATE_METHOD_NAME});
        final TransformationRule transformationRule = new TransformationRule(interfaceFilter, JakartaBeanValidationMarkerInterceptor.class, true);
        rules.add(transformationRule);

        // The second rule covers ExecutableValidator's four constructor and method validation
        // calls, which go to the same marker interceptor.
        final MatchInterfaceFilter interfaceFilter1 = new MatchInterfaceFilter(JakartaBeanValidationConstants.JAKARTA_EXECUTABLE_VALIDATOR_CLASS_NAME,
                        new String[]{JakartaBeanValidationConstants.VALIDATE_CONSTRUCTOR_RETURN_VALUE_METHOD_NAME, JakartaBeanValidationConstants.VALIDATE_CONSTRUCTOR_PARAMETERS_METHOD_NAME,
                            JakartaBeanValidationConstants.VALIDATE_RETURN_VALUE_METHOD_NAME, JakartaBeanValidationConstants.VALIDATE_PARAMETERS_METHOD_NAME});
        final TransformationRule transformationRule1 = new TransformationRule(interfaceFilter1, JakartaBeanValidationMarkerInterceptor.class, true);
        rules.add(transformationRule1);
    }
}
