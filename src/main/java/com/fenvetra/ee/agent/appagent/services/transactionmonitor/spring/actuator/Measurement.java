/*
 * Mutable holder for one statistic name and its numeric value, filled through setters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

class Measurement {
    private String statistic;
    private Double value;

    public String getStatistic() {
        return statistic;
    }

    public Double getValue() {
        return value;
    }

    public void setStatistic(String statistic) {
        this.statistic = statistic;
    }

    /**
     * Takes a primitive double, so once set the value is boxed and can never go back to null.
     */
    public void setValue(double value) {
        this.value = value;
    }
}
