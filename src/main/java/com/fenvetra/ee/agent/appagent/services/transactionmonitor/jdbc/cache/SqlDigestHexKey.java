package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.util.FastStringEncoder;

/**
 * convenience class for storing digest values in a map and in the sql cache.
 * A digest is the 32 character MD5 string of the sql.
 */
public class SqlDigestHexKey {

    private static final FastStringEncoder fastStringEncoder = FastStringEncoder.getInstance();

    private final String digest;//md5
    private final int sqlLength;

    // cached hash code; -1 means not yet computed
    private int hashcode = -1;

    /**
     * Equality needs both the MD5 text and the SQL length, so two keys match only if digest and
     * length agree.
     */
    public SqlDigestHexKey(String sql) {
        if (sql == null) {
            throw new IllegalArgumentException("Digest string cannot be null.");
        }

        String md5 = fastStringEncoder.calculateMd5(sql);
        // Guards the 32-character hex form that keys built elsewhere from the digest depend on.
        if (md5.length() != 32) {
            throw new IllegalStateException("MD5 Digest produced should be 32 characters.");
        }

        this.digest = md5;
        this.sqlLength = sql.length();
    }

    public String getDigest() {
        return digest;
    }

    public int getSqlLength() {
        return sqlLength;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SqlDigestHexKey that = (SqlDigestHexKey) o;

        if (sqlLength != that.sqlLength) return false;
        if (!digest.equals(that.digest)) return false;

        return true;
    }

    public int hashCode() {
        // A real hash equal to -1 is recomputed on every call; the result is the same, only
        // slower. Unsynchronized caching is fine since every thread computes the same value.
        if (this.hashcode != -1) {
            return this.hashcode;
        }
        int result;

        result = digest.hashCode();
        result = 31 * result + sqlLength;

        this.hashcode = result;
        return hashcode;
    }
}
