/*
 * Decides whether a Spring bean call continues an incoming transaction and how a new one is named.
 * It supplies SPRING_BEAN as the transaction type and uses a SpringBeanMatcher for entry rules. A
 * call continues a transaction when the RMI correlation holder carries a singularity header. Names
 * come first from the naming scheme in SpringMVCNamingConfiguration and then from the discovery
 * config's own scheme, both fed with the discovery config's naming properties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming.SpringBeanNamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc.SpringMVCNamingConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Acceptor for Spring beans.
 *
 */
@Singleton
public class SpringBeanTransactionAcceptor extends ATransactionAcceptor {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.SpringBeanTransactionAcceptor");

    /**
     * A single matcher instance serves every call the acceptor handles.
     */
    private IMatchPointRuleMatcher springBeanMatcher = new SpringBeanMatcher();
    /**
     * Supplies the locally configured naming scheme text, which is parsed again on every naming
     * call.
     */
    private final SpringMVCNamingConfiguration springMVCNewNamingConfiguration;
    private final SpringBeanNamingSchemeParser parser = new SpringBeanNamingSchemeParser();
    
    @Inject
    public SpringBeanTransactionAcceptor(ATEPConstructorArgs args, SpringMVCNamingConfiguration springMVCNewNamingConfiguration) {
        // Only the transaction monitor is taken from the constructor args.
        super(args.getTransactionMonitor());
        this.springMVCNewNamingConfiguration = springMVCNewNamingConfiguration;
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.SPRING_BEAN;
    }

    @Override
    protected String getTransactionEntryPointType() {
        // Same string the interceptor returns from getEntryPointType.
        return "SPRING_BEAN";
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return springBeanMatcher;
    }

	@Override
	protected boolean checkForContinuingTransaction(IMatchPointPayload payload,
			IBTContext btContext) {
		 if (logger.isTraceEnabled()) {
		      logger.trace("Checking for continuing Spring bean call txn");
		 }
		    
		// The interceptor treats a non-null getHeaders() from this same holder as a found
		// correlation header.
		RMICorelationHolder rmiCorelationHolder = RMICorelationHolder
				.getRMICorelationHolder();
		
		//check for correlation headers
		CorrelationHeaders transactionHeaders = rmiCorelationHolder
					.getHeaders();
		// Only the singularity header decides continuation; other correlation headers alone do
		// not.
		if (transactionHeaders
				.getSingularityHeader() != null) {

			if (logger.isDebugEnabled()) {
				logger.debug("Spring RMI txn header read ["
						+ transactionHeaders + "]");
			}

			// The headers go to the inherited continuation logic with null as its second argument;
			// its result becomes this method's answer.
			return processContinuingTransaction(transactionHeaders, null) ;
		}else{
			if (logger.isDebugEnabled()) {
				logger
						.debug("No Spring RMI correlation header found ");
			}
			return false;
		}
	}

    @Override
    protected String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload, IConfigHolder configHolder) {
        // When parsing gives no scheme, naming falls through to the discovery config's scheme.
        INamingScheme namingScheme = parser
                .parseNamingScheme(springMVCNewNamingConfiguration.getNamingScheme());
        MatchPointDiscoveryConfig matchPointDiscoveryConfig = configHolder.getTransactionConfig()
                .getDiscoveryConfig();
        // Without a discovery config the method returns null even if a local scheme exists,
        // because the naming properties come only from that config.
        if (matchPointDiscoveryConfig != null) {
            // Precedence is given to the locally configured naming scheme, followed by
            // the discovery config naming scheme.
            if (namingScheme != null) {
                return namingScheme
                        .getName(matchPointPayload, matchPointDiscoveryConfig
                                .getNamingSchemeProperties());
            }
            // The discovery config's scheme is cast to INamingScheme before use.
            namingScheme = (INamingScheme) matchPointDiscoveryConfig.getNamingScheme();
            if (namingScheme != null) {
                return namingScheme
                        .getName(matchPointPayload, matchPointDiscoveryConfig
                                .getNamingSchemeProperties());
            }
        }
        // Null when no discovery config exists or neither scheme is available.
        return null;
    }
}
