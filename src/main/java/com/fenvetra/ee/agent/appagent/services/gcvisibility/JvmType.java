package com.fenvetra.ee.agent.appagent.services.gcvisibility;

/**
 * The JVM families whose garbage collectors the agent tells apart.
 */
public enum JvmType {
    HOTSPOT,
    OPENJDK,
    AZUL_ZING,
    /**
     * The value left for a JVM that none of the other constants describes.
     */
    UNKNOWN
}
