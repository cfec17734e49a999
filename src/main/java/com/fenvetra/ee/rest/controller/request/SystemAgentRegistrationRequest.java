/*
 * Carries a machine-agent registration between agent and controller as named REST arguments held
 * by the AControllerRequest superclass. An agent builds it with the host/port constructor and
 * fills it through the setters, and the controller rebuilds it from an HttpServletRequest. The
 * agent reads the controller's reply through the String constructor, which parses the XML, checks
 * the response code and then records the account key. Most getters and setters map one string
 * constant onto one argument. Application names use either a single value or an XML list argument,
 * and a request read from HTTP is rejected if it has both.
 */
package com.fenvetra.ee.rest.controller.request;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import com.google.common.base.Optional;
import com.fenvetra.ee.agent.AgentAccountInfoStore;
import com.fenvetra.ee.agent.util.SystemInfo;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.rest.RESTArgument;
import com.fenvetra.ee.rest.RESTArgumentType;
import com.fenvetra.ee.rest.RequestReadException;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.ISystemAgentRegistrationRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.xml.EscapeUtility;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class SystemAgentRegistrationRequest extends AControllerRequest implements ISystemAgentRegistrationRequest
{

    public static final String MACHINE_ID = "machine-id";

    public static final String SYSTEM_AGENT_INIT = "system-agent-init";

    public static final String MACHINE_INFO = "machine-info";

    public static final String UNIQUE_HOST_IDENTIFIER = "unique-host-identifier";

    private static final String APPLICATION_NAME_LIST = "application-name-list";

    private static final String APPLICATION_NAME = "application-name";

    private static final String APPLICATION_NAME_LIST_ARGUMENT = "application-name-list-argument";

    private static final String APPLICATION_COMPONENT_NAME = "application-component-name";

    private static final String APPLICATION_COMPONENT_NODE_NAME = "application-component-node-name";

    private static final String APPLICATION_COMPONENT_NODE_ID = "application-component-node-id";

    private static final String CONTROLLER_VERSION = "controller-version";

    public static final String INSTALL_DIR = "install-dir";

    public static final String JVM_INFO = "jvm-info";

    private static final String AGENT_VERSION = "agent-version";

    private static final String AGENT_PROPERTIES = "agent-properties";

    private static final String FORCE_AGENT_REGISTRATION = "force-agent-registration";
    
    private static final String NUMBER_OF_VCPUS = "number-of-vcpus";

    /**
     * Passed to the superclass as the machine id by the host/port constructor, so it is the
     * machine id a new registration starts with.
     */
    private static final String UNKNOWN_MACHINE_ID = "UNKNOWN_MACHINE_ID";

    /**
     * A single back-off helper shared by every instance of this class;
     * isRequestOverConnectionLimit delegates to it.
     */
    private static final ConnectionBackOffHelper backOffHelper = new ConnectionBackOffHelper();

    public static final String SYSTEM_AGENT_REGISTRATION_SUFFIX = "systemagentregistration";

    /**
     * Create a new {@link SystemAgentRegistrationRequest} to register a machine agent.
     *
     * @param controllerHost
     * @param controllerPort
     * @param logger
     */
    public SystemAgentRegistrationRequest(String controllerHost, int controllerPort,
                                          ILogger logger)
    {
        super(controllerHost, controllerPort, UNKNOWN_MACHINE_ID, logger);
        // The suffix is appended to whatever url the superclass built for the host and port.
        this.url = this.url + "/" + SYSTEM_AGENT_REGISTRATION_SUFFIX;
        // Sets the agent type explicitly, though getAgentType would also report MACHINE_AGENT when
        // no agent-type argument exists.
        this.setAgentType(AgentType.MACHINE_AGENT);
    }

    /**
     * Rejects a request that carries both a single application name and a name list, because the
     * two forms are mutually exclusive. The check reads APPLICATION_NAME_LIST_ARGUMENT, where
     * setSetOfApplicationNames stores the list.
     */
    public SystemAgentRegistrationRequest(HttpServletRequest httpRequest, ILogger logger) throws RequestReadException {
        super(httpRequest, logger);
        String singleName = getValueForArgument(APPLICATION_NAME);
        if (getXMLValueForArgument(APPLICATION_NAME_LIST_ARGUMENT) != null && singleName != null) {
            String msg = "Both single application name and name list specified (single name: "+singleName+")";
            logger.warn(msg);
            throw new RequestReadException(msg);
        }
    }

    public SystemAgentRegistrationRequest(ILogger logger) {
        super(logger);
    }

    /**
     * this gets called when agent receives the message from controller
     *
     * @param responseBody
     * @param logger
     * @throws ResponseReadException
     */
    public SystemAgentRegistrationRequest(String responseBody, ILogger logger) throws ResponseReadException {
        super(logger);

        // A null body skips parsing entirely but still reaches registerAccountKey below.
        if (responseBody != null) {

            try {
                Document xmlDoc = XMLParseUtility.getXmlDocumentFromString(responseBody);
                // The payload arguments must be loaded before checkForError, because that method
                // reads response-code from them.
                addArgumentsFromXMLPayload(xmlDoc);
                createSimpleArguments();
                checkForError();
            } catch (SAXException saxe) {
                logger.warn("Error parsing XML reading REST response ", saxe);
                throw new ResponseReadException(saxe);
            } catch (java.io.IOException ie) {
                logger.warn("Error reading REST response ", ie);
                throw new ResponseReadException(ie);
            }
            catch (ParserConfigurationException e) {
                logger.warn("Error reading REST response, Parser configuration error ", e);
                throw new ResponseReadException(e);
            }
        }
        // Reached only when parsing and checkForError did not throw, so a failed response never
        // records an account key.
        registerAccountKey();

    }

    /**
     * Pairs the account name held by AgentAccountInfoStore with the account-key argument from the
     * controller's reply and passes both to the two-argument registerAccountKey.
     */
    private void registerAccountKey() {
        /* Finally remember our key for the account we have registered under  */
        registerAccountKey(AgentAccountInfoStore.getInstance().getAccountName(), this.getValueForArgument("account-key"));
    }

    @Override
    public void setHostIdentifyingInfo(String hostIdentifyingInfo) {
        // Besides the identifier, this attaches machine and JVM descriptions taken from SystemInfo
        // at call time. It also flags the request as an initialization, so hasInitializationInfo
        // returns true afterwards.
        addArgumentWithNoAttributes(UNIQUE_HOST_IDENTIFIER, hostIdentifyingInfo);
        addArgumentWithNoAttributes(MACHINE_INFO, SystemInfo.getMachineInfo());
        addArgumentWithNoAttributes(JVM_INFO, SystemInfo.getVMInfo());
        addArgumentWithNoAttributes(SYSTEM_AGENT_INIT, Boolean.TRUE.toString());

    }

    @Override
    public String getMachineInfo() {
        return this.getValueForArgument(MACHINE_INFO);
    }
    
    /**
     * Reads the same argument as getControllerVersion.
     */
    public String getControllerVersionInfo() {
        return this.getValueForArgument(CONTROLLER_VERSION);
    }

    @Override
    public String getJVMInfo() {
        return this.getValueForArgument(JVM_INFO);
    }

    @Override
    public String getUniqueHostInformation() {
        return this.getValueForArgument(UNIQUE_HOST_IDENTIFIER);
    }

    @Override
    public String getInstallDir() {
        return getValueForArgument(INSTALL_DIR);
    }

    @Override
    public void setInstallDir(String installDir) {
        addArgumentWithNoAttributes(INSTALL_DIR, installDir);
    }

    @Override
    public void setAgentVersion(String version) {
        addArgumentWithNoAttributes(AGENT_VERSION, version);
    }

    @Override
    public String getAgentVersion() {
        return this.getValueForArgument(AGENT_VERSION);
    }

    @Override
    public void setAgentProperties(Map<String, String> agentPropertyValues) {
        this.addArgumentWithAttributesOnly(AGENT_PROPERTIES, agentPropertyValues);
    }


    @Override
    public void setControllerVersion( String controllerVersion )
    {
        // A null version is ignored, so no controller-version argument is added for it. The other
        // setters pass their value on unchecked.
        if ( controllerVersion != null )
        {
            this.addArgumentWithNoAttributes( CONTROLLER_VERSION, controllerVersion );
        }
    }

    @Override
    public Map<String, String> getAgentProperties() {
        // Scans the arguments in order and returns the attribute map of the first one named
        // agent-properties. It returns null when no such argument exists.
        List<RESTArgument> requestArguments = this.getRequestArguments();
        for (RESTArgument requestArgument : requestArguments) {
            if (AGENT_PROPERTIES.equals(requestArgument.getName())) {
                return requestArgument.getAttributes();
            }
        }
        return null;
    }

    @Override
    @Deprecated
    public String getApplicationName() {
        // Once a name list is present, asking for a single name is an error rather than a silent
        // null.
        if (null != this.getXMLValueForArgument(APPLICATION_NAME_LIST_ARGUMENT)) {
            throw new RuntimeException("Request for single app name on a request which specifies a list...");
        }

        return getValueForArgument(APPLICATION_NAME);
    }

    @Override
    public void setApplicationName(String applicationName) {
        addArgumentWithNoAttributes(APPLICATION_NAME, applicationName);
    }

    @Override
    public Set<String> getSetOfApplicationNames() {
        // A single application name takes precedence over the name list
        String singleAppName = getValueForArgument(APPLICATION_NAME);
        // Example: with application-name "Shop" set, the result is {"Shop"} and any list argument
        // is not read.
        if (singleAppName != null) {
            return Collections.singleton(singleAppName);
        }
        // LinkedHashSet keeps the names in list order and drops repeats, so a list of A, B, A
        // yields [A, B].
        Set<String> applicationNames = new LinkedHashSet<String>();
        Element nameListArgumentElement = getXMLValueForArgument(APPLICATION_NAME_LIST_ARGUMENT);
        // Without either argument the result is an empty set, never null.
        if (nameListArgumentElement != null) {
            Element nameListElement = XMLParseUtility.getFirstDirectChildUnderWithName(nameListArgumentElement,
                    APPLICATION_NAME_LIST);
            for (Element singleNameElement : XMLParseUtility.getListOfDirectSiblingsUnderWithName(nameListElement,
                    APPLICATION_NAME)) {
                String appName = singleNameElement.getAttribute("name");
                if (appName != null) {
                    applicationNames.add(appName);
                }
            }
        }
        return applicationNames;
    }

    @Override
    public void setSetOfApplicationNames(Set<String> appNames)
            throws ParserConfigurationException {
        XMLWriter writer = new XMLWriter();
        // Builds a detached application-name-list element whose children each carry one name, in
        // the iteration order of appNames. An empty set gives an element with no children, which
        // getSetOfApplicationNames reads back as an empty set.
        Element applicationNamesElement = writer.createElement(APPLICATION_NAME_LIST);
        // Each name is stored as the "name" attribute; serialization escapes it.
        for (String appName : appNames) {
            Element singleNameElement = writer.createElement(APPLICATION_NAME);
            singleNameElement.setAttribute("name", appName);
            applicationNamesElement.appendChild(singleNameElement);
        }
        // Stored under APPLICATION_NAME_LIST_ARGUMENT, the argument that the HTTP constructor and
        // getApplicationName check for.
        addXMLArgument(APPLICATION_NAME_LIST_ARGUMENT, applicationNamesElement);
    }

    @Override
    public String getApplicationComponentName() {
        return getValueForArgument(APPLICATION_COMPONENT_NAME);
    }

    @Override
    public void setApplicationComponentName(String applicationComponentName) {
        addArgumentWithNoAttributes(APPLICATION_COMPONENT_NAME, applicationComponentName);
    }

    @Override
    public String getApplicationComponentNodeName() {
        return getValueForArgument(APPLICATION_COMPONENT_NODE_NAME);
    }

    @Override
    public void setApplicationComponentNodeName(String applicationComponentNodeName) {
        addArgumentWithNoAttributes(APPLICATION_COMPONENT_NODE_NAME, applicationComponentNodeName);
    }

    @Override
    public AgentType getAgentType() {
        String agentTypeString = getValueForArgument("agent-type");
        // A missing argument defaults to MACHINE_AGENT.
        if (agentTypeString == null) {
            return AgentType.MACHINE_AGENT;
        }
        // valueOf is case-sensitive and throws IllegalArgumentException for a name that is not an
        // AgentType constant.
        return AgentType.valueOf(agentTypeString);
    }

    @Override
    public void setAgentType(AgentType agentType) {
        // replace any previously set agent type
        for (RESTArgument argument : requestArguments) {
            if ("agent-type".equals(argument.getName())) {
                requestArguments.remove(argument);
                // Breaking right after the removal stops the for-each from advancing its iterator
                // over the changed list, which a fail-fast iterator would reject. Only the first
                // agent-type argument is removed.
                break;
            }
        }
        addArgumentWithNoAttributes("agent-type", agentType.name());
    }

    @Override
    public boolean isForceAgentRegistrationConfig() {
        // parseBoolean gives false for a missing argument or for any value other than true in any
        // letter case.
        return Boolean.parseBoolean(getValueForArgument(FORCE_AGENT_REGISTRATION));
    }

    @Override
    public void setForceAgentRegistrationConfig(boolean isForce) {
        addArgumentWithNoAttributes(FORCE_AGENT_REGISTRATION, String.valueOf(isForce));
    }


    @Override
    public ReregisterNodeTicket getReregisterNodeTicket() {
        Map<String, String> objectStateMap = getNameValueAttributeMapForArgument("move-node-ticket", RESTArgumentType.STRING);
        // A missing move-node-ticket argument yields null rather than an empty ticket.
        if (objectStateMap == null) return null;
        return new ReregisterNodeTicket(objectStateMap);
    }

    @Override
    public void setReregisterNodeTicket(ReregisterNodeTicket moveNodeTicket) {
        // Stores the ticket as attributes only, the shape that getReregisterNodeTicket reads back
        // by name.
        addArgumentWithAttributesOnly("move-node-ticket", moveNodeTicket.toObjectStateMap());
    }

    @Override
    public boolean hasInitializationInfo() {
        return Boolean.parseBoolean(this.getValueForArgument(SYSTEM_AGENT_INIT));
    }

    @Override
    public String getMachineID() {
        return getValueForArgument(MACHINE_ID);
    }

    @Override
    public String getControllerVersion() {
        return this.getValueForArgument(CONTROLLER_VERSION);
    }

    @Override
    public String getNodeID() {
        return getValueForArgument(APPLICATION_COMPONENT_NODE_ID);
    }
    
    public Optional<Integer> getNumberOfVirtualCpus()
    {
    	// Example: "8" yields Optional.of(8), while "eight" makes parseInt throw, which is logged
    	// at debug level and yields absent. A missing argument also yields absent.
    	String numberOfVCpus = getValueForArgument(NUMBER_OF_VCPUS);
    	if (numberOfVCpus != null)
    	{
    		try
    		{
    			int count = Integer.parseInt(numberOfVCpus);
    			return Optional.of(count);
    		}
    		catch (Exception e)
    		{
    			logger.debug("Exception during parsing", e);
    		}
    	}
    	return Optional.absent();
    }

    @Override
    public void initializeSystemAgent(String machineId, String nodeId) {
        // Records the machine id and marks the request as initialized. The node id argument is
        // added only when nodeId is non-null, so otherwise getNodeID returns whatever node-id
        // argument already exists, if any.
        this.addArgumentWithNoAttributes(MACHINE_ID, machineId);
        this.addArgumentWithNoAttributes(SYSTEM_AGENT_INIT, Boolean.TRUE.toString());
        if (null != nodeId) {
            this.addArgumentWithNoAttributes(APPLICATION_COMPONENT_NODE_ID, nodeId);
        }
    }

    private void checkForError() throws ResponseReadException {
        String responseCodeStr = getValueForArgument("response-code");
        if (null != responseCodeStr) {
            // parseInt throws NumberFormatException if response-code is not an integer. That
            // exception is unchecked and is not converted to ResponseReadException.
            int responseCode = Integer.parseInt(responseCodeStr);
            // Only code 1 is treated as failure, and its execution-output becomes the exception
            // message. Any other code, or a missing code, lets the response through.
            if (1 == responseCode) {
                // this is a failure
                String executionOutput = getValueForArgument("execution-output");
                throw new ResponseReadException(executionOutput);
            }
        }
    }

    @Override
    protected boolean isRequestOverConnectionLimit(int connectionFailures) {
        return backOffHelper.isRequestOverConnectionLimit(connectionFailures);
    }

}
