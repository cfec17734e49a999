package com.fenvetra.ee.controller.api.dto.dbmon;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * Health of a monitored database: whether it is reachable and the last error.
 */
public class DBStatusInfo implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * False until set, so a new object reads as not connected.
     */
    private boolean connected;

    /**
     * Null until an error is recorded.
     */
    private String lastError;

    /**
     * 0 until set. The unit is whatever the writer uses.
     */
    private long lastUpdated;

    public DBStatusInfo() {
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public String toString() {
        return "DBStatusInfo[" + "connected=" + connected + ", " + "lastError=" + lastError + ", " + "lastUpdated=" + lastUpdated + "]";
    }
}
