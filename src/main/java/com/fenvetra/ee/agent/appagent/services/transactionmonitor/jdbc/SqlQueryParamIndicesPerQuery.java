package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlDigestHexKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * For one backend of a business transaction: which bind parameter indices are collected for
 * which query (by the digest of its SQL).
 */
public class SqlQueryParamIndicesPerQuery {

    /**
     * Guarded by this object's lock. The sets are stored and returned as given, not copied.
     */
    private final Map<SqlDigestHexKey, Set<Integer>> indicesByQuery = new HashMap<SqlDigestHexKey, Set<Integer>>();

    public synchronized void put(SqlDigestHexKey query, Set<Integer> indices) {
        indicesByQuery.put(query, indices);
    }

    /**
     * The indices collected for the query; empty when none is configured.
     */
    public synchronized Set<Integer> getIndices(SqlDigestHexKey query) {
        Set<Integer> indices = indicesByQuery.get(query);
        // The shared immutable empty set, so callers must not add to it.
        return indices == null ? Collections.<Integer>emptySet() : indices;
    }
}
