/*
 * Collects resolvers that all share one sync or async mode and merges their results into a single
 * set of agent settings: controller info, account info, registration info, unique host identifier
 * and IP addresses. Callers add resolvers with addResolver; once a resolver has run, it is passed
 * to gatherResolutionOutcomeFrom, which copies or merges its output into this group's fields. The
 * contains methods report which kinds of resolver the group holds, the resolved methods report
 * whether a value has been gathered, and the getters return it. Most kinds keep the first
 * successful result, while account info and partial controller info are merged across resolvers.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

public class ResolverGroup {
    protected final ILogger logger;
    final List<IResolver> resolvers = new ArrayList<IResolver>();

    private String uniqueHostIdentifier;
    private ControllerInfo controllerInfo;
    /**
     * Accumulates partial controller data across resolvers; it stays null until a resolver reports
     * partial completion, and controllerInfoMergeRequired checks its presence.
     */
    private ControllerInfo.ControllerInfoMemento controllerInfoMemento;
    private AgentRegistrationInfo agentRegistrationInfo;
    private AgentAccountInfo agentAccountInfo;
    private String[] ipAddresses;

    /**
     * Fixed by the first resolver added; every later resolver must report the same resolveAsync()
     * value.
     */
    private boolean expectedAsyncExecution;
    
    public ResolverGroup(ILogger logger) {
        this.logger = logger;
    }

    public void addResolver(IResolver resolver) {
        if (resolver == null)
            throw new NullPointerException("resolver is null");
        
        // The checks run in order: null, then mode, then type. The first resolver sets the mode
        // even if it is then rejected for its type, but the list stays empty, so the next add sets
        // the mode again. Example: adding an async resolver and then a sync one throws
        // IllegalStateException.
        if(resolvers.isEmpty()) {
            expectedAsyncExecution = resolver.resolveAsync();
        } else if(expectedAsyncExecution != resolver.resolveAsync()) {
            throw new IllegalStateException("ResolverGroup resolvers must all be sync or async, not mixed");
        }
        // A resolver may implement several of these interfaces; implementing one is enough to be
        // accepted.
        if(!(resolver instanceof IControllerInfoResolver) &&
           !(resolver instanceof IHostIdentifierResolver) &&
           !(resolver instanceof IIPAddressResolver) &&
           !(resolver instanceof IAgentRegistrationInfoResolver) &&
           !(resolver instanceof IAgentAccountInfoResolver)) {
            throw new IllegalArgumentException("Only controller info, account info, host identifier, ip address, and agent registration resolvers are supported");
        }
        
        resolvers.add(resolver);
    }

    public boolean containsUniqueHostIdentifierResolver() {
        for (IResolver resolver : resolvers) {
            if(resolver instanceof IHostIdentifierResolver) {
                return true;
            }
        }
        return false;
    }
    
    public boolean resolvedUniqueHostIdentifier() {
        return this.uniqueHostIdentifier != null;
    }

    public String getUniqueHostIdentifier() {
        return this.uniqueHostIdentifier;
    }

    public boolean containsControllerInfoResolver() {
        for (IResolver resolver : resolvers) {
            if(resolver instanceof IControllerInfoResolver) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts as resolved either when full controller info has been gathered, or when a partial
     * memento exists whose primitive, secure credential and SSL client auth parts are all
     * resolved.
     */
    public boolean isControllerHostInfoResolved() {
        return controllerInfo != null || (controllerInfoMergeRequired() && controllerInfoMemento.isPrimitiveInfoResolved() &&
               controllerInfoMemento.isSecureCredentialInfoResolved() && controllerInfoMemento.isSslClientAuthInfoResolved());
    }

    private boolean isControllerHostInfoFullyResolved() {
        return controllerInfo != null;
    }

    /**
     * Returns the fully resolved info when present, otherwise the info built from a sufficiently
     * complete memento, otherwise null.
     */
    public ControllerInfo getControllerHostInfo() {
        if(isControllerHostInfoFullyResolved()) {
            return controllerInfo;
        }
        if(isControllerHostInfoResolved()) {
            return controllerInfoMemento.getControllerInfo();
        }
        return null;
    }
    
    public boolean containsAgentAccountInfoResolver() {
        for (IResolver resolver : resolvers) {
            if(resolver instanceof IAgentAccountInfoResolver)
                return true;
        }
        return false;
    }
    
    /**
     * Both the account name and the access key must be non-blank after trimming; an info object
     * with a blank key counts as unresolved, although getAgentAccountInfo still returns it.
     */
    public boolean resolvedAgentAccountInfo() {
        return this.agentAccountInfo != null && !StringOperations.isEmptyAfterTrim(agentAccountInfo.getAccountName())
                && !StringOperations.isEmptyAfterTrim(agentAccountInfo.getAccountAccessKey());
    }

    public AgentAccountInfo getAgentAccountInfo() {
        return agentAccountInfo;
    }

    public boolean containsAgentRegistrationInfoResolver() {
        for (IResolver resolver : resolvers) {
            if(resolver instanceof IAgentRegistrationInfoResolver)
                return true;
        }
        return false;
    }

    public boolean resolvedAgentRegistrationInfo() {
        return this.agentRegistrationInfo != null;
    }
    
    public AgentRegistrationInfo getAgentRegistrationInfo() {
        return agentRegistrationInfo;
    }
    public boolean containsIPAddressResolver() {
        for (IResolver resolver : resolvers) {
            if(resolver instanceof IIPAddressResolver)
                return true;
        }
        return false;
    }

    public boolean resolvedIPAddresses() {
        return this.ipAddresses != null;
    }
    
    public String[] getIPAddresses() {
        return this.ipAddresses;
    }

    /**
     * Package-private counters; a resolver implementing several interfaces is counted under each
     * one.
     */
    int getNumberControllerInfoResolvers() {
        int numControllerInfoResolvers = 0;
        for (IResolver resolver : resolvers) {
            if(resolver instanceof IControllerInfoResolver) {
                numControllerInfoResolvers++;
            }
        }
        return numControllerInfoResolvers;
    }

    int getNumberAgentAccountInfoResolvers() {
        int numAccountInfoResolvers = 0;
        for (IResolver resolver : resolvers) {
            if(resolver instanceof IAgentAccountInfoResolver) {
                numAccountInfoResolvers++;
            }
        }
        return numAccountInfoResolvers;
    }

    int getNumberAgentRegistrationInfoResolvers() {
        int numHostIdResolvers = 0;
        for (IResolver resolver : resolvers) {
            if(resolver instanceof IAgentRegistrationInfoResolver) {
                numHostIdResolvers++;
            }
        }
        return numHostIdResolvers;
    }

    int getNumberHostIdResolvers() {
        int numHostIdResolvers = 0;
        for (IResolver resolver : resolvers) {
            if(resolver instanceof IHostIdentifierResolver) {
                numHostIdResolvers++;
            }
        }
        return numHostIdResolvers;
    }

    int getNumberIPAddressResolvers() {
        int numIPAddressResolvers = 0;
        for (IResolver resolver : resolvers) {
            if(resolver instanceof IIPAddressResolver) {
                numIPAddressResolvers++;
            }
        }
        return numIPAddressResolvers;
    }

    /**
     * Each interface block runs independently, so a resolver implementing several interfaces
     * contributes to each field. Once full controller info is set, further controller resolvers
     * are ignored entirely.
     */
    void gatherResolutionOutcomeFrom(IResolver resolver) {

        if(resolver instanceof IControllerInfoResolver && !isControllerHostInfoFullyResolved()) {
            if(resolver.resolutionSucceeded()) {
                // With no partial data gathered, the resolver's info is taken directly; otherwise
                // the earlier memento is merged with it, so partial values from previous resolvers
                // are combined.
                if(!controllerInfoMergeRequired()) {
                    this.controllerInfo = ((IControllerInfoResolver) resolver).getControllerHostInfo();
                    if(logger.isDebugEnabled()) {
                        logger.debug("Fully resolved: " + this.controllerInfo);
                    }
                } else {
                    this.controllerInfo = ControllerInfo.ControllerInfoMemento.merge(controllerInfoMemento, ((IControllerInfoResolver) resolver).getControllerHostInfo());
                    if(logger.isDebugEnabled()) {
                        logger.debug("Fully resolved after merge: " + this.controllerInfo );
                    }
                }
            } else if(((IControllerInfoResolver) resolver).resolutionPartiallyCompleted()) {
                //merge partial resolution data
                controllerInfoMemento = ControllerInfo.ControllerInfoMemento.merge(controllerInfoMemento, ((IControllerInfoResolver) resolver).getControllerInfoMemento());
                if(logger.isDebugEnabled()) {
                    ControllerInfo copyOfControllerInfo = controllerInfoMemento.getControllerInfo();
                    logger.debug("After successive merge: " + (copyOfControllerInfo != null ? copyOfControllerInfo.toString() : "Still incomplete primitive info."));
                }
                // The merged memento is promoted to full controller info once it reports itself
                // fully resolved, which stops later controller resolvers from being considered.
                if(controllerInfoMemento.isFullyResolved()) {
                    controllerInfo = controllerInfoMemento.getControllerInfo();
                    if(logger.isDebugEnabled()) {
                        logger.debug("Fully resolved after merge: " + this.controllerInfo );
                    }
                }
            }
        }

        if(resolver instanceof IAgentAccountInfoResolver) {
            if(resolver.resolutionSucceeded()) {
                AgentAccountInfo agentAccountInfo = ((IAgentAccountInfoResolver) resolver).getAgentAccountInfo();
                // The first successful account info is kept, and each later one is merged into
                // that same object through its merge method rather than replacing it.
                if(this.agentAccountInfo == null) {
                    this.agentAccountInfo = agentAccountInfo;
                } else {
                    this.agentAccountInfo.merge(agentAccountInfo);
                }
            }
        }
        if(resolver instanceof IAgentRegistrationInfoResolver) {
            // Registration info, host identifier and IP addresses each keep the first successful
            // result; a later resolver's output is ignored even if it differs.
            if(!resolvedAgentRegistrationInfo() && resolver.resolutionSucceeded()) {
                this.agentRegistrationInfo = ((IAgentRegistrationInfoResolver) resolver).getAgentRegistrationInfo();
            }
        }
        if(resolver instanceof IHostIdentifierResolver) {
            if(!resolvedUniqueHostIdentifier() && resolver.resolutionSucceeded()) {
                this.uniqueHostIdentifier = ((IHostIdentifierResolver) resolver).getUniqueHostIdentifier();
            }
        }
        if(resolver instanceof IIPAddressResolver) {
            if(!resolvedIPAddresses() && resolver.resolutionSucceeded()) {
                this.ipAddresses = ((IIPAddressResolver) resolver).getIPAddresses();
            }
        }
    }

    /**
     * True once any partial controller data has been gathered, which switches full results from
     * direct assignment to merging.
     */
    private boolean controllerInfoMergeRequired() {
        return controllerInfoMemento != null;
    }
}
