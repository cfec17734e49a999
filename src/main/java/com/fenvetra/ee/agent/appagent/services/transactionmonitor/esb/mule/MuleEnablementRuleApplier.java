/*
 * Registers two bytecode string-replacement rules with the BCI engine. The rules rewrite every
 * MULE_YOUR_KIT_STR occurrence to AGENT_COM_SINGULARITY_STR inside the two named Mule container
 * class-loader classes. start is the only path that adds them, and init does nothing. Rules are
 * added only on Java 9 or higher, and only while the boolean read from the
 * REPLACE_MULESOFT_STR_TO_LOAD_AGENT_PROPERTY system property is true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.IEarlyRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringReplacementTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.system.SystemUtils;

public class MuleEnablementRuleApplier implements IEarlyRuleApplier {

    private static final String MULE_CONTAINER_CLASS_LOADER_FACTORY = "org.mule.runtime.container.internal.ContainerClassLoaderFactory";
    private static final String MULE_PRE_FILTERED_CONTAINER_CLASS_LOADER_CREATOR = "org.mule.runtime.container.internal.PreFilteredContainerClassLoaderCreator";
    private static final String MULE_YOUR_KIT_STR = "com.yourkit";
    private static final String AGENT_COM_SINGULARITY_STR = "com.fenvetra";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mule.http.MuleEnablementRuleApplier");

    /**
     * The property is read once, when this class initializes, so later changes to it have no
     * effect. Boolean.valueOf yields true only for "true" in any letter case, so any other value
     * turns the rules off; an unset property defaults to true.
     */
    private static final String REPLACE_MULESOFT_STR_TO_LOAD_AGENT_PROPERTY = "appdynamics.mule.replace";

    /**
     * Whether the Mule container class loader classes get "com.yourkit" replaced by "com.fenvetra"
     * in their strings, so the agent classes are visible to Mule
     */
    private static final boolean SHOULD_REPLACE_MULESOFT_STR_TO_LOAD_AGENT_PROPERTY
            = Boolean.valueOf(SystemUtils.getProperty(REPLACE_MULESOFT_STR_TO_LOAD_AGENT_PROPERTY, "true"));

    /**
     * Returns without registering anything on Java 8 or lower, or when the property is off.
     * Otherwise it builds one rule per class; both rules match an exact class name and use the
     * same search and replacement strings. It logs once at info after both are registered.
     */
    private void addCustomRules(IBCIEngineService bciEngine) {
        if (!JavaVersionUtil.isJava9orHigher()) {
            return;
        }

        if (!SHOULD_REPLACE_MULESOFT_STR_TO_LOAD_AGENT_PROPERTY) {
            return;
        }

        // Each rule matches one class by exact name and replaces "com.yourkit" with
        // "com.fenvetra" in its strings.
        AClassTransformationRule rule1 = new StringReplacementTransformationRule(new MatchClassNameFilter(MULE_CONTAINER_CLASS_LOADER_FACTORY),
                MULE_YOUR_KIT_STR,
                AGENT_COM_SINGULARITY_STR);
        // Each rule is registered separately, so each target class is rewritten whether or not the
        // other one is ever loaded.
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule1);

        AClassTransformationRule rule2 = new StringReplacementTransformationRule(new MatchClassNameFilter(MULE_PRE_FILTERED_CONTAINER_CLASS_LOADER_CREATOR),
                MULE_YOUR_KIT_STR,
                AGENT_COM_SINGULARITY_STR);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule2);

        logger.info("Applied Mule enablement rules");
    }

    /**
     * Nothing to configure: every setting comes from the constants and from the system property
     * read at class load.
     */
    @Override
    public void init(IServiceConfig serviceConfig) {
    }

    /**
     * Each call runs addCustomRules again, and nothing here records earlier registrations, so a
     * second call registers both rules a second time.
     */
    @Override
    public void start(IBCIEngineService bceEngine) {
        addCustomRules(bceEngine);
    }
}
