package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Naming a business transaction from a match rule: the rule matches the payload, the matcher's
 * name resolver gives the BT name (falling back to the rule's own name), and a resolver that
 * needs more data defers identification.
 */
public class TransactionResolverNamingTest
{
    /** A request seen by the entry point: its URI, and whether the name needs data not read yet. */
    static final class UriPayload implements IMatchPointPayload
    {
        String uri;
        boolean bodyNeeded;

        UriPayload(String uri)
        {
            this.uri = uri;
        }

        @Override
        public void reset()
        {
            // Clearing the URI makes a reset payload match no rule, since matchPayLoad gives
            // NO_MATCH for a null URI.
            uri = null;
            // Also cleared so that a reused payload does not keep deferring identification.
            bodyNeeded = false;
        }
    }

    /**
     * Matches a rule when the URI starts with the prefix registered for the rule name. The name is
     * the rule name plus the second URI segment when the rule splits on it, else empty (the rule
     * name is used).
     */
    static final class PrefixMatcher implements IMatchPointRuleMatcher, IMatchPointNameResolver
    {
        final Map<String, String> prefixes = new HashMap<String, String>();
        final Set<String> splitting = new HashSet<String>();

        @Override
        public TransactionMatchType matchPayLoad(IMatchPointPayload payload, IMatchPointRule rule, String ruleName, boolean isExcludeRule)
        {
            // A rule with no registered prefix never matches, whatever the URI.
            String prefix = prefixes.get(ruleName);
            String uri = ((UriPayload) payload).uri;
            return prefix != null && uri != null && uri.startsWith(prefix) ? TransactionMatchType.MATCH : TransactionMatchType.NO_MATCH;
        }

        @Override
        public String getNameForMatchingPayload(IMatchPointPayload payload, IMatchPointRule rule, String ruleName,
                                                ADBoolean shouldDeferIdentification)
        {
            UriPayload p = (UriPayload) payload;
            // Deferral is checked before the split rule, so a payload needing its body defers even
            // for a rule that does not split.
            if (p.bodyNeeded)
            {
                // The flag, not the null name, is what turns the result into DEFERRED with no name
                // added.
                shouldDeferIdentification.set(true);
                return null;
            }
            if (!splitting.contains(ruleName))
            {
                // Empty rather than null: the resolver then falls back to the rule's own name, as
                // emptyResolvedNameFallsBackToRuleName expects.
                return "";
            }
            // The leading "/" gives an empty first element, so the second segment is at index 2:
            // "/checkout/pay" splits to ["", "checkout", "pay"], giving "Checkout.pay".
            String[] parts = p.uri.split("/");
            // "/checkout" or "/checkout/" splits to ["", "checkout"] (split drops trailing empty
            // strings), so the name is just the rule name.
            return parts.length > 2 ? ruleName + "." + parts[2] : ruleName;
        }
    }

    private static CustomMatchPointDefinition rule(String name)
    {
        // The matcher reads only the rule name, never the rule, so an empty rule is enough.
        return new CustomMatchPointDefinition(name, new IMatchPointRule()
        {
        });
    }

    @Test
    public void matchingRuleNamesTheTransactionFromThePayload()
    {
        PrefixMatcher matcher = new PrefixMatcher();
        matcher.prefixes.put("Checkout", "/checkout");
        matcher.splitting.add("Checkout");
        Set<String> names = new HashSet<String>();

        TransactionMatchType type = TransactionResolver.matchRuleAndPopulateMatchNames(new UriPayload("/checkout/pay"), matcher,
                rule("Checkout"), names, false);

        assertEquals(TransactionMatchType.MATCH, type);
        assertEquals(Collections.singleton("Checkout.pay"), names);
    }

    @Test
    public void emptyResolvedNameFallsBackToRuleName()
    {
        PrefixMatcher matcher = new PrefixMatcher();
        matcher.prefixes.put("Cart", "/cart");
        Set<String> names = new HashSet<String>();

        TransactionMatchType type = TransactionResolver.matchRuleAndPopulateMatchNames(new UriPayload("/cart/add"), matcher,
                rule("Cart"), names, false);

        assertEquals(TransactionMatchType.MATCH, type);
        assertEquals(Collections.singleton("Cart"), names);
    }

    @Test
    public void noMatchAddsNoName()
    {
        PrefixMatcher matcher = new PrefixMatcher();
        matcher.prefixes.put("Cart", "/cart");
        Set<String> names = new HashSet<String>();

        TransactionMatchType type = TransactionResolver.matchRuleAndPopulateMatchNames(new UriPayload("/login"), matcher,
                rule("Cart"), names, false);

        assertEquals(TransactionMatchType.NO_MATCH, type);
        assertTrue(names.isEmpty());
    }

    @Test
    public void resolverNeedingMoreDataDefers()
    {
        PrefixMatcher matcher = new PrefixMatcher();
        matcher.prefixes.put("Checkout", "/checkout");
        UriPayload payload = new UriPayload("/checkout/pay");
        // Checkout is not added to splitting here, so deferral alone decides the outcome.
        payload.bodyNeeded = true;
        Set<String> names = new HashSet<String>();

        TransactionMatchType type = TransactionResolver.matchRuleAndPopulateMatchNames(payload, matcher, rule("Checkout"), names, false);

        assertEquals(TransactionMatchType.DEFERRED, type);
        assertTrue(names.isEmpty());
    }

    @Test
    public void firstMatchingRuleOfTheListNamesTheTransaction()
    {
        PrefixMatcher matcher = new PrefixMatcher();
        matcher.prefixes.put("Cart", "/cart");
        matcher.prefixes.put("Checkout", "/checkout");
        matcher.splitting.add("Checkout");
        CustomMatchPointDefinition cart = rule("Cart");
        CustomMatchPointDefinition checkout = rule("Checkout");

        // Cart comes first in the list but does not match "/checkout/confirm", so Checkout names
        // the transaction from its second segment, "confirm".
        ResolvedTransaction tx = TransactionResolver.resolveTransactionUsingCustomRules(Arrays.asList(cart, checkout),
                new UriPayload("/checkout/confirm"), matcher, true);

        assertEquals(Collections.singleton("Checkout.confirm"), tx.getMatchingNames());
        assertTrue(tx.getMatchingCustomRules().isEmpty());
    }

    @Test
    public void noRuleMatchingGivesTheConstantTransaction()
    {
        PrefixMatcher matcher = new PrefixMatcher();
        matcher.prefixes.put("Cart", "/cart");

        ResolvedTransaction tx = TransactionResolver.resolveTransactionUsingCustomRules(Collections.singletonList(rule("Cart")),
                new UriPayload("/home"), matcher, true);

        // Identity, not equality: when no rule matches, the shared constant instance comes back.
        assertSame(TransactionResolver.CONSTANT_TX, tx);
    }
}
