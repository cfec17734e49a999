package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.poco;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * Matches calls of plain .NET methods by class and method.
 */
public class POCOMatchRule extends IMatchPointRule {

    private static final long serialVersionUID = 1L;

    /**
     * Reuses the Java POJOMatchType to say how classMatch is applied to the class.
     */
    private POJOMatchType matchClassType;

    private StringMatch classMatch;

    /**
     * Several method conditions in one array; null until set, and stored and returned by
     * reference.
     */
    private StringMatch[] methodMatch;

    /**
     * False unless set, so a new rule is not a background one.
     */
    private boolean background;

    public POCOMatchRule() {
    }

    public POJOMatchType getMatchClassType() {
        return matchClassType;
    }

    public void setMatchClassType(POJOMatchType matchClassType) {
        this.matchClassType = matchClassType;
    }

    public StringMatch getClassMatch() {
        return classMatch;
    }

    public void setClassMatch(StringMatch classMatch) {
        this.classMatch = classMatch;
    }

    public StringMatch[] getMethodMatch() {
        return methodMatch;
    }

    public void setMethodMatch(StringMatch[] methodMatch) {
        this.methodMatch = methodMatch;
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each method condition, or "null" when no array is set.
        return "POCOMatchRule[" + "matchClassType=" + matchClassType + ", " + "classMatch=" + classMatch + ", " + "methodMatch=" + java.util.Arrays.toString(methodMatch) + ", " + "background=" + background + "]";
    }
}
