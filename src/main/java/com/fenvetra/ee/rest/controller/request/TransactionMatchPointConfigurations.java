package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * The transaction match point (entry point detection) configuration of a tier, as XML, with the time
 * it last changed.
 */
public class TransactionMatchPointConfigurations implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null when built with the no-argument constructor and not set.
     */
    private String configXML;

    private long timestamp;

    public TransactionMatchPointConfigurations() {
    }

    /**
     * Takes the XML first and the timestamp second, the reverse of LatestConfigChangeInfo and
     * MemoryConfigurationInfo.
     */
    public TransactionMatchPointConfigurations(String configXML, long timestamp) {
        this.configXML = configXML;
        this.timestamp = timestamp;
    }

    public String getConfigXML() {
        return configXML;
    }

    public void setConfigXML(String configXML) {
        this.configXML = configXML;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
