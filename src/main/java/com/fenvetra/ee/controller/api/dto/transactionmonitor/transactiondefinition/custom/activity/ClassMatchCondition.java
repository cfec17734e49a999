package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * A condition on a class (by name, interface, superclass or annotation) with an optional data gatherer.
 */
public class ClassMatchCondition implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private POJOMatchType matchType;

    private StringMatch classMatch;

    /**
     * Null unless set through the setter; neither convenience constructor assigns it.
     */
    private MethodInvocationDataGathererConfig dataGathererConfig;

    /**
     * Leaves all three fields null.
     */
    public ClassMatchCondition() {
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(POJOMatchType matchType) {
        this.matchType = matchType;
    }

    public StringMatch getClassMatch() {
        return classMatch;
    }

    public void setClassMatch(StringMatch classMatch) {
        this.classMatch = classMatch;
    }

    public MethodInvocationDataGathererConfig getDataGathererConfig() {
        return dataGathererConfig;
    }

    public void setDataGathererConfig(MethodInvocationDataGathererConfig dataGathererConfig) {
        this.dataGathererConfig = dataGathererConfig;
    }

    /**
     * Wraps the name in an EQUALS match; use the StringMatch overload for any other kind of match.
     */
    public ClassMatchCondition(POJOMatchType matchType, String className) {
        this.matchType = matchType;
        this.classMatch = new StringMatch(StringMatchType.EQUALS, className);
    }

    /**
     * The given StringMatch is stored as is, not copied.
     */
    public ClassMatchCondition(POJOMatchType matchType, StringMatch classMatch) {
        this.matchType = matchType;
        this.classMatch = classMatch;
    }

    @Override
    public String toString() {
        return "ClassMatchCondition[" + "matchType=" + matchType + ", " + "classMatch=" + classMatch + ", " + "dataGathererConfig=" + dataGathererConfig + "]";
    }
}
