package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;

import org.junit.Test;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An outgoing HTTP exit call writes the correlation header onto the request it sends: the Apache
 * HttpClient 4 request director decorator hands the request to the shared HTTP correlation code,
 * which sets "singularityheader" and the baggage that carries it.
 */
public class HTTPExitCorrelationHeaderTest {

    /** A request with Apache HttpClient's setHeader(String, String). */
    public static class FakeApacheRequest {
        /**
         * Insertion order is kept and a second setHeader with the same name replaces the first
         * value, as Map.put does.
         */
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        /**
         * Only the method name and (String, String) shape of the Apache request are given here;
         * nothing else of HttpRequest is implemented.
         */
        public void setHeader(String name, String value) {
            headers.put(name, value);
        }
    }

    @Test
    public void exitCallSetsCorrelationHeaderAndBaggageOnTheRequest() throws Exception {
        ApacheHTTP4RequestDirectorDecorator decorator = new ApacheHTTP4RequestDirectorDecorator(null);
        FakeApacheRequest request = new FakeApacheRequest();
        // RequestDirector.execute(HttpHost target, HttpRequest request, HttpContext context)
        Object[] paramValues = new Object[]{null, request, null};

        // Outside a transaction the header tells the receiving tier not to start one.
        decorator.propagateTransactionContext(null, "org.apache.http.impl.client.DefaultRequestDirector", "execute",
                paramValues, null, null, null, 0);

        assertEquals(CorrelationHeader.DISABLING_HEADER, request.headers.get("singularityheader"));
        // The baggage entry is "singularityheader=" plus the header value URL-encoded in UTF-8, so
        // it is compared against the encoded form, not the raw header.
        assertEquals("singularityheader=" + URLEncoder.encode(CorrelationHeader.DISABLING_HEADER, "UTF-8"),
                request.headers.get("baggage"));
    }

    @Test
    public void exitWithoutRequestWritesNothing() {
        ApacheHTTP4RequestDirectorDecorator decorator = new ApacheHTTP4RequestDirectorDecorator(null);
        FakeApacheRequest other = new FakeApacheRequest();
        // A one-element array has nothing at the request position (index 1), so the object in the
        // target slot must come back with no headers.
        decorator.propagateTransactionContext(null, "org.apache.http.impl.client.DefaultRequestDirector", "execute",
                new Object[]{other}, null, null, null, 0);
        assertTrue(other.headers.isEmpty());
    }
}
