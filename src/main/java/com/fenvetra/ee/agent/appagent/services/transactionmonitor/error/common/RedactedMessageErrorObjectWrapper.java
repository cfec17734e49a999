package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerMessageErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.scrub.SensitiveMessageConfig;

import java.util.Set;

/**
 * Wraps an error object and redacts sensitive information from its messages.
 */
public class RedactedMessageErrorObjectWrapper extends StringErrorWrapper {
    /**
     * Replacement texts used when redaction hides a summary or event detail.
     */
    public static final String MASKED_ERROR_SUMMARY_MESSAGE = "Summary hidden due to sensitive information";
    public static final String MASKED_ERROR_EVENT_DETAIL_MESSAGE = "Details hidden due to sensitive information";
    private final Set<SensitiveMessageConfig> sensitiveMessageConfigs;

    /**
     * Config set is kept as given and passed to every redaction call.
     */
    public RedactedMessageErrorObjectWrapper(IErrorObject errorObject, final Set<SensitiveMessageConfig> configs) {
        // The wrapped object supplies the messages, so pass in an empty key
        super(errorObject, "");
        this.sensitiveMessageConfigs = configs;
    }

    @Override
    public String getSummary() {
    	// even if getSummary is null, we will want to redact it since we still expect some exception to be shown.
        return RedactedErrorUtil.redactMessage(getErrorObj().getSummary(), MASKED_ERROR_SUMMARY_MESSAGE, sensitiveMessageConfigs);
    }

    @Override
    public String getSummaryForADD() {
        // The ADD summary is passed through unredacted; it names the ADD rather than carrying
        // message text.
        return getErrorObj().getSummaryForADD();
    }

    @Override
    public String getEventSummary() {
    	// even if getEventSummary is null, we will want to redact it since we still expect some exception to be shown.
        return RedactedErrorUtil.redactMessage(getErrorObj().getEventSummary(), MASKED_ERROR_SUMMARY_MESSAGE, sensitiveMessageConfigs);
    }

    @Override
    public String getEventDetail() {
    	// even if getEventDetail is null, we will want to redact it since we still expect some exception to be shown.
        return RedactedErrorUtil.redactMessage(getErrorObj().getEventDetail(), MASKED_ERROR_EVENT_DETAIL_MESSAGE, sensitiveMessageConfigs);
    }

    // Context used to build the error code; uses the unredacted log or page context where available,
    // otherwise falls back to the redacted summary.
    public String getContextForErrorCode() {
        // Logger and error-page objects supply their own context, which is not passed through
        // redaction here.
        if (getErrorObj() instanceof LoggerMessageErrorObject) {
          return ((LoggerMessageErrorObject)getErrorObj()).getLogContext();
        } else if (getErrorObj() instanceof ErrorPageObject) {
          return ((ErrorPageObject)getErrorObj()).getContext();
        } else {
          // Other error types fall back to the redacted summary, so the error code never sees the
          // raw summary.
          return getSummary();
        }
    }
}
