/*
 * Installs bytecode rules at agent startup that attach interceptors to JBoss Modules startup and
 * to OSGi framework construction. init binds the two interceptor classes by name in the boot
 * interceptor registry. start builds three class-and-method rules and passes each to a
 * BCIRuleApplier: the JBoss main method, the Felix constructor and the Equinox constructor. The
 * instance flag keeps the rules from being installed more than once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.osgi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.IEarlyRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jboss.JBossOnStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class OSGiOnStartRuleApplier implements IEarlyRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OSGiOnStartRuleApplier");
    /**
     * Set only after all three rules have been passed to the applier. Any later start call still
     * builds an applier but installs nothing.
     */
    private boolean hasRulesBeenApplied = false;

    /**
     * Binds each interceptor under its fully qualified class name. These are the same classes that
     * the rules in applyRules name.
     */
    private void bindInterceptors() {
        InterceptorClassRegistryBoot.bindClass(JBossOnStartInterceptor.class.getName(), JBossOnStartInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(OSGiLaunchInterceptor.class.getName(), OSGiLaunchInterceptor.class);
    }

    private void applyRules(BCIRuleApplier ruleApplier) {
        String jbossClassName = "org.jboss.modules.Main";
        String jbossMethodName = "main";
        MatchClassNameFilter jbossFilter = new MatchClassNameFilter(jbossClassName, new String[]{jbossMethodName});
        TransformationRule jbossRule = new TransformationRule(jbossFilter, JBossOnStartInterceptor.class);
        ruleApplier.applyInterceptor(jbossRule);

        String felixClassName = "org.apache.felix.framework.Felix";
        // "<init>" is the JVM name for constructors, so this rule matches every Felix constructor,
        // not a named method.
        String felixMethodName = "<init>";
        MatchClassNameFilter felixFilter = new MatchClassNameFilter(felixClassName, new String[]{felixMethodName});
        TransformationRule felixRule = new TransformationRule(felixFilter, OSGiLaunchInterceptor.class);
        ruleApplier.applyInterceptor(felixRule);

        String equinoxClassName = "org.eclipse.osgi.launch.Equinox";
        String equinoxMethodName = "<init>";
        MatchClassNameFilter equinoxFilter = new MatchClassNameFilter(equinoxClassName, new String[]{equinoxMethodName});
        // Equinox reuses the Felix interceptor, so both frameworks get the same configuration-map
        // handling.
        TransformationRule equinoxRule = new TransformationRule(equinoxFilter, OSGiLaunchInterceptor.class);
        ruleApplier.applyInterceptor(equinoxRule);
    }

    @Override
    public void init(IServiceConfig serviceConfig) {
        bindInterceptors();
    }

    @Override
    public void start(IBCIEngineService bciEngine) {
        // Built on every call, even when the flag below already blocks applying rules.
        BCIRuleApplier ruleApplier = new BCIRuleApplier(logger, bciEngine, false);
        if (!hasRulesBeenApplied) {
            applyRules(ruleApplier);
            hasRulesBeenApplied = true;
            logger.info("Applied OSGi on Start transformation rules");
        }
    }
}
