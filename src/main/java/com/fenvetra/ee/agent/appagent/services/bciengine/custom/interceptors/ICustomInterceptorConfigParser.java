package com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors;

import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomRuleConfigurationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;

/**
 * An interceptor that can be named in a configured rule reads the rule's configuration into the
 * context its rule carries.
 */
public interface ICustomInterceptorConfigParser {

    /**
     * Called with the rule's configuration, whose properties map is read-only; the returned
     * context is what the rule carries.
     */
    ATransformationRuleContext parse(CustomRuleConfigurationContext configContext);
}
