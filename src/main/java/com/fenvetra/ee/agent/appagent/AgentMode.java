package com.fenvetra.ee.agent.appagent;

/**
 * How the agent runs beside OpenTelemetry, read from the system property
 * {@value #AGENT_MODE_PROPERTY} (or the environment variable {@value #AGENT_MODE_ENV}):
 * "hybrid" makes the agent also produce OpenTelemetry spans, "dual" runs it beside an
 * OpenTelemetry agent. Anything else is the plain agent.
 */
public final class AgentMode {

    public static final String AGENT_MODE_PROPERTY = "agent.deployment.mode";
    public static final String AGENT_MODE_ENV = "AGENT_DEPLOYMENT_MODE";
    public static final String HYBRID = "hybrid";
    public static final String DUAL = "dual";

    private AgentMode() {
    }

    /**
     * A system property that is set wins over the environment variable, even when it is blank.
     * When neither is set, the empty string matches no mode. Both are read anew on every call.
     */
    private static String mode() {
        String mode = System.getProperty(AGENT_MODE_PROPERTY);
        if (mode == null) {
            mode = System.getenv(AGENT_MODE_ENV);
        }
        return mode == null ? "" : mode.trim();
    }

    public static boolean isHybrid() {
        return HYBRID.equalsIgnoreCase(mode());
    }

    public static boolean isDual() {
        return DUAL.equalsIgnoreCase(mode());
    }
}
