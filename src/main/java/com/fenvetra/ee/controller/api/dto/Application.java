package com.fenvetra.ee.controller.api.dto;

/**
 * An application of the controller.
 */
public class Application extends AConfigObject {

    /**
     * Equality and hashCode still go by id alone, none of the fields below.
     */
    private static final long serialVersionUID = 1L;

    private boolean nameUnique;

    private boolean builtIn;

    private boolean template;

    private boolean active;

    private boolean running;

    /**
     * 0 until set.
     */
    private long runningSince;

    private String visualization;

    private NameValuePair[] environmentProperties;

    private String eumAppName;

    private String accountGuid;

    private ApplicationType applicationTypeInfo;

    /**
     * Leaves every flag false, runningSince 0 and every reference null.
     */
    public Application() {
    }

    public boolean isNameUnique() {
        return nameUnique;
    }

    public void setNameUnique(boolean nameUnique) {
        this.nameUnique = nameUnique;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    public void setBuiltIn(boolean builtIn) {
        this.builtIn = builtIn;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public long getRunningSince() {
        return runningSince;
    }

    public void setRunningSince(long runningSince) {
        this.runningSince = runningSince;
    }

    public String getVisualization() {
        return visualization;
    }

    public void setVisualization(String visualization) {
        this.visualization = visualization;
    }

    /**
     * Returns the stored array itself, so changes to it show here.
     */
    public NameValuePair[] getEnvironmentProperties() {
        return environmentProperties;
    }

    /**
     * Stores the array as given; later changes by the caller show here.
     */
    public void setEnvironmentProperties(NameValuePair[] environmentProperties) {
        this.environmentProperties = environmentProperties;
    }

    public String getEumAppName() {
        return eumAppName;
    }

    public void setEumAppName(String eumAppName) {
        this.eumAppName = eumAppName;
    }

    public String getAccountGuid() {
        return accountGuid;
    }

    public void setAccountGuid(String accountGuid) {
        this.accountGuid = accountGuid;
    }

    public ApplicationType getApplicationTypeInfo() {
        return applicationTypeInfo;
    }

    public void setApplicationTypeInfo(ApplicationType applicationTypeInfo) {
        this.applicationTypeInfo = applicationTypeInfo;
    }

    @Override
    public String toString() {
        // Unlike AConfigObject's toString, this one leaves out id and name and lists only this
        // class's fields; a null array prints "null".
        return "Application[" + "nameUnique=" + nameUnique + ", " + "builtIn=" + builtIn + ", " + "template=" + template + ", " + "active=" + active + ", " + "running=" + running + ", " + "runningSince=" + runningSince + ", " + "visualization=" + visualization + ", " + "environmentProperties=" + java.util.Arrays.toString(environmentProperties) + ", " + "eumAppName=" + eumAppName + ", " + "accountGuid=" + accountGuid + ", " + "applicationTypeInfo=" + applicationTypeInfo + "]";
    }
}
