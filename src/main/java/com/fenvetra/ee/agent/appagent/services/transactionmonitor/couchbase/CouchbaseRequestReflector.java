package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads Couchbase SDK objects by reflection (no SDK classes at compile time): the core's seed
 * nodes as the server pool, a request's bucket, query statement and service context.
 */
@Singleton
public class CouchbaseRequestReflector {

    static final String VENDOR = "Couchbase";

    @Inject
    public CouchbaseRequestReflector() {
    }

    public String getVendor() {
        return VENDOR;
    }

    /**
     * The seed nodes of the core the request is sent through, e.g. "[node1, node2]", or "Unknown".
     */
    public String getServerPool(Object core) {
        // This is core.context().environment(); it is only used if the core itself gives no seed
        // nodes.
        Object seeds = getter(core, "context", "environment");
        Object nodes = getter(core, "seedNodes");
        if (nodes == null) {
            // Any failing or null step leaves nodes null, and the pool is then "Unknown".
            nodes = getter(seeds, "seedNodes");
        }
        return nodes == null ? "Unknown" : nodes.toString();
    }

    /**
     * The bucket the request addresses, or null.
     */
    public String getBucket(Object request) {
        Object bucket = getter(request, "bucket");
        if (bucket == null) {
            // Some requests carry the bucket on their collection identifier rather than directly.
            bucket = getter(request, "collectionIdentifier", "bucket");
        }
        return bucket == null ? null : bucket.toString();
    }

    /**
     * The query statement of a query request, or null for key-value requests.
     */
    public String getStatement(Object request) {
        Object statement = getter(request, "statement");
        return statement == null ? null : statement.toString();
    }

    /**
     * The request's service context (operation, service type, ...) as name and value; empty when
     * the request has none.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getRequestContext(Object request) {
        Object context = getter(request, "serviceContext");
        if (context instanceof Map) {
            // The map is copied, in the SDK map's iteration order, so callers do not hold the
            // SDK's own map.
            return new LinkedHashMap<String, Object>((Map<String, Object>) context);
        }
        // The empty result cannot be modified.
        return Collections.emptyMap();
    }

    /**
     * Follows a chain of no-argument getters; null as soon as one fails or gives null.
     */
    private static Object getter(Object target, String... getters) {
        Object current = target;
        // With no getter names, the target itself is returned.
        for (String getter : getters) {
            if (current == null) {
                return null;
            }
            try {
                current = ReflectionUtility.invokeMethod(current, getter);
            } catch (Exception e) {
                return null;
            }
        }
        return current;
    }
}
