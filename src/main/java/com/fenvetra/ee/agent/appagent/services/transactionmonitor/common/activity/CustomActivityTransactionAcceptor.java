/*
 * Names the business transaction for a custom activity's entry point when the business-transaction
 * context carries a cross-application breadcrumb; otherwise it falls back to the POJO acceptor's
 * matching. In the breadcrumb case, CustomActivityUtil.getName builds the name from the
 * intercepted call's environment and the activity's naming rules. The result is a
 * ResolvedTransaction that holds no match-point definitions and only that single name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOTransactionAcceptor;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.util.collections.CollectionHelper;

public class CustomActivityTransactionAcceptor extends POJOTransactionAcceptor
{
    public CustomActivityTransactionAcceptor(ITransactionMonitor transactionService)
    {
        super(transactionService);
    }

    @Override
    protected ResolvedTransaction identifyCustomBusinessTransaction(IMatchPointPayload payload,
                                                                    final int transformationId,
                                                                    final ITransactionMonitor transactionMonitor,
                                                                    final IConfigHolder entryPointDelegate)
    {
        // The breadcrumb is read from the BT context of the monitor passed to this method, not
        // from the one given to the constructor.
        final IBTContext btContext = transactionMonitor.getBTContext();
        if(btContext.getCrossAppBreadCrumb() != null)
        {
            // This path requires a CustomActivityContext as the rule context for the
            // transformation id and a BasicMatchPointPayload as the payload; either cast throws
            // ClassCastException otherwise.
            CustomActivityContext customActivityContexts = (CustomActivityContext) CustomActivityUtil
                                                                                    .getRuleContext(transactionMonitor,
                                                                                                    transformationId,
                                                                                                    CustomActivityContext.class);
            MethodExecutionEnvironment methodEnv = ((BasicMatchPointPayload)payload).getMethodEnv();
            String txName = CustomActivityUtil.getName(methodEnv.getInvokedObject(),
                                                       methodEnv.getClassName(),
                                                       methodEnv.getMethodName(),
                                                       methodEnv.getParamValues(),
                                                       customActivityContexts.getNamingRules());

            // No match-point definitions are attached, so the transaction is identified only by
            // the single name set on the next line.
            ResolvedTransaction resolvedTxn = new ResolvedTransaction(AgentCollectionHelper.<CustomMatchPointDefinition>emptySet());
            resolvedTxn.setMatchingNames(CollectionHelper.createSingletonSet(txName));
            return resolvedTxn;
        }

        // Without a breadcrumb, the inherited POJO rules match the request using the original
        // payload and config holder.
        return super.identifyCustomBusinessTransaction(payload,
                                                       transformationId,
                                                       transactionMonitor,
                                                       entryPointDelegate);
    }
}
