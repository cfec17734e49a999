package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live mode session: the requests that would become BTs are shown to the user as they happen.
 * Each request identified late (after the naming rules ran) is added to the session's events, at
 * most MAX_EVENTS until collected.
 */
public class LiveModeOperationsHandler implements ITransientSessionOperationsHandler
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.LiveModeOperationsHandler");

    public static final int MAX_EVENTS = 500;

    private final List<Map<String, String>> events = new ArrayList<Map<String, String>>();

    public synchronized boolean handleDeferredIntrospectionEvent(String entryPointType, ServletRequest servletRequest,
                                                                 String btName)
    {
        // Unnamed requests are skipped. Once MAX_EVENTS are held, new events are dropped, not
        // swapped for older ones, until drainEvents empties the list.
        if (btName == null || events.size() >= MAX_EVENTS)
        {
            return false;
        }
        Map<String, String> event = new LinkedHashMap<String, String>();
        event.put("name", btName);
        event.put("entryPointType", entryPointType);
        // Without a request, only the name and the entry point type are recorded.
        if (servletRequest != null)
        {
            event.put("uri", servletRequest.getUri());
            event.put("method", servletRequest.getHttpMethod());
        }
        events.add(event);
        logger.debugParams("Live mode BT {}", new Object[]{event});
        return true;
    }

    public synchronized List<Map<String, String>> drainEvents()
    {
        // Copy and clear under the same lock, so each event is returned by exactly one drain and
        // the returned list is not shared with this handler.
        List<Map<String, String>> drained = new ArrayList<Map<String, String>>(events);
        events.clear();
        return drained;
    }
}
