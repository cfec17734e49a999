/*
 * Tests feed an AppAgentConfigurationBinaryRequest into a TransactionConfigChannel and check what
 * comes out on the other side. The first test registers a servlet delegate and calls configure. It
 * then checks the default naming, passes the XML through serviceConfigChanged, and checks the
 * naming and custom rule again. The second test uses no delegates and only looks the data gatherer
 * config back up by its id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ServletNamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ServletNamingSchemeParserTest.FakeHttpServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.rest.controller.request.AppAgentConfigurationBinaryRequest;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.TransactionMatchPointConfigurations;
import com.fenvetra.ee.util.logging.ILogger;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The controller's transaction match point configuration reaches the servlet entry point: before
 * any configuration the servlet delegate discovers BTs named by the URI's first two segments; the
 * configuration XML of the configuration answer then sets its naming properties and custom rules.
 */
public class TransactionConfigChannelTest {

    /**
     * The segment-length of 1 cuts URI naming to the first segment. The single custom definition
     * names any URI starting with /shop/cart as Checkout.
     */
    private static final String CONFIG_XML = "<transaction-match-point-configurations><servlet-entry-points>"
            + "<enabled>true</enabled>"
            + "<discovery-config><enabled>true</enabled><naming-scheme>uri</naming-scheme>"
            + "<properties><property name=\"segment-length\" value=\"1\"/></properties></discovery-config>"
            + "<custom-match-point-definition><business-transaction-name>Checkout</business-transaction-name>"
            + "<servlet-rule><enabled>true</enabled><priority>1</priority><uri filter-type=\"STARTSWITH\" filter-value=\"/shop/cart\"/></servlet-rule>"
            + "</custom-match-point-definition>"
            + "</servlet-entry-points></transaction-match-point-configurations>";

    /**
     * The delegate's naming config is read afresh on each call, so the name follows whatever
     * config the channel last applied to that delegate.
     */
    private static String btName(ServletEntryPointDelegate delegate, String uri) {
        ServletRequest payload = new ServletRequest().init(new FakeHttpServletRequest("GET", uri, null), new Object(), "com.shop.Servlet");
        return new ServletTransactionAcceptor(null, null).getNameFromConfiguredNamingScheme(payload,
                delegate.getTransactionConfig().getDiscoveryConfig().getNamingConfig(), delegate, false);
    }

    @Test
    public void matchPointConfigurationOfTheConfigAnswerConfiguresTheServletEntryPoint() {
        // Of the four constructor arguments only the naming scheme parser is given, since naming
        // is what this test checks.
        ServletEntryPointDelegate delegate = new ServletEntryPointDelegate(null, null, new ServletNamingSchemeParser(), null);
        Map<String, IEntryPointDelegate> delegates = new HashMap<String, IEntryPointDelegate>();
        // The test expects the servlet part of the XML to reach the delegate registered under this
        // SERVLET key.
        delegates.put("SERVLET", delegate);
        TransactionConfigChannel channel = new TransactionConfigChannel();

        // Before any answer arrives, detection must already be enabled and the default naming must
        // apply, so "/hello/world/42" yields "/hello/world" (two segments).
        channel.configure(delegates, null);
        assertFalse(delegate.isTransactionDetectionDisabled());
        assertEquals("/hello/world", btName(delegate, "/hello/world/42"));

        AppAgentConfigurationBinaryRequest answer = new AppAgentConfigurationBinaryRequest((ILogger) null);
        answer.setMatchPointConfigurations(new TransactionMatchPointConfigurations(CONFIG_XML, 1L));
        // The XML takes effect on the delegate only through this call.
        channel.serviceConfigChanged(answer);

        TransactionMatchPointConfig config = delegate.getTransactionConfig();
        // With segment-length 1, the same URI "/hello/world/42" now yields only "/hello".
        assertEquals("/hello", btName(delegate, "/hello/world/42"));
        assertEquals("1", config.getDiscoveryConfig().getNamingSchemeProperties().get("segment-length"));
        // Index 0 is safe because the XML defines exactly one custom match point.
        CustomMatchPointDefinition checkout = config.getCustomMatchPointDefinitions().get(0);
        assertEquals("Checkout", checkout.getBusinessTransactionName());
        ServletRequest cart = new ServletRequest().init(new FakeHttpServletRequest("GET", "/shop/cart/add", null), new Object(), "com.shop.Servlet");
        // "/shop/cart/add" starts with the filter value "/shop/cart", so the STARTSWITH rule
        // returns MATCH. The cast is needed because getMatchPointRule is not typed as a
        // ServletMatchRule.
        assertEquals(TransactionMatchType.MATCH, new ServletMatcher(null).matchServlet(cart, (ServletMatchRule) checkout.getMatchPointRule(), "Checkout"));
    }

    @Test
    public void dataGatherersOfTheConfigAnswerAreHandedOn() {
        HTTPRequestDataGathererConfig gatherer = new HTTPRequestDataGathererConfig();
        gatherer.setId(5L);
        AppAgentConfigurationBinaryRequest answer = new AppAgentConfigurationBinaryRequest((ILogger) null);
        answer.setDataGathererConfigurations(new DataGathererConfigs(1L, Collections.<ADataGathererConfig>singletonList(gatherer)));
        TransactionConfigChannel channel = new TransactionConfigChannel();
        // No configure call comes first, so the channel must keep the gatherer configs even with
        // no delegates registered.
        channel.serviceConfigChanged(answer);

        // Looking up id 5 must return the same gatherer among the HTTP gatherers. Copying into an
        // ArrayList lets equals compare by elements whatever collection getHttpGatherers returns.
        assertEquals(Collections.singletonList(gatherer),
                new ArrayList<Object>(channel.getDataGathererConfiguration().getGathererList(new long[]{5L}).getHttpGatherers()));
    }
}
