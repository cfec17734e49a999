package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;

import java.util.Collection;

/**
 * The data gatherer (data collector) configurations of a tier.
 */
public class DataGathererConfigs implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;

    /**
     * Any subtype of ADataGathererConfig can sit here alongside the others. The collection is held
     * by reference, not copied, and is null after the no-argument constructor.
     */
    private Collection<ADataGathererConfig> dataGathererConfigs;

    public DataGathererConfigs() {
    }

    /**
     * Takes the collection as given, and a null collection is kept.
     */
    public DataGathererConfigs(long timestamp, Collection<ADataGathererConfig> dataGathererConfigs) {
        this.timestamp = timestamp;
        this.dataGathererConfigs = dataGathererConfigs;
    }

    /** Time the configuration last changed on the controller. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Collection<ADataGathererConfig> getDataGathererConfigs() {
        return dataGathererConfigs;
    }

    public void setDataGathererConfigs(Collection<ADataGathererConfig> dataGathererConfigs) {
        this.dataGathererConfigs = dataGathererConfigs;
    }

    @Override
    public String toString() {
        return "DataGathererConfigs[timestamp=" + timestamp + ", dataGathererConfigs=" + dataGathererConfigs + "]";
    }
}
