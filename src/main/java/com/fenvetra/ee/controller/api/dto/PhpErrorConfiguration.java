package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.PhpErrorLevel;

/**
 * Error detection settings of PHP agents: whether PHP errors are detected and from which level.
 */
public class PhpErrorConfiguration extends ErrorConfiguration {

    private static final long serialVersionUID = 1L;

    /**
     * By default, detection is on and the threshold is ERROR.
     */
    private boolean detectPhpErrors = true;

    private PhpErrorLevel errorThreshold = PhpErrorLevel.ERROR;

    public PhpErrorConfiguration() {
    }

    public boolean isDetectPhpErrors() {
        return detectPhpErrors;
    }

    public void setDetectPhpErrors(boolean detectPhpErrors) {
        this.detectPhpErrors = detectPhpErrors;
    }

    public PhpErrorLevel getErrorThreshold() {
        return errorThreshold;
    }

    public void setErrorThreshold(PhpErrorLevel errorThreshold) {
        this.errorThreshold = errorThreshold;
    }

    @Override
    public String toString() {
        // Prints only the two PHP fields, not the settings inherited from ErrorConfiguration.
        return "PhpErrorConfiguration[" + "detectPhpErrors=" + detectPhpErrors + ", " + "errorThreshold=" + errorThreshold + "]";
    }
}
