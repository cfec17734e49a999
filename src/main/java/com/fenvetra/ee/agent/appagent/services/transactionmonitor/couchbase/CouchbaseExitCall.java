package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;

/**
 * A Couchbase request in progress: the cluster's server pool (its seed nodes) is the backend's
 * host; vendor and bucket describe it.
 */
public class CouchbaseExitCall extends AGenericTypeCurrentExitCall {

    private final String serverPool;
    private final String vendor;
    private final String bucket;

    public CouchbaseExitCall(AFastTransactionExitPointInterceptor interceptor, String serverPool, String vendor, String bucket) {
        super(interceptor);
        this.serverPool = serverPool;
        this.vendor = vendor;
        this.bucket = bucket;
        // The whole server pool string serves as the host, and no port is given.
        setHostAndPort(serverPool, null);
    }

    public String getServerPool() {
        return serverPool;
    }

    public String getVendor() {
        return vendor;
    }

    public String getBucket() {
        return bucket;
    }

    @Override
    public String getOldFashionedCacheKey(Object invokedObject) {
        // For pool "p" and bucket "b" the key is "p/b". A null bucket gives "p/null", so all such
        // calls share one key per pool.
        return serverPool + "/" + bucket;
    }
}
