package com.fenvetra.ee.util.sql;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SQLTokenizerTest {

    @Test
    public void literalsBecomePlaceholdersAndNamesStay() {
        // A doubled quote, a hex number and an exponent each become a single ?, while digits in
        // names, quoted identifiers and comments stay.
        assertEquals("select * from t1 where name = ? and id in (?, ?) and x > ?",
                new SQLTokenizer("select * from t1 where name = 'O''Brien' and id in (12, 0x1F) and x > 1.5e3").getReducedString());
        assertEquals("update \"T 2\" set c = ? -- 5 kept", new SQLTokenizer("update \"T 2\" set c = 'v' -- 5 kept").getReducedString());
    }
}
