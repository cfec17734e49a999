package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The JSON body of a Spring Boot actuator metric (GET /actuator/metrics/{name}): its name and
 * measurements; the other fields of the body are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class SpringActuatorResponse {

    private String name;
    /**
     * Jackson binds the JSON keys through these setters. A body without measurements leaves this
     * null.
     */
    private List<Measurement> measurements;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Measurement> getMeasurements() {
        return measurements;
    }

    public void setMeasurements(List<Measurement> measurements) {
        this.measurements = measurements;
    }
}
