package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.IAgentDirectoryResolver;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.SelfServiceNameResolver;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigChannelRegistrationCompleteListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.rest.controller.request.AppAgentConfigurationBinaryRequest;
import com.fenvetra.ee.util.logging.SysOutLogger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The controller's answer registers the node: ids, node properties and the agent switch are taken
 * from it and the listeners hear of it once.
 */
public class ConfigurationChannelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @NodePropertyListener(id = "Follower")
    public static class Follower {
        /**
         * -1 means the setter has never been called, so a default applied at registration would
         * show.
         */
        volatile int interval = -1;

        @NodeProperty(key = "poll-interval", defaultValue = "10")
        public void setInterval(int interval) {
            this.interval = interval;
        }
    }

    /**
     * Every configuration directory points at <install>/conf, where the test writes
     * app-agent-config.xml.
     */
    private IAgentInstallManager installManager(final File install) {
        final String conf = new File(install, "conf").getAbsolutePath();
        return new IAgentInstallManager() {
            public AgentType getAgentType() { return AgentType.APP_AGENT; }
            public String getNodeDirName() { return null; }
            public String getAgentRuntimeDir() { return install.getAbsolutePath(); }
            public String getInstallDir() { return install.getAbsolutePath(); }
            public String getBaseDir() { return install.getAbsolutePath(); }
            public String getBaseConfDirectory() { return conf; }
            public String getConfDirectory() { return conf; }
            public String getRuntimeConfDirectory() { return conf; }
            public boolean isDataPipelineEnabled() { return false; }
            public String getAgentLogDirectory(String nodeName) { return install.getAbsolutePath(); }
            public boolean isNodeNameSet() { return false; }
            public void setNodeName(String nodeName) { }
            public String getVersion() { return "test"; }
            public void resetLoggerToLog4jLogger() { }
            public boolean isUnableToRegister() { return false; }
            public IAgentDirectoryResolver getAgentDirectoryResolver() { return null; }
            public void setAgentRuntimeDirConfigured(boolean configured) { }
        };
    }

    @Test
    public void answerRegistersNodeAndAppliesNodePropertiesAndAgentSwitch() throws Exception {
        File install = folder.newFolder("agent");
        File conf = new File(install, "conf");
        conf.mkdirs();
        // A configuration with no services is enough for the config manager to start.
        try (FileOutputStream out = new FileOutputStream(new File(conf, "app-agent-config.xml"))) {
            out.write("<app-agent-configuration><agent-services/></app-agent-configuration>".getBytes(StandardCharsets.UTF_8));
        }
        AgentDisableManager disableManager = new AgentDisableManager(new SysOutLogger("test"));
        IAgentInstallManager im = installManager(install);
        XMLConfigManager manager = new XMLConfigManager(im, new ConfigFileLocator(im), "test", install.getAbsolutePath(),
                null, null, new SelfServiceNameResolver(), new SensitiveDataScrubber(), disableManager);
        // The concrete type is needed for apply() and the payload key constants.
        ConfigurationChannel channel = (ConfigurationChannel) manager.getIConfigChannel();

        Follower follower = new Follower();
        manager.registerConfigPropertyChangeListener(follower);
        // no value on the node yet: registering calls nothing (listeners may register before their collaborators are set)
        assertEquals(-1, follower.interval);
        // A one-element array, so the anonymous listener can count its calls.
        final int[] registrations = {0};
        channel.registerRegistrationCompleteListener(new IConfigChannelRegistrationCompleteListener() {
            @Override
            public void registrationComplete(IConfigurationChannel configChannel) {
                registrations[0]++;
            }
        });
        // Nothing is registered before the controller's answer arrives.
        assertFalse(channel.isRegistered());

        AppAgentConfigurationBinaryRequest answer = new AppAgentConfigurationBinaryRequest(new SysOutLogger("test"));
        answer.setComponentNodeId("42");
        answer.getPayload().put(ConfigurationChannel.APPLICATION_ID_KEY, "7");
        answer.getPayload().put(ConfigurationChannel.APPLICATION_COMPONENT_ID_KEY, "9");
        Map<String, String> nodeProperties = new HashMap<String, String>();
        nodeProperties.put("poll-interval", "25");
        answer.getPayload().put(ConfigurationChannel.NODE_PROPERTIES_KEY, nodeProperties);
        answer.setAgentDisabled(true);

        // The same answer is applied twice; the counts below show a repeat registers nothing new
        // and the listener hears of it only once.
        channel.apply(answer);
        channel.apply(answer);

        assertTrue(channel.isRegistered());
        // The node id "42" and component id "9" become ints, while the application id stays the
        // string "7".
        assertEquals(42, channel.getNodeID());
        assertEquals("7", channel.getApplicationID());
        assertEquals(9, channel.getComponentID());
        assertEquals(1, registrations[0]);
        // The payload string "25" reaches the listener as the int 25, replacing the default of 10.
        assertEquals(25, follower.interval);
        assertEquals("25", manager.getNodeProperty("poll-interval"));
        assertTrue(disableManager.isAgentDisabled());
        // Registered but disabled, so the combined check is false.
        assertFalse(channel.isRegisteredAndAgentEnabled());
    }
}
