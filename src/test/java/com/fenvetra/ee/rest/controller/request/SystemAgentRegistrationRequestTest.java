package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.AgentAccountInfoStore;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.util.logging.SysOutLogger;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The machine agent's registration reads the controller's XML answer: the ids it was given, and
 * a refusal as an error carrying the controller's message.
 */
public class SystemAgentRegistrationRequestTest {

    private static final SysOutLogger LOGGER = new SysOutLogger("test");

    @Test
    public void answerGivesIdsAndAccountKey() throws Exception {
        // The store is a shared instance, so this account info stays set for whatever runs later
        // in the same JVM.
        AgentAccountInfoStore.getInstance().setAccountInfo("customer1", "access");
        SystemAgentRegistrationRequest answer = new SystemAgentRegistrationRequest("<response>"
                + "<response-code>0</response-code><machine-id>12</machine-id>"
                + "<application-component-node-id>34</application-component-node-id>"
                + "<account-key>key-1</account-key></response>", LOGGER);

        // Ids are returned as strings, exactly as they appear in the XML.
        assertEquals("12", answer.getMachineID());
        assertEquals("34", answer.getNodeID());
        assertEquals("key-1", answer.getAccountKey());
    }

    @Test
    public void refusalIsAResponseReadExceptionWithTheControllersMessage() {
        try {
            // A nonzero response-code makes the constructor throw, with execution-output as the
            // message.
            new SystemAgentRegistrationRequest("<response><response-code>1</response-code>"
                    + "<execution-output>Machine limit reached</execution-output></response>", LOGGER);
            fail("expected ResponseReadException");
        } catch (ResponseReadException e) {
            assertEquals("Machine limit reached", e.getMessage());
        }
    }
}
