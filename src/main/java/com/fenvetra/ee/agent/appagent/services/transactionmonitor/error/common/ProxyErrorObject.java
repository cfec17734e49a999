package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.scrub.SensitiveMessageConfig;

import java.util.Set;

/**
 * Stands for an error object while it is reported: flags set on it reach the wrapped object, and
 * its texts pass through the sensitive-message filters that matched it (none when the set is null
 * or empty).
 */
public class ProxyErrorObject extends ErrorObjectWrapper
{
    private final Set<SensitiveMessageConfig> filters;

    public ProxyErrorObject(IErrorObject errorObject, Set<SensitiveMessageConfig> filters)
    {
        super(errorObject);
        this.filters = filters;
    }

    public IErrorObject getErrorObject()
    {
        return errorObject;
    }

    /**
     * An empty or null filter set leaves every text exactly as the wrapped object gives it.
     */
    private boolean redacting()
    {
        return filters != null && !filters.isEmpty();
    }

    @Override
    public String getSummary()
    {
        String summary = super.getSummary();
        // Summaries use the summary mask and the event detail uses the detail mask, so a fully
        // hidden text shows which kind it was.
        return redacting() ? RedactedErrorUtil.redactMessage(summary,
                RedactedMessageErrorObjectWrapper.MASKED_ERROR_SUMMARY_MESSAGE, filters) : summary;
    }

    @Override
    public String getEventSummary()
    {
        String summary = super.getEventSummary();
        return redacting() ? RedactedErrorUtil.redactMessage(summary,
                RedactedMessageErrorObjectWrapper.MASKED_ERROR_SUMMARY_MESSAGE, filters) : summary;
    }

    @Override
    public String getEventDetail()
    {
        String detail = super.getEventDetail();
        return redacting() ? RedactedErrorUtil.redactMessage(detail,
                RedactedMessageErrorObjectWrapper.MASKED_ERROR_EVENT_DETAIL_MESSAGE, filters) : detail;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality and hash follow the wrapped object, so proxies with different filters around
        // one error are equal. A proxy is never equal to the bare object.
        if (o instanceof ProxyErrorObject)
        {
            return errorObject.equals(((ProxyErrorObject) o).errorObject);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return errorObject.hashCode();
    }

    @Override
    public String toString()
    {
        // Gives the wrapped object's text, without passing it through the filters.
        return String.valueOf(errorObject);
    }
}
