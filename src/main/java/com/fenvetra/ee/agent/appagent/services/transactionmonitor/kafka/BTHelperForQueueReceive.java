package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitRequestMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Starts and ends the business transaction of a message taken from a queue (a Kafka record, an
 * MQ get). The transaction is named after the topic or destination; when the message carries a
 * correlation header the transaction continues the sender's. The request data store of a started
 * transaction gets a marker of this helper's type, whose payload says whether a correlation header
 * came with the message; only a transaction with that marker is ended by this helper.
 */
public class BTHelperForQueueReceive {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BTHelperForQueueReceive");

    public static final String ENTRY_POINT_TYPE = "POJO";

    private final TransactionMonitoringService tms;
    private final RequestDataStoreMetadataType metadataType;

    public BTHelperForQueueReceive(TransactionMonitoringService tms, RequestDataStoreMetadataType metadataType) {
        this.tms = tms;
        this.metadataType = metadataType;
    }

    /**
     * Starts (or continues, with a correlation header) the transaction of a received message on
     * this thread. Does nothing while a transaction is running on the thread. True when a
     * transaction was started.
     */
    public boolean startBTWithTransactionName(String txName, String correlationHeader) {
        ITransactionMonitor txMonitor = txMonitor();
        ITransactionDemarcator demarcator = TransactionMonitoringService.getTransactionDelegate();
        // Without a monitor, a demarcator or a name nothing can be started. The thread is left
        // untouched and false is returned.
        if (txMonitor == null || demarcator == null || txName == null) {
            return false;
        }
        // The running transaction is kept and not given the marker, so closeCurrentBT leaves it
        // running.
        if (txMonitor.getBTContext().getCurrentTransaction() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("A transaction is already running, not starting one for " + txName);
            }
            return false;
        }
        demarcator.beginOrContinueTransactionAndAddCurrentThread(txName, null, correlationHeader, ENTRY_POINT_TYPE);
        // beginOrContinue may leave no current transaction. In that case false is returned and
        // nothing is marked.
        ICurrentTransactionContext ctc = txMonitor.getBTContext().getCurrentTransaction();
        if (ctc == null) {
            return false;
        }
        // closeCurrentBT looks for this marker. Its payload is true when a correlation header came
        // with the message.
        ctc.getRequestDataStore().setRequestDataStoreMetadata(metadataType,
                new AsyncExitRequestMetadata(Boolean.valueOf(correlationHeader != null)));
        return true;
    }

    /**
     * Ends the thread's transaction if this helper started it. True when one was ended.
     */
    public boolean closeCurrentBT() {
        ITransactionMonitor txMonitor = txMonitor();
        ITransactionDemarcator demarcator = TransactionMonitoringService.getTransactionDelegate();
        if (txMonitor == null || demarcator == null) {
            return false;
        }
        ICurrentTransactionContext ctc = txMonitor.getBTContext().getCurrentTransaction();
        // A transaction without the marker was not started here and is left running.
        if (ctc == null || ctc.getRequestDataStore().getRequestDataStoreMetadata(metadataType) == null) {
            return false;
        }
        // The marker is removed before the transaction ends, so the store no longer carries it.
        ctc.getRequestDataStore().removeRequestDataStoreMetadataKey(metadataType);
        // A continued transaction (started from a correlation header) needs the continuing end
        // call. An originating one needs the originating end call.
        if (ctc.isContinuingTransaction()) {
            demarcator.endContinuingTransactionAndRemoveCurrentThread();
        } else {
            demarcator.endOriginatingTransactionAndRemoveCurrentThread();
        }
        return true;
    }

    private ITransactionMonitor txMonitor() {
        // The instance's monitor is preferred. The static monitor is used when tms is null or has
        // no monitor.
        return tms != null && tms.getTransactionMonitorInstance() != null
                ? tms.getTransactionMonitorInstance() : TransactionMonitoringService.getTransactionMonitor();
    }
}
