package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * How MongoDB commands are shown in snapshots: whether the documents of insert commands are
 * kept, how long the BSON text may be, and the longest digit run the masker reads as one number.
 */
@Singleton
@NodePropertyListener(id = "MongoDBConfiguration")
public class MongoDBConfiguration {

    public static final String COLLECT_INSERT_BSON = "mongodb-collect-insert-bson";
    public static final String MAX_BSON_LENGTH = "mongodb-max-bson-length";
    public static final String MAX_NUMBER_LENGTH = "mongodb-max-number-length-in-bson";

    private volatile boolean insertBSONCollectionEnabled;
    /**
     * The initial values match the properties' defaults, so they hold before the first property
     * callback. The fields are volatile so a value set by a property change is seen by reading
     * threads without locking.
     */
    private volatile int maxBsonLengthMongo = 1000;
    private volatile int maxNumberLengthInBson = 200;

    @Inject
    public MongoDBConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = COLLECT_INSERT_BSON, defaultValue = "false", description = "Collect the BSON of MongoDB insert commands")
    public void setInsertBSONCollectionEnabled(boolean enabled) {
        this.insertBSONCollectionEnabled = enabled;
    }

    @NodeProperty(key = MAX_BSON_LENGTH, defaultValue = "1000", description = "Maximum length of MongoDB BSON text in snapshots")
    public void setMaxBsonLengthMongo(int length) {
        // A negative length is ignored and the previous value is kept. Zero is taken as given.
        if (length >= 0) {
            this.maxBsonLengthMongo = length;
        }
    }

    @NodeProperty(key = MAX_NUMBER_LENGTH, defaultValue = "200", description = "Longest digit run masked as one number in MongoDB BSON")
    public void setMaxNumberLengthInBson(int length) {
        // Only a positive length is taken. Zero or a negative value keeps the previous one.
        // MongoMasker would read zero or less as no limit at all.
        if (length > 0) {
            this.maxNumberLengthInBson = length;
        }
    }

    public boolean isInsertBSONCollectionEnabled() {
        return insertBSONCollectionEnabled;
    }

    public int getMaxBsonLengthMongo() {
        return maxBsonLengthMongo;
    }

    public int getMaxNumberLengthInBson() {
        return maxNumberLengthInBson;
    }
}
