package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer.MongoMasker;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Values in a MongoDB command are masked; keys, operators and the command's collection stay.
 */
public class MongoMaskerTest {

    @Test
    public void valuesAreMaskedAndStructureKept() {
        MongoMasker masker = new MongoMasker();
        // Every value is masked, each array element separately and booleans too; keys, "$gt" and
        // the collection "users" stay as written.
        assertEquals("{\"find\": \"users\", \"filter\": {\"age\": {\"$gt\": ?}, \"name\": ?, \"tags\": [?, ?], \"vip\": ?}}",
                masker.generalizeQueryText(
                        "{\"find\": \"users\", \"filter\": {\"age\": {\"$gt\": 30}, \"name\": \"bob\", \"tags\": [\"a\", 2], \"vip\": true}}",
                        200));
    }
}
