package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Error detection settings of Ruby agents.
 */
public class RubyErrorConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String[] ignoreExceptions;

    private StringMatch[] ignoreExceptionMsgPatterns;

    private HttpErrorReturnCode[] httpErrorReturnCodes;

    public RubyErrorConfiguration() {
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

    public HttpErrorReturnCode[] getHttpErrorReturnCodes() {
        return httpErrorReturnCodes;
    }

    public void setHttpErrorReturnCodes(HttpErrorReturnCode[] httpErrorReturnCodes) {
        this.httpErrorReturnCodes = httpErrorReturnCodes;
    }

    @Override
    public String toString() {
        return "RubyErrorConfiguration[" + "ignoreExceptions=" + java.util.Arrays.toString(ignoreExceptions) + ", " + "ignoreExceptionMsgPatterns=" + java.util.Arrays.toString(ignoreExceptionMsgPatterns) + ", " + "httpErrorReturnCodes=" + java.util.Arrays.toString(httpErrorReturnCodes) + "]";
    }
}
