/*
 * Copies a Micronaut request's HTTP headers into a map by reflection. It overrides populateHeaders
 * of NettyV4HttpRequestReflector and inherits the rest of the request reflection. Header names
 * come from getHeaders().names(), and each name's values come from getAll(CharSequence). Those
 * values are joined into one comma-separated string per name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;
import com.fenvetra.ee.agent.util.dns.ReverseDnsCacheManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautNettyHttpRequestReflector extends NettyV4HttpRequestReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.MicronautNettyHttpRequestReflector");

    @Inject
    public MicronautNettyHttpRequestReflector(TransactionMonitoringService tms, NettyV4Utils nettyV4Utils,
            NettyV4Version nettyV4Version, ReverseDnsCacheManager reverseDnsCacheManager) {
        super(tms, nettyV4Utils, nettyV4Version, reverseDnsCacheManager);
    }

    /**
     * Failures of type ReflectionException are logged at debug level and swallowed, so the map may
     * be left unchanged or partly filled. Example: a header Accept with values [a, b] ends up as
     * one entry, Accept mapped to a and b joined by StringOperations.convertToCommaSeparateString.
     */
    protected void populateHeaders(Map<String, String> headerValuesMap, Object messageEvent) {
        try {
            // A null header object means there is nothing to copy, and the map is returned
            // untouched.
            Object nettyHeaders = ReflectionUtility.invokeMethod(messageEvent, "getHeaders");
            if (nettyHeaders == null) {
                logger.debugParams("Http headers are not present in request object {}", new Object[] { messageEvent });
                return;
            }

            Object headersObj = ReflectionUtility.invokeMethod(nettyHeaders, "names");
            if (headersObj != null) {
                // An unchecked cast: names() is expected to return a Set of String.
                Set<String> headers = (Set<String>) headersObj;
                for (String header : headers) {
                    Object valuesObj = null;
                    // This inner try means a failed lookup skips only this header, and the loop
                    // goes on with the remaining names.
                    try {
                        valuesObj = ReflectionUtility.invokeMethod(nettyHeaders, "getAll",
                                new Class[] { CharSequence.class }, new Object[] { header });
                    } catch (ReflectionException e) {
                        if (!e.isCached()) {
                            logger.debugParams("Could not retrieve header:{} from netty headers [{}]",
                                    new Object[] { header, e });
                        }
                    }
                    if (valuesObj != null) {
                        List<String> values = (List<String>) valuesObj;
                        String commaSepValues = StringOperations.convertToCommaSeparateString(values);
                        // names() yields a Set, so each name is put once per call, but any value
                        // already in the map under that name is overwritten.
                        headerValuesMap.put(header, commaSepValues);
                    }
                }
            }
        } catch (ReflectionException e) {
            // The outer catch covers failures of getHeaders or names(); per-header failures are
            // handled inside the loop.
            if (!e.isCached()) {
                logger.debugParams("Could not retrieve netty http headers from the request object {}",
                        new Object[] { messageEvent });
            }
        }
    }
}
