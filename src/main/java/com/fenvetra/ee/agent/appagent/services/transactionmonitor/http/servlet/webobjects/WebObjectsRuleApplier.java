package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.webobjects;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletRuleConstants;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.List;

/**
 * WebObjects applications served through the WebObjects servlet adaptors. Their adaptors are servlets, so
 * the servlet entry interceptor handles them; the adaptors are named explicitly because WebObjects dispatches
 * from their <code>doGet</code>/<code>doPost</code> methods, which the generic servlet rules do not see when
 * the adaptor overrides <code>service</code> itself.
 *
 * The rules are skipped when the node property <code>disable-webobjects-rules</code> is true.
 */
public class WebObjectsRuleApplier {

    /**
     * Logger name matches the "com.fenvetra.tm." naming used by the other transaction monitor
     * classes.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.WebObjectsRuleApplier");
    static final String DISABLE_PROPERTY = "disable-webobjects-rules";
    static final String[] ADAPTOR_CLASSES = {
            "com.webobjects.jspservlet.WOServletAdaptor",
            "com.webobjects.jspservlet._WOServletAdaptor"
    };

    private final BCIRuleApplier ruleApplier;
    private final IConfigManager configManager;

    public WebObjectsRuleApplier(IBCIEngineService bciEngine, IConfigManager configManager) {
        this.ruleApplier = new BCIRuleApplier(logger, bciEngine);
        this.configManager = configManager;
    }

    /**
     * The servlet interceptor is bound by class, as the servlet rules bind it.
     */
    public void bindInterceptors() {
        InterceptorClassRegistryBoot.bindClass(ServletInterceptor.class.getName(), ServletInterceptor.class);
    }

    boolean isDisabled() {
        // Without a config manager the property cannot be read, so the rules are always applied.
        if (configManager == null) {
            return false;
        }
        // parseBoolean gives false for null or for anything other than "true" in any case, so an
        // unset or misspelled property leaves the rules on.
        return Boolean.parseBoolean(configManager.getNodeProperty(DISABLE_PROPERTY));
    }

    public void apply() {
        if (isDisabled()) {
            logger.info("WebObjects rules disabled by node property " + DISABLE_PROPERTY);
            return;
        }
        try {
            // Every rule is added between start and finish so the rules are applied as one set. If
            // any call throws UnableToRetransformException, finish is never reached and only a
            // warning is logged.
            ruleApplier.startApplyingNewSet();
            List<MethodInfo> servletMethods = ServletRuleConstants.getServletMethodInfos();
            // One rule per adaptor and servlet method. For example, two adaptors and three servlet
            // methods give six rules.
            for (String adaptor : ADAPTOR_CLASSES) {
                for (MethodInfo method : servletMethods) {
                    ruleApplier.applyInterceptor(new TransformationRule(new MatchClassNameFilter(adaptor, method), ServletInterceptor.class));
                }
            }
            ruleApplier.finishApplyingNewSet();
            logger.info("Applied WebObjects servlet adaptor rules");
        } catch (UnableToRetransformException e) {
            logger.warn("Unable to apply the WebObjects rules", e);
        }
    }
}
