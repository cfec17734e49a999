/*
 * Reads request headers from an untyped request object and builds correlation data from them.
 * Implementations supply only getHeader; getHeaders wraps that single value and getHeaderValues
 * turns the enumeration into an array, so both return null when the header is absent and hold at
 * most one value unless getHeaders is overridden.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Collections;
import java.util.Enumeration;

import javax.annotation.Nullable;

public interface IBasicRequestReflector
{
    @Nullable
    String getHeader(Object request, String headerName);

    @Nullable
    default String[] getHeaderValues(Object request, String headerName)
    {
        Enumeration<String> e = getHeaders(request, headerName);
        return e == null ? null : Collections.list(e).toArray(new String[0]);
    }

    @Nullable
    default Enumeration<String> getHeaders(Object request, String headerName)
    {
        String value = getHeader(request, headerName);
        return value == null ? null : Collections.enumeration(Collections.singletonList(value));
    }

    // For HTTP Requests
    default CorrelationHeaders getHttpCorrelation(Object request)
    {
        String singularityHeader = getHeader(request, "singularityheader");
        String[] baggageHeaders = getHeaderValues(request, "baggage");
        return CorrelationHeaders.create(singularityHeader, baggageHeaders);
    }

    // For Non-HTTP Requests
    default CorrelationHeaders getNonHttpCorrelation(Object request)
    {
        // Unlike the HTTP variant, baggage headers are not read here.
        String singularityHeader = getHeader(request, "singularityheader");
        return CorrelationHeaders.create(singularityHeader);
    }
}
