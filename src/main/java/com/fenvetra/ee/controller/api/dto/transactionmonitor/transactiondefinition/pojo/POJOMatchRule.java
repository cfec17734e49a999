package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Matches calls of plain Java methods by class (name, interface, superclass or annotation) and method name.
 */
public class POJOMatchRule extends IMatchPointRule {

    private static final long serialVersionUID = 1L;

    /**
     * Decides how classMatch is applied: to the class name, a superclass, an interface or an
     * annotation.
     */
    private POJOMatchType matchClassType;

    private StringMatch classMatch;

    /**
     * Several method name conditions, unlike the single class condition.
     */
    private StringMatch[] methodMatch;

    private String displayName;

    private boolean background;

    /**
     * An array here, while a Spring bean rule carries a single SplitConfig.
     */
    private SplitConfig[] splitConfig;

    public POJOMatchRule() {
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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public SplitConfig[] getSplitConfig() {
        return splitConfig;
    }

    public void setSplitConfig(SplitConfig[] splitConfig) {
        this.splitConfig = splitConfig;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the array contents rather than the array identity, and a null
        // array as "null".
        return "POJOMatchRule[" + "matchClassType=" + matchClassType + ", " + "classMatch=" + classMatch + ", " + "methodMatch=" + java.util.Arrays.toString(methodMatch) + ", " + "displayName=" + displayName + ", " + "background=" + background + ", " + "splitConfig=" + java.util.Arrays.toString(splitConfig) + "]";
    }
}
