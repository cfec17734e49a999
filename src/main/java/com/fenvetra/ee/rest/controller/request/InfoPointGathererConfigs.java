package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;

import java.util.Collection;

/**
 * The information point configurations of a tier.
 */
public class InfoPointGathererConfigs implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;

    /**
     * Shared with the caller rather than copied, so outside changes show here. It is null after
     * the no-argument constructor until the setter runs.
     */
    private Collection<InfoPointGathererConfig> infoPointGathererConfigs;

    public InfoPointGathererConfigs() {
    }

    public InfoPointGathererConfigs(long timestamp, Collection<InfoPointGathererConfig> infoPointGathererConfigs) {
        this.timestamp = timestamp;
        this.infoPointGathererConfigs = infoPointGathererConfigs;
    }

    /** Time the configuration last changed on the controller. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Collection<InfoPointGathererConfig> getInfoPointGathererConfigs() {
        return infoPointGathererConfigs;
    }

    public void setInfoPointGathererConfigs(Collection<InfoPointGathererConfig> infoPointGathererConfigs) {
        this.infoPointGathererConfigs = infoPointGathererConfigs;
    }

    @Override
    public String toString() {
        // Lists every config through the collection's toString.
        return "InfoPointGathererConfigs[timestamp=" + timestamp + ", infoPointGathererConfigs=" + infoPointGathererConfigs + "]";
    }
}
