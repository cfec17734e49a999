package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService;
import com.fenvetra.ee.controller.api.constants.AgentType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Starts the agent on a fresh install directory and checks that the kernel runs exactly the
 * services its configuration enables, built once through the kernel's component.
 */
public class JavaAgentStartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JavaAgent agent;

    /**
     * Creates missing parent directories and always writes UTF-8.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            w.write(text);
        }
    }

    /**
     * Runs even when the test fails; agent is null if the test failed before creating it.
     */
    @After
    public void shutdown() {
        if (agent != null) {
            agent.shutdown();
        }
    }

    @Test
    public void kernelStartsTheEnabledServices() throws Exception {
        File install = folder.newFolder("agent");
        // Two services enabled and one disabled; the count of running services below depends on
        // exactly this split.
        write(new File(install, "conf/app-agent-config.xml"),
                "<app-agent-configuration><agent-services>"
                        + "<agent-service name=\"JMXService\" enable=\"true\"><configuration>"
                        + "<property name=\"jmx-data-collection\" value=\"true\"/></configuration></agent-service>"
                        + "<agent-service name=\"ResourceMonitoringService\" enable=\"true\"/>"
                        + "<agent-service name=\"AgentResourceMonitor\" enable=\"false\"/>"
                        + "</agent-services></app-agent-configuration>");
        write(new File(install, "conf/controller-info.xml"),
                "<controller-info><application-name>app</application-name><tier-name>tier</tier-name>"
                        + "<node-name>node1</node-name></controller-info>");

        agent = new JavaAgent();
        agent.initialize(install.getAbsolutePath(), null, new NoOpInstrumentation(), AgentType.APP_AGENT);

        assertTrue(JavaAgent.isInitialized());
        Map<String, Service> running = agent.getKernel().getLifeCycleManager().getRunningServices();
        // Only the two enabled services run; the disabled one is never started.
        assertEquals(2, running.size());
        assertTrue(running.containsKey("ResourceMonitoringService"));
        assertFalse(running.containsKey("AgentResourceMonitor"));

        JMXService jmx = (JMXService) running.get("JMXService");
        // The jmx-data-collection property set to true in the configuration is expected to turn
        // reporting on.
        assertTrue(jmx.isReporting());
        // The running service and the injector's service must be one instance, which shows the
        // service is built only once.
        assertSame(jmx, LifeCycleManager.getInjector().getJMXService());
        // The configuration directory is the install directory plus "conf", e.g. <install>/conf.
        assertEquals(new File(install, "conf").getAbsolutePath(), agent.getKernel().getConfDir());
    }
}
