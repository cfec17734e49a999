package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.PythonErrorLevel;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Error detection settings of Python agents.
 */
public class PythonErrorConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private boolean detectPythonErrors = true;

    private PythonErrorLevel errorThreshold = PythonErrorLevel.ERROR;

    private boolean markTransactionAsErrorOnErrorMessageLog = true;

    private String[] ignoreExceptions;

    private StringMatch[] ignoreExceptionMsgPatterns;

    private StringMatch[] ignoreLoggerMsgPatterns;

    private String[] ignoreLoggerNames;

    private HttpErrorReturnCode[] httpErrorReturnCodes;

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

    public String[] getIgnoreLoggerNames() {
        return ignoreLoggerNames;
    }

    public void setIgnoreLoggerNames(String[] ignoreLoggerNames) {
        this.ignoreLoggerNames = ignoreLoggerNames;
    }

    public HttpErrorReturnCode[] getHttpErrorReturnCodes() {
        return httpErrorReturnCodes;
    }

    public void setHttpErrorReturnCodes(HttpErrorReturnCode[] httpErrorReturnCodes) {
        this.httpErrorReturnCodes = httpErrorReturnCodes;
    }

    @Override
    public String toString() {
        return "PythonErrorConfiguration[" + "detectPythonErrors=" + detectPythonErrors + ", " + "errorThreshold=" + errorThreshold + ", " + "markTransactionAsErrorOnErrorMessageLog=" + markTransactionAsErrorOnErrorMessageLog + ", " + "ignoreExceptions=" + java.util.Arrays.toString(ignoreExceptions) + ", " + "ignoreExceptionMsgPatterns=" + java.util.Arrays.toString(ignoreExceptionMsgPatterns) + ", " + "ignoreLoggerMsgPatterns=" + java.util.Arrays.toString(ignoreLoggerMsgPatterns) + ", " + "ignoreLoggerNames=" + java.util.Arrays.toString(ignoreLoggerNames) + ", " + "httpErrorReturnCodes=" + java.util.Arrays.toString(httpErrorReturnCodes) + "]";
    }
}
