package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * Base of the data gatherer (data collector) configurations.
 */
public abstract class ADataGathererConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Zero until set.
     */
    private long id;

    private String name;

    /**
     * Analytics is off and APM is on by default, so a new config applies to APM only.
     */
    private boolean enabledForAnalytics;

    private boolean enabledForApm = true;

    public ADataGathererConfig() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabledForAnalytics() {
        return enabledForAnalytics;
    }

    public void setEnabledForAnalytics(boolean enabledForAnalytics) {
        this.enabledForAnalytics = enabledForAnalytics;
    }

    public boolean isEnabledForApm() {
        return enabledForApm;
    }

    public void setEnabledForApm(boolean enabledForApm) {
        this.enabledForApm = enabledForApm;
    }

    @Override
    public String toString() {
        // The prefix is fixed text, so subclasses that do not override this also print
        // "ADataGathererConfig".
        return "ADataGathererConfig[" + "id=" + id + ", " + "name=" + name + ", " + "enabledForAnalytics=" + enabledForAnalytics + ", " + "enabledForApm=" + enabledForApm + "]";
    }
}
