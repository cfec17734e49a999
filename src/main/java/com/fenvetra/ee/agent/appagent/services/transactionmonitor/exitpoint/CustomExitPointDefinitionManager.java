package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Finds, for an instrumented method, the custom exit point definition its rule was made for:
 * through the transformation the method was instrumented with and the rule contexts of the rules
 * that matched it.
 */
@Singleton
public class CustomExitPointDefinitionManager
{
    private final IBCIEngineService bciEngine;

    @Inject
    public CustomExitPointDefinitionManager(IBCIEngineService bciEngine)
    {
        this.bciEngine = bciEngine;
    }

    /**
     * @return the transformation of the instrumented method, or null when it is unknown
     */
    public TransformationInfo getTransformationInfo(int transformationId)
    {
        // Either the engine or its rule engine may be missing. Then no transformation is known,
        // and callers get null.
        if (bciEngine == null || bciEngine.geTransformationRuleEngine() == null)
        {
            return null;
        }
        return bciEngine.geTransformationRuleEngine().getTransformationInfo(transformationId);
    }

    /**
     * @return the custom exit point definition of the first matching rule that carries one, or
     * null
     */
    public ICustomExitPointDefinition getDefinition(int transformationId)
    {
        TransformationInfo info = getTransformationInfo(transformationId);
        if (info == null || info.getMatchingTransformationRules() == null)
        {
            return null;
        }
        // Rules are scanned in order, and the first TurboExitPointRuleContext with a non-null
        // definition wins. Null rules and contexts of other kinds are skipped.
        for (TransformationRule rule : info.getMatchingTransformationRules())
        {
            ATransformationRuleContext context = rule == null ? null : rule.getTransformationRuleContext();
            if (context instanceof TurboExitPointRuleContext && ((TurboExitPointRuleContext) context).getDefinition() != null)
            {
                return ((TurboExitPointRuleContext) context).getDefinition();
            }
        }
        return null;
    }
}
