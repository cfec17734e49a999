package com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Arrays;

/**
 * The engine could not retransform some already loaded classes, so a rule change reaches them only
 * when they are loaded again.
 */
public class UnableToRetransformException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String[] classNames;

    public UnableToRetransformException(String message, String[] classNames, Throwable cause) {
        super(message, cause);
        // Copied in here and out in getClassNames, so the list cannot be changed from outside.
        // Null becomes empty.
        this.classNames = classNames == null ? new String[0] : classNames.clone();
    }

    public UnableToRetransformException(String message, Throwable cause) {
        this(message, null, cause);
    }

    /**
     * The classes that were not retransformed.
     */
    public String[] getClassNames() {
        return classNames.clone();
    }

    /**
     * Logs the failure as an error of the given caller.
     */
    public void sendError(IADLogger logger, String where) {
        // Logs the cause when there is one, else this exception, so a stack trace is always
        // attached. The class list is appended only when non-empty.
        logger.error("Unable to retransform classes in " + where + ": " + getMessage()
                + (classNames.length > 0 ? " " + Arrays.toString(classNames) : ""), getCause() != null ? getCause() : this);
    }
}
