/*
 * A contract for a request that registers a system agent with the controller: it carries host,
 * JVM, install directory, version, type and application naming data, plus an optional re-register
 * ticket and a force-registration flag. Implementations fill these through the setters or
 * initializeSystemAgent, and then sendRequest returns the HTTP response.
 */
package com.fenvetra.ee.rest.controller.request.spi;

import javax.xml.parsers.ParserConfigurationException;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.Map;
import java.util.Set;

public interface ISystemAgentRegistrationRequest {

    String getMachineInfo();

    String getJVMInfo();

    String getUniqueHostInformation();

    String getInstallDir();

    String getAgentVersion();

    Map<String, String> getAgentProperties();

    String getApplicationName();

    String getApplicationComponentName();

    String getApplicationComponentNodeName();

    AgentType getAgentType();

    boolean isForceAgentRegistrationConfig();

    ReregisterNodeTicket getReregisterNodeTicket();

    String getMachineID();

    String getControllerVersion();

    String getNodeID();

    boolean hasInitializationInfo();

    /**
     * Sets the host and JVM details together, so both are supplied in one call instead of through
     * separate setters.
     */
    void initializeSystemAgent(String hostInfo, String jvmInfo);

    void setHostIdentifyingInfo(String hostIdentifyingInfo);

    void setInstallDir(String installDir);

    void setAgentType(AgentType agentType);

    void setAgentVersion(String agentVersion);

    /**
     * The parameter is named processId but holds the whole property map.
     */
    void setAgentProperties(Map<String, String> processId);

    void setReregisterNodeTicket(ReregisterNodeTicket move);


    void setForceAgentRegistrationConfig(boolean forceAgentRegistrationConfig);

    void setApplicationName(String applicationName);

    void setApplicationComponentName(String componentName);

    void setApplicationComponentNodeName(String nodeName);

    Set<String> getSetOfApplicationNames();

    /**
     * This setter declares the XML ParserConfigurationException, so every caller must catch it or
     * declare it too.
     */
    void setSetOfApplicationNames(Set<String> setOfApplicationNames) throws ParserConfigurationException;

    /**
     * Returns the raw HTTP execution response, and the caller reads the result from it.
     */
    IHttpExecutionResponse sendRequest();

    String getAccountKey();

    void setControllerVersion(String controllerVersion);
}
