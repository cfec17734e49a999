package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;

/**
 * The generic "Couchbase" exit type: its exit calls are CouchbaseExitCalls, named by the
 * delegate's backend resolver from their server pool.
 */
public class CouchbaseExitPointDelegate extends AGenericExitPointDelegate {

    /**
     * This is the exit point type the delegate reports; it is also the vendor name
     * CouchbaseRequestReflector gives.
     */
    public static final String COUCHBASE = "Couchbase";

    @Override
    public String getGenericExitPointType() {
        return COUCHBASE;
    }

    @Override
    public Class getGenericExitCall() {
        // Exit calls of this type are made as this class, so they get Couchbase's backend naming.
        return CouchbaseExitCall.class;
    }

    @Override
    protected String getName() {
        return "CouchbaseExitPointDelegate";
    }
}
