package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Data that a rule carries for its interceptor. The interceptor finds the rules that matched the
 * method it runs for through the engine's TransformationInfo and reads their contexts.
 */
public abstract class ATransformationRuleContext {
}
