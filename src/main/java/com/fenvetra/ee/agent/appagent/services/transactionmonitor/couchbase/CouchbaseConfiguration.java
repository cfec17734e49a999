package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * How long a Couchbase query statement may be in snapshots.
 */
@Singleton
@NodePropertyListener(id = "CouchbaseConfiguration")
public class CouchbaseConfiguration {

    public static final String MAX_STATEMENT_LENGTH = "couchbase-max-statement-length";

    /**
     * Volatile because the property listener writes it while other code reads it. It starts at the
     * same 1000 the annotation gives as default.
     */
    private volatile int maxStatementLengthCouchbase = 1000;

    @Inject
    public CouchbaseConfiguration(IConfigManager configManager) {
        // Registration lets the config manager call the @NodeProperty setter with the node's
        // value.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = MAX_STATEMENT_LENGTH, defaultValue = "1000", description = "Maximum length of Couchbase statements in snapshots")
    public void setMaxStatementLengthCouchbase(int length) {
        // Negative values are ignored and the previous length stays. Zero is accepted.
        if (length >= 0) {
            this.maxStatementLengthCouchbase = length;
        }
    }

    public int getMaxStatementLengthCouchbase() {
        return maxStatementLengthCouchbase;
    }
}
