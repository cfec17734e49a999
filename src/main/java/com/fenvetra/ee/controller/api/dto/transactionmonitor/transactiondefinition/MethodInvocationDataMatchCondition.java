package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * A condition on a value gathered from a method invocation.
 */
public class MethodInvocationDataMatchCondition implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The gatherer supplies the value and match decides on it. Both start null and are stored as
     * given.
     */
    private MethodInvocationDataGathererConfig methodDataGathererConfig;

    private StringMatch match;

    public MethodInvocationDataMatchCondition() {
    }

    public MethodInvocationDataGathererConfig getMethodDataGathererConfig() {
        return methodDataGathererConfig;
    }

    public void setMethodDataGathererConfig(MethodInvocationDataGathererConfig methodDataGathererConfig) {
        this.methodDataGathererConfig = methodDataGathererConfig;
    }

    public StringMatch getMatch() {
        return match;
    }

    public void setMatch(StringMatch match) {
        this.match = match;
    }

    @Override
    public String toString() {
        // Prints both nested objects in full through their own toString.
        return "MethodInvocationDataMatchCondition[" + "methodDataGathererConfig=" + methodDataGathererConfig + ", " + "match=" + match + "]";
    }
}
