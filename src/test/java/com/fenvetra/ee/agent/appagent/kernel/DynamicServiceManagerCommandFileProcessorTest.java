package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.constants.AgentType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.management.ObjectName;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A command file's {@code set} gives the dynamic service manager's attribute a value of the
 * attribute's own type.
 */
public class DynamicServiceManagerCommandFileProcessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JavaAgent agent;

    /**
     * Runs even when the test fails, so the agent does not outlive the test; agent is null if the
     * test failed before creating it.
     */
    @After
    public void shutdown() {
        if (agent != null) {
            agent.shutdown();
        }
    }

    @Test
    public void setEnabledFalseTurnsTheManagerOff() throws Exception {
        File install = folder.newFolder("agent");
        // Files.write creates no parent directories, so conf must exist first.
        new File(install, "conf").mkdirs();
        Files.write(new File(install, "conf/app-agent-config.xml").toPath(), ("<app-agent-configuration><agent-services>"
                + "<agent-service name=\"JMXService\" enable=\"false\"/><agent-service name=\"DynamicService\" enable=\"true\"/>"
                + "</agent-services></app-agent-configuration>").getBytes(StandardCharsets.UTF_8));
        agent = new JavaAgent();
        agent.initialize(install.getAbsolutePath(), null, new NoOpInstrumentation(), AgentType.APP_AGENT);
        DynamicServiceManager manager = LifeCycleManager.getInjector().getDynamicServiceManager();
        // The command below targets the name returned here, so it reaches the manager registered
        // by this test; it is deregistered at the end.
        ObjectName name = manager.registerMBean(manager, new ObjectName("Test:type=DynamicServiceManager"), null);

        File commands = folder.newFile("serviceCommands.txt");
        File results = new File(folder.getRoot(), "serviceCommandsResults.txt");
        // "false" arrives as text and must become the attribute's boolean type.
        Files.write(commands.toPath(), ("set " + name + " Enabled false\n").getBytes(StandardCharsets.UTF_8));
        int[] outcome = new DynamicServiceManagerCommandFileProcessor(new DynamicServiceMBeanManager()).processCommands(commands, results);

        // The results file's text is the failure message, so a mismatch shows the processor's own
        // output.
        assertEquals(new String(Files.readAllBytes(results.toPath()), StandardCharsets.UTF_8), 1, outcome[0]);
        assertFalse(manager.isEnabled());
        manager.deregisterMBean(name);
    }
}
