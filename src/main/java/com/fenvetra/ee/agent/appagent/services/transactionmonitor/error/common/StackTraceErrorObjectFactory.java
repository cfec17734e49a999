package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the application error event of an error: its summary, and as details the error's key
 * under its detail name, e.g. the stack trace of an exception.
 */
@Singleton
public class StackTraceErrorObjectFactory
{
    public static final String ERROR_KEY_DETAIL = "Error Key";
    public static final String STACK_TRACE_DETAIL = "Stack Trace";

    @Inject
    public StackTraceErrorObjectFactory()
    {
    }

    public Map<String, String> createEventDetails(IErrorObject errorObject)
    {
        // Never null, but may be empty. A null key or detail leaves its entry out, and HashMap
        // keeps no order among the details.
        Map<String, String> details = new HashMap<String, String>();
        String key = errorObject.getKeyForEventDetail();
        if (key != null)
        {
            details.put(ERROR_KEY_DETAIL, key);
        }
        String detail = errorObject.getEventDetail();
        if (detail != null)
        {
            details.put(STACK_TRACE_DETAIL, detail);
        }
        return details;
    }

    public AgentEventData createErrorEvent(IErrorObject errorObject)
    {
        // The time is taken when the event is built, not when the error happened. The summary is
        // the event summary, which a proxy redacts.
        return new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.ERROR,
                EventType.APPLICATION_ERROR, createEventDetails(errorObject), errorObject.getEventSummary(),
                errorObject.getId());
    }
}
