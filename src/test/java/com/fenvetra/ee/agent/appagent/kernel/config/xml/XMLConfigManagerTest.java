package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceBootstrapInfo;

import org.junit.Test;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Reading of the services section, and conversion of node property text to a setter's parameter
 * type.
 */
public class XMLConfigManagerTest {

    @NodePropertyListener(id = "Listener")
    public static class Listener {
        /**
         * -1 means the setter has never been called.
         */
        int interval = -1;
        boolean enabled;

        @NodeProperty(key = "interval", defaultValue = "15")
        public void setInterval(int interval) {
            this.interval = interval;
        }

        @NodeProperty(key = "enabled", defaultValue = "true")
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    @Test
    public void servicesKeepOrderAndOnlyEnabledOnesStart() throws Exception {
        // B has no enable attribute and is expected to count as enabled; A is disabled. The
        // enabled list keeps document order: B, C.
        String xml = "<app-agent-configuration><agent-services>"
                + "<agent-service name=\"B\"><configuration><property name=\"p\" value=\"1\"/></configuration></agent-service>"
                + "<agent-service name=\"A\" enable=\"false\"/>"
                + "<agent-service name=\"C\" enable=\"true\" class=\"x.Y\"/>"
                + "</agent-services></app-agent-configuration>";
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();

        ServiceBootstrapInfo info = new ServiceBootstrapInfo(XMLConfigManager.readServices(root));

        assertEquals(Arrays.asList("B", "C"), info.getEnabledServices());
        assertEquals("1", info.getServiceInfo("B").getConfiguration().getConfigProperties().get("p"));
        assertEquals("x.Y", info.getServiceInfo("C").getClassName());
        // A service without a class attribute has a null class name.
        assertNull(info.getServiceInfo("B").getClassName());
    }

    @Test
    public void nodePropertyValuesAreConvertedAndBadValuesIgnored() throws Exception {
        Listener l = new Listener();
        Method interval = Listener.class.getMethod("setInterval", int.class);
        Method enabled = Listener.class.getMethod("setEnabled", boolean.class);

        // The text is converted to the setter's parameter type: "30" to int, "false" to boolean.
        XMLConfigManager.apply(l, interval, "30");
        XMLConfigManager.apply(l, enabled, "false");
        assertEquals(30, l.interval);
        assertEquals(false, l.enabled);

        // Unparsable or empty text is ignored without an exception, so the last good value, 30,
        // stays.
        XMLConfigManager.apply(l, interval, "not a number");
        XMLConfigManager.apply(l, interval, "");
        assertEquals(30, l.interval);
    }
}
