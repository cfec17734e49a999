package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuntimeMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.TurboPOJOIdentifier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.TurboPOJOIdentifierContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A POJO match rule of the configuration becomes an instrumentation rule that routes the matched
 * method to the identifier which starts the rule's business transaction.
 */
public class POJORuleApplierTest {

    private static POJOMatchRule rule(String className, String methodName) {
        POJOMatchRule rule = new POJOMatchRule();
        rule.setClassMatch(new StringMatch("EQUALS", className));
        rule.setMethodMatch(new StringMatch[]{new StringMatch("EQUALS", methodName)});
        return rule;
    }

    @Test
    public void pojoMatchRuleStartsItsTransactionAtTheMatchedMethod() {
        CustomMatchPointDefinition definition = new CustomMatchPointDefinition("Place Order", rule("com.acme.Orders", "place"));
        definition.setName("Place Order");
        TransactionMatchPointConfig config = new TransactionMatchPointConfig();
        config.setEnabled(true);
        config.setCustomMatchPointDefinitions(Collections.singletonList(definition));

        POJORuleApplier applier = new POJORuleApplier();
        applier.setTransactionMatchPointConfig(config);
        List<TransformationRule> rules = applier.createRules();

        assertEquals(1, rules.size());
        TransformationRule transformationRule = rules.get(0);
        assertEquals(TurboPOJOIdentifier.class.getName(), transformationRule.getInterceptorClassName());
        TurboPOJOIdentifierContext context = (TurboPOJOIdentifierContext) transformationRule.getTransformationRuleContext();
        assertTrue(context.isStaticName());
        assertEquals("Place Order", context.getStaticName());
        assertTrue(transformationRule.getClassMethodFilter().mayMatchClassName("com.acme.Orders"));
        assertFalse(transformationRule.getClassMethodFilter().mayMatchClassName("com.acme.Invoices"));
        assertTrue(transformationRule.matchMethod("com.acme.Orders",
                new MethodInfo(1, "place", "()V", Collections.emptyList())));
        assertFalse(transformationRule.matchMethod("com.acme.Orders",
                new MethodInfo(1, "cancel", "()V", Collections.emptyList())));
    }

    @Test
    public void disabledConfigurationGivesNoRules() {
        TransactionMatchPointConfig config = new TransactionMatchPointConfig();
        config.setEnabled(false);
        config.setCustomMatchPointDefinitions(Collections.singletonList(
                new CustomMatchPointDefinition("Place Order", rule("com.acme.Orders", "place"))));
        POJORuleApplier applier = new POJORuleApplier();
        applier.setTransactionMatchPointConfig(config);
        assertTrue(applier.createRules().isEmpty());
    }

    @Test
    public void runtimeMatcherChecksClassAndMethod() {
        POJORuntimeMatcher matcher = new POJORuntimeMatcher();
        BasicMatchPointPayload payload = new BasicMatchPointPayload();
        payload.init(new Object(), "com.acme.Orders", "place", new Object[0]);
        assertEquals(TransactionMatchType.MATCH, matcher.matchPayLoad(payload, rule("com.acme.Orders", "place"), "r", false));
        assertEquals(TransactionMatchType.NO_MATCH, matcher.matchPayLoad(payload, rule("com.acme.Orders", "cancel"), "r", false));
        assertEquals(TransactionMatchType.NO_MATCH, matcher.matchPayLoad(payload, rule("com.acme.Other", "place"), "r", false));
    }
}
