package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.PythonErrorLevel;

/**
 * Error detection settings of Python agents: whether Python errors are detected and from which log level.
 */
public class PythonErrorConfiguration extends ErrorConfiguration {

    private static final long serialVersionUID = 1L;

    /**
     * By default, detection is on and the threshold is ERROR.
     */
    private boolean detectPythonErrors = true;

    private PythonErrorLevel errorThreshold = PythonErrorLevel.ERROR;

    public PythonErrorConfiguration() {
    }

    public boolean isDetectPythonErrors() {
        return detectPythonErrors;
    }

    public void setDetectPythonErrors(boolean detectPythonErrors) {
        this.detectPythonErrors = detectPythonErrors;
    }

    public PythonErrorLevel getErrorThreshold() {
        return errorThreshold;
    }

    public void setErrorThreshold(PythonErrorLevel errorThreshold) {
        this.errorThreshold = errorThreshold;
    }

    @Override
    public String toString() {
        // Prints only the two Python fields, not the settings inherited from ErrorConfiguration.
        return "PythonErrorConfiguration[" + "detectPythonErrors=" + detectPythonErrors + ", " + "errorThreshold=" + errorThreshold + "]";
    }
}
