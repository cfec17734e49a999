package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.scrub.SensitiveMessageConfig;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Redacts error texts with the sensitive-message filters that matched the error.
 */
public class RedactedErrorUtil
{
    private RedactedErrorUtil()
    {
    }

    /**
     * Each filter whose match applies to the message redacts it: a filter with a redaction regex
     * replaces what the regex finds with the masked value; a filter without one hides the whole
     * text behind maskedMessage. A null message gives maskedMessage when there is any filter.
     */
    public static String redactMessage(String message, String maskedMessage, Set<SensitiveMessageConfig> configs)
    {
        if (configs == null || configs.isEmpty())
        {
            return message;
        }
        if (message == null)
        {
            return maskedMessage;
        }
        String result = message;
        for (SensitiveMessageConfig config : configs)
        {
            // A filter without a string match applies to every message. The match is tested
            // against the text as earlier filters left it.
            if (config.getStringMatchForMessageFilter() != null
                    && !config.getStringMatchForMessageFilter().matchString(result))
            {
                continue;
            }
            Pattern redaction = config.getRedactionRegex();
            if (redaction == null)
            {
                // The first applicable filter without a regex ends the loop and discards any
                // partial redaction. The set's iteration order decides which filters ran before
                // it.
                return maskedMessage;
            }
            // For example, a regex \d{4} on "card 1234" gives "card " followed by the scrubber's
            // masked value.
            result = redaction.matcher(result).replaceAll(SensitiveDataScrubber.SENSITIVE_PROPERTY_VALUE);
        }
        return result;
    }
}
