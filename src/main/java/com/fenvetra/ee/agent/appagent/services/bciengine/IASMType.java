package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * A JVM type as code that builds bytecode through {@link ASMTypes} sees it.
 */
public interface IASMType {

    /**
     * JVM descriptor form, e.g. Ljava/lang/String;.
     */
    String getDescriptor();

    /**
     * Slash form, e.g. java/lang/String.
     */
    String getInternalName();
}
