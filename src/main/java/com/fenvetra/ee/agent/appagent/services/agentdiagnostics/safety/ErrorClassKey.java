package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * Identifies a kind of agent error: the diagnostic name it is counted under and the logger it
 * was logged through.
 */
public final class ErrorClassKey {

    private final String addName;
    private final String loggerContext;

    public ErrorClassKey(String addName, String loggerContext) {
        this.addName = addName;
        this.loggerContext = loggerContext;
    }

    public String getAddName() {
        return addName;
    }

    public String getLoggerContext() {
        return loggerContext;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ErrorClassKey)) {
            return false;
        }
        ErrorClassKey k = (ErrorClassKey) o;
        // Null-safe on both fields, so keys whose parts are both null are equal.
        return (addName == null ? k.addName == null : addName.equals(k.addName))
                && (loggerContext == null ? k.loggerContext == null : loggerContext.equals(k.loggerContext));
    }

    @Override
    public int hashCode() {
        // Uses the same null handling as equals, so equal keys hash alike.
        return (addName == null ? 0 : addName.hashCode()) * 31 + (loggerContext == null ? 0 : loggerContext.hashCode());
    }

    @Override
    public String toString() {
        // Example: name "x" with logger "L" gives "x@L".
        return addName + "@" + loggerContext;
    }
}
