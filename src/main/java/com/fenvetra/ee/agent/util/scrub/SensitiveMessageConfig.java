package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.regex.Pattern;

/**
 * One error message filter: the kind of error message it applies to, the condition a message must
 * meet, and optionally a regex for the parts to redact (without one, the text the condition's
 * pattern matches is redacted).
 */
public class SensitiveMessageConfig {

    private final ErrorType messageType;
    private final StringMatch stringMatchForMessageFilter;
    private final Pattern redactionRegex;

    public SensitiveMessageConfig(ErrorType messageType, StringMatch stringMatchForMessageFilter, String redactionRegex) {
        this.messageType = messageType;
        this.stringMatchForMessageFilter = stringMatchForMessageFilter;
        // Compiled once. An invalid regex throws PatternSyntaxException from the constructor,
        // which callers treat as an IllegalArgumentException.
        this.redactionRegex = redactionRegex == null ? null : Pattern.compile(redactionRegex);
    }

    public ErrorType getMessageType() {
        return messageType;
    }

    public StringMatch getStringMatchForMessageFilter() {
        return stringMatchForMessageFilter;
    }

    /** Null when the condition's own pattern is redacted. */
    public Pattern getRedactionRegex() {
        return redactionRegex;
    }

    @Override
    public String toString() {
        return "SensitiveMessageConfig[" + messageType + ", " + stringMatchForMessageFilter + ", " + redactionRegex + "]";
    }
}
