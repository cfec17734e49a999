package com.fenvetra.ee.controller.api.dto;

import java.util.Arrays;

/**
 * Typed details of an event, built from (and kept with) the name/value pairs the event carries.
 */
public class EventDetails implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private NameValuePair[] rawDetails;

    private String summary;

    private String description;

    public EventDetails() {
    }

    public EventDetails(NameValuePair[] rawDetails) {
        // Keeps the caller's array itself, not a copy. summary and description stay null until
        // set.
        this.rawDetails = rawDetails;
    }

    public NameValuePair[] getRawDetails() {
        return rawDetails;
    }

    public void setRawDetails(NameValuePair[] rawDetails) {
        this.rawDetails = rawDetails;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // getSimpleName names the runtime class, so subclasses such as PolicyEventDetails print
        // their own name. description is not printed.
        return getClass().getSimpleName() + "[summary=" + summary + ", details=" + Arrays.toString(rawDetails) + "]";
    }
}
