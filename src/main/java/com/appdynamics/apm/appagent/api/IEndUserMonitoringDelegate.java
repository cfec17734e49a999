package com.appdynamics.apm.appagent.api;

/**
 * Decides whether the end-user monitoring script is injected into pages.
 */
public interface IEndUserMonitoringDelegate {

    /**
     * The two checks are asked separately; both false means nothing is injected.
     */
    boolean doInjectHeader();

    boolean doInjectFooter();
}
