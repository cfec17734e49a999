package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * A manual end user monitoring injection rule: the method at whose begin or end the script (or header) is injected.
 */
public class EUMInjectionRule implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private POJOMethodDefinition instrumentationMethod;

    /**
     * False by default, so the rule acts at method end unless set. injectHeader is likewise false
     * until set.
     */
    private boolean executeOnMethodBegin;

    private boolean injectHeader;

    /**
     * Starts true, so a new rule is enabled unless setEnabled(false) is called. ErrorRedirectPage
     * and CustomLoggerDefinition use a negative disable flag instead.
     */
    private boolean enabled = true;

    public EUMInjectionRule() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public POJOMethodDefinition getInstrumentationMethod() {
        return instrumentationMethod;
    }

    public void setInstrumentationMethod(POJOMethodDefinition instrumentationMethod) {
        this.instrumentationMethod = instrumentationMethod;
    }

    public boolean isExecuteOnMethodBegin() {
        return executeOnMethodBegin;
    }

    public void setExecuteOnMethodBegin(boolean executeOnMethodBegin) {
        this.executeOnMethodBegin = executeOnMethodBegin;
    }

    public boolean isInjectHeader() {
        return injectHeader;
    }

    public void setInjectHeader(boolean injectHeader) {
        this.injectHeader = injectHeader;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "EUMInjectionRule[" + "name=" + name + ", " + "instrumentationMethod=" + instrumentationMethod + ", " + "executeOnMethodBegin=" + executeOnMethodBegin + ", " + "injectHeader=" + injectHeader + ", " + "enabled=" + enabled + "]";
    }
}
