package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

import java.util.Collection;

/**
 * The application diagnostic data (errors, thread tasks, service endpoints) registered for a tier.
 */
public class ApplicationDiagnosticDataInfo implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;

    /**
     * Held as passed in, not copied, so later changes to the caller's collection show here. It is
     * null after the no-argument constructor until set.
     */
    private Collection<ApplicationDiagnosticData> applicationDiagnosticData;

    public ApplicationDiagnosticDataInfo() {
    }

    public ApplicationDiagnosticDataInfo(long timestamp, Collection<ApplicationDiagnosticData> applicationDiagnosticData) {
        this.timestamp = timestamp;
        this.applicationDiagnosticData = applicationDiagnosticData;
    }

    /** Time the configuration last changed on the controller. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Collection<ApplicationDiagnosticData> getApplicationDiagnosticData() {
        return applicationDiagnosticData;
    }

    public void setApplicationDiagnosticData(Collection<ApplicationDiagnosticData> applicationDiagnosticData) {
        this.applicationDiagnosticData = applicationDiagnosticData;
    }

    @Override
    public String toString() {
        // Prints the collection through its own toString, so the output grows with the number of
        // entries.
        return "ApplicationDiagnosticDataInfo[timestamp=" + timestamp + ", applicationDiagnosticData=" + applicationDiagnosticData + "]";
    }
}
