/*
 * Starts a business transaction when a Vert.x 4 message is received, reading correlation headers
 * from the first argument of the intercepted call. When an incoming singularity header is present,
 * the transaction monitor sets up correlation. Whether this call owns that correlation is merged
 * into the state returned by the POJO entry point base class. Transaction acceptance goes through
 * the injected VertxV4MessageTransactionAcceptor, and the class is registered as a POJO class
 * mapping before the snapshot display name is added. The entry is skipped when the message entry
 * configuration is disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageReflectorUtils;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.constants.CallType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxV4MessageEntryInterceptor extends APOJOEntryPointInterceptor
{
    private static final String INTERCEPTOR = "VertxV4MessageEntryInterceptor";

    private static final String NAME = "com.fenvetra.VertxV4MessageEntryInterceptor";

    private static final String DESC = "entry.vertx.message.VertxV4MessageEntryInterceptor";

    /**
     * Ordinal of the registry enum entry, so its value follows that enum's order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxV4MessageEntryInterceptor.ordinal();

    private final ITransactionMonitor transactionMonitor;

    private final VertxMessageEntryConfiguration vertxMessageEntryConfiguration;

    private final VertxV4MessageTransactionAcceptor txAcceptor;

    @Inject
    public VertxV4MessageEntryInterceptor(ATEPConstructorArgs args,
                                          VertxMessageEntryConfiguration configuration,
                                          VertxV4MessageTransactionAcceptor txAcceptor)
    {
        super(args);
        this.transactionMonitor = args.getTransactionMonitor();
        this.vertxMessageEntryConfiguration = configuration;
        this.txAcceptor = txAcceptor;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className,
                                       String methodName, Object[] paramValues, int transformationId)
    {

        // When disabled, returns null before anything else, so neither correlation setup nor the
        // base begin logic runs.
        if (!vertxMessageEntryConfiguration.isEnabled()) {
            return null;
        }

        // The message is expected as the first argument; if it is missing, a warning is logged and
        // the call is skipped in the same way as when disabled.
        if (paramValues == null || paramValues.length < 1 || paramValues[0] == null)
        {
            logger.warn("Error in retrieving the parameter values.");
            return null;
        }

        Object vertxRequest = paramValues[0];

        CorrelationHeaders header =
                VertxMessageReflectorUtils.getCorrelationHeaders(logger, vertxRequest);

        logger.debugParams("Header read = {}", new Object[]{header});

        // Stays false unless an incoming singularity header leads setUpCorrelation to report
        // ownership.
        boolean ownsCRC = false;

        if (header.getSingularityHeader() != null) {
            ownsCRC = transactionMonitor.setUpCorrelation(header);
        }

        // Correlation is set up before the base begin logic runs; the merged state carries both
        // the base result and the ownership flag in the one object this method returns.
        return InterceptorStateUtils
                .mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCRC);
    }

    @Override
    protected ITransactionAcceptor getTransactionAcceptor() {
        return txAcceptor;
    }


    /**
     * Registers the class as a POJO class mapping for snapshots before adding the display name.
     *
     * @param btContext  The business transaction context running inside the current thread.
     * @param className  The intercepted class name
     * @param payload    The payload possibly containing the display name
     */
    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // Looked up through the static monitor accessor rather than the injected
        // transactionMonitor field; the class name maps to itself under the POJO call type, and
        // this happens before the base adds the display name.
        ITransactionSnapshotService snapshotService = TransactionMonitoringService.getTransactionMonitor().getSnapshotService();
        snapshotService.addClassMapping(className,
                CallType.POJO, className);

        super.addDisplayNameForSnapshot(btContext, className, payload);
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {

        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public String getLoggerName() {
        // Returns the logger name for this interceptor, under the same prefix as the other Vert.x
        // message classes.
        return "com.fenvetra.tm.vertx.message.VertxV4MessageEntryInterceptor";
    }

}
