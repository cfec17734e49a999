/*
 * Pairs an AgentBusinessTransaction with its list of component links in two final, package-private
 * fields that callers read directly.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADImmutableObjectList;

import java.util.List;

class ProxyAgentBusinessTransaction {
    final AgentBusinessTransaction agentBusinessTransaction;
    final List<ComponentLink> componentLinks;

    /**
     * Shared target of the other two constructors, so callers supply either an
     * ADImmutableObjectList or no links at all.
     */
    private ProxyAgentBusinessTransaction(AgentBusinessTransaction agentBusinessTransaction, List<ComponentLink> componentLinks) {
        this.agentBusinessTransaction = agentBusinessTransaction;
        this.componentLinks = componentLinks;
    }

    ProxyAgentBusinessTransaction(AgentBusinessTransaction agentBusinessTransaction, ADImmutableObjectList<ComponentLink> componentLinks) {
        // The cast lets the immutable list be stored in the List-typed field.
        this(agentBusinessTransaction, (List<ComponentLink>) componentLinks);
    }

    ProxyAgentBusinessTransaction(AgentBusinessTransaction agentBusinessTransaction) {
        // Without links, an empty list from the helper is stored instead of null, so readers can
        // iterate componentLinks without checking for null.
        this(agentBusinessTransaction, AgentCollectionHelper.<ComponentLink>emptyList());
    }

}
