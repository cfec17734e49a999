package com.fenvetra.ee.agent.appagent.services.bciengine.inline.template;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The helper of the inline templates' retransformation. The engine retransforms the classes of
 * changed rules itself (IBCIEngineService.retransform); the kernel creates this singleton at start
 * with the other configuration holders, and no node property drives it.
 */
@Singleton
public class InlineRetransformationHelper {

    /**
     * Holds no state; the instance exists only so the injector can provide it.
     */
    @Inject
    public InlineRetransformationHelper() {
    }
}
