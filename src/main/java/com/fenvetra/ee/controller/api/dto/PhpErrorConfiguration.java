package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.PhpErrorLevel;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Error detection settings of PHP agents.
 */
public class PhpErrorConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private boolean detectPhpErrors = true;

    private PhpErrorLevel errorThreshold = PhpErrorLevel.ERROR;

    private boolean markTransactionAsErrorOnErrorMessageLog = true;

    private String[] ignoreExceptions;

    private StringMatch[] ignoreExceptionMsgPatterns;

    private StringMatch[] ignoreLoggerMsgPatterns;

    private HttpErrorReturnCode[] httpErrorReturnCodes;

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

    public boolean isMarkTransactionAsErrorOnErrorMessageLog() {
        return markTransactionAsErrorOnErrorMessageLog;
    }

    public void setMarkTransactionAsErrorOnErrorMessageLog(boolean markTransactionAsErrorOnErrorMessageLog) {
        this.markTransactionAsErrorOnErrorMessageLog = markTransactionAsErrorOnErrorMessageLog;
    }

    public String[] getIgnoreExceptions() {
        return ignoreExceptions;
    }

    public void setIgnoreExceptions(String[] ignoreExceptions) {
        this.ignoreExceptions = ignoreExceptions;
    }

    public StringMatch[] getIgnoreExceptionMsgPatterns() {
        return ignoreExceptionMsgPatterns;
    }

    public void setIgnoreExceptionMsgPatterns(StringMatch[] ignoreExceptionMsgPatterns) {
        this.ignoreExceptionMsgPatterns = ignoreExceptionMsgPatterns;
    }

    public StringMatch[] getIgnoreLoggerMsgPatterns() {
        return ignoreLoggerMsgPatterns;
    }

    public void setIgnoreLoggerMsgPatterns(StringMatch[] ignoreLoggerMsgPatterns) {
        this.ignoreLoggerMsgPatterns = ignoreLoggerMsgPatterns;
    }

    public HttpErrorReturnCode[] getHttpErrorReturnCodes() {
        return httpErrorReturnCodes;
    }

    public void setHttpErrorReturnCodes(HttpErrorReturnCode[] httpErrorReturnCodes) {
        this.httpErrorReturnCodes = httpErrorReturnCodes;
    }

    @Override
    public String toString() {
        return "PhpErrorConfiguration[" + "detectPhpErrors=" + detectPhpErrors + ", " + "errorThreshold=" + errorThreshold + ", " + "markTransactionAsErrorOnErrorMessageLog=" + markTransactionAsErrorOnErrorMessageLog + ", " + "ignoreExceptions=" + java.util.Arrays.toString(ignoreExceptions) + ", " + "ignoreExceptionMsgPatterns=" + java.util.Arrays.toString(ignoreExceptionMsgPatterns) + ", " + "ignoreLoggerMsgPatterns=" + java.util.Arrays.toString(ignoreLoggerMsgPatterns) + ", " + "httpErrorReturnCodes=" + java.util.Arrays.toString(httpErrorReturnCodes) + "]";
    }
}
