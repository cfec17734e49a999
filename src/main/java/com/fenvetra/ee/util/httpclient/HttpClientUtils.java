/*
 * Reads typed values from Properties with fallbacks, builds an HTTP client context, and picks a
 * TLS protocol from those the runtime supports. Protocol choice and the unsafe-protocol check both
 * test against the lists in HTTPClientConstants.
 */
package com.fenvetra.ee.util.httpclient;

import com.google.common.base.Joiner;
import com.google.common.collect.Ordering;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;

/**
 * HTTP Client Utility methods.
 */
public class HttpClientUtils {
    public static int getInteger(String propName, int defaultValue, Properties properties, ILogger logger) {
        Integer value = getInteger(propName, properties, logger);
        // A missing property and a value that does not parse both give null and so fall back to
        // defaultValue.
        return value == null ? defaultValue : value;
    }

    public static Integer getInteger(String propName, Properties properties, ILogger logger) {
        String value = properties.getProperty(propName);
        if (value != null) {
            try {
                // The value is not trimmed, so " 5" fails to parse and is treated as absent.
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                if (logger != null) {
                    logger.error("Value for property [" + propName + "] is not an integer: [" + value + "]");
                }
                return null;
            }
        } else {
            return null;
        }
    }

    public static boolean getBoolean(String propName, boolean defaultValue, Properties properties, ILogger logger) {
        Boolean value = getBoolean(propName, properties, logger);
        return value == null ? defaultValue : value;
    }

    public static Boolean getBoolean(String propName, Properties properties, ILogger logger) {
        String value = properties.getProperty(propName);
        if (value != null) {
            // Any present value other than a case-insensitive "true" gives false rather than the
            // default, so "yes" reads as false.
            return Boolean.valueOf(value);
        } else {
            return null;
        }
    }

    public static HttpClientContext createHttpContext(CredentialsProvider credentialsProvider, AuthCache authCache){
        HttpClientContext httpClientContext = HttpClientContext.create();
        httpClientContext.setAuthCache(authCache);
        httpClientContext.setCredentialsProvider(credentialsProvider);
        return httpClientContext;
    }

    public static String getMostSecureCompatibleProtocol(String[] supportedProtocols, ILogger logger) {
        if(supportedProtocols != null && supportedProtocols.length > 0){
            List<String> supportedProtosAsList = new ArrayList<>(Arrays.asList(supportedProtocols)); //this has to be an ArrayList, arrays.aslist returns a fixed-size list which fails on retainAll
            // Filtering must come before the sort, because Ordering.explicit throws for a value
            // not in its list.
            supportedProtosAsList.retainAll(HTTPClientConstants.tlsVersions);
            // The sort follows the preference order of tlsVersions, not version numbers: supported
            // {"TLSv1.3", "TLSv1.2", "SSLv3"} becomes [TLSv1.2, TLSv1.3] and "TLSv1.2" is
            // returned.
            Collections.sort(supportedProtosAsList, Ordering.explicit(HTTPClientConstants.tlsVersions));
            logger.info("Secure TLS protocols supported by JDK are: " + Joiner.on(", ").join(supportedProtosAsList));
            if (!supportedProtosAsList.isEmpty()) {
                return supportedProtosAsList.get(0);
            }
        }
        // The logger is used here with no null check, so callers must pass a non-null logger.
        logger.error("No supported protocols found from JDK, there might be issues in creating HTTPS connections.");
        return null;
    }

    public static boolean isProtocolUnsafe(String tlsProtocol) {
        // The match is exact and case-sensitive, and a null protocol gives false.
        return HTTPClientConstants.disallowedTLSVersions.contains(tlsProtocol);
    }
}
