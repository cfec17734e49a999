package com.fenvetra.ee.controller.api.dto;

/**
 * Details of a health rule (policy) event: the rule, the incident, the evaluation window and the
 * conditions that triggered it.
 */
public class PolicyEventDetails extends EventDetails {

    private static final long serialVersionUID = 1L;

    /**
     * toString is inherited and prints only the summary and raw details, not these fields.
     */
    private String policyName;

    private long incidentId;

    /**
     * The evaluation window is two plain longs, 0 until set. Nothing here checks that start
     * precedes end.
     */
    private long evaluationStartTime;

    private long evaluationEndTime;

    private AggregationScopeTriggeredConditions conditions;

    public PolicyEventDetails() {
    }

    public PolicyEventDetails(NameValuePair[] rawDetails) {
        // The raw pairs go to EventDetails, which keeps that array itself. The typed fields stay
        // unset until their setters run.
        super(rawDetails);
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public long getIncidentId() {
        return incidentId;
    }

    public void setIncidentId(long incidentId) {
        this.incidentId = incidentId;
    }

    public long getEvaluationStartTime() {
        return evaluationStartTime;
    }

    public void setEvaluationStartTime(long evaluationStartTime) {
        this.evaluationStartTime = evaluationStartTime;
    }

    public long getEvaluationEndTime() {
        return evaluationEndTime;
    }

    public void setEvaluationEndTime(long evaluationEndTime) {
        this.evaluationEndTime = evaluationEndTime;
    }

    public AggregationScopeTriggeredConditions getConditions() {
        return conditions;
    }

    public void setConditions(AggregationScopeTriggeredConditions conditions) {
        this.conditions = conditions;
    }
}
