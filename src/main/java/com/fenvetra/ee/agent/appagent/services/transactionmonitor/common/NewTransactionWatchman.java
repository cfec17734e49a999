/*
 * Tracks transactions and threads that were started but may never be ended, and hands those that
 * outlive a timeout to the transaction cleaner. Callers add and remove entries as work starts and
 * ends; the instance schedules itself as a periodic task whose run compares each stored start time
 * with the current time. The two timeouts, in seconds, start from the constructor arguments and
 * are updated at runtime through config property change notifications. Hot-disable clears both
 * watch lists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

public class NewTransactionWatchman implements ITransactionWatchman
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.NewTransactionWatchman");

    /**
     * Keyed by transaction identifier; unbounded, unlike monitoredThreads.
     */
    private final ADConcurrentHashMap<ITransactionIdentifier, NewTransactionInfo> monitoredTransactions;
    /**
     * Start time, as returned by ClockUtils.getCurrentTime, of each watched thread context.
     */
    private final ADConcurrentHashMap<ICurrentTransactionContext, ADLong> monitoredThreads;
    private final ITransactionCleaner transactionCleaner;
    private final IConfigManager configManager;

    private static final int PERIOD = 60;    // Period between successive runs (sec)
    private static final int DELAY = 60; // Delay before the first run (sec)

    public static final String API_TRANSACTION_TIMEOUT_PROPERTY = "api-transaction-timeout-in-seconds";
    public static final String THREAD_ACTIVITY_TIMEOUT_PROPERTY = "api-thread-activity-timeout-in-seconds";

    public static final int API_TRANSACTION_TIMEOUT_DEFAULT = 30;
    public static final int THREAD_ACTIVITY_TIMEOUT_DEFAULT = 300;

    /**
     * Held in atomic integers because servicePropertyChanged can update them while run reads them
     * on the scheduler thread.
     */
    private IAgentAtomicInteger apiTransactionTimeout;
    private IAgentAtomicInteger threadActivityTimeout;

    public NewTransactionWatchman(ITransactionCleaner transactionCleaner,
                                  IConfigManager configManager,
                                  IAgentScheduledExecutorService scheduler,
                                  int apiTimeout,
                                  int threadActivityTimeout)
    {
        this.monitoredTransactions = new  ADConcurrentHashMap<ITransactionIdentifier, NewTransactionInfo>();
        this.transactionCleaner = transactionCleaner;
        this.configManager = configManager;
        this.apiTransactionTimeout = new AgentAtomicIntegerImpl(apiTimeout);
        this.threadActivityTimeout = new AgentAtomicIntegerImpl(threadActivityTimeout);
        // The instance listens for changes to both timeout properties, see servicePropertyChanged.
        this.configManager.registerConfigPropertyChangeListener("TransactionMonitoringService",
                new String[]{API_TRANSACTION_TIMEOUT_PROPERTY,
                        THREAD_ACTIVITY_TIMEOUT_PROPERTY},this);
        // First run after 60 s, then 60 s after each run ends, so an entry can live up to its
        // timeout plus about one period before it is cleaned up.
        scheduler.scheduleWithFixedDelay(this, DELAY, PERIOD, AgentTimeUnit.SECONDS);
        // Bounded at 10000 entries under the named service and limit property.
        this.monitoredThreads = new BoundedConcurrentHashMap<ICurrentTransactionContext, ADLong>(10000, "TransactionMonitoringService", "NewTransactionWatchman-monitoredTransactions-limit");

    }

    @Override
    public void onTransactionMonitorHotDisable()
    {
        monitoredTransactions.clear();
        monitoredThreads.clear();
    }

    @Override
    public void onTransactionMonitorHotEnable() {
    }

    // start watching this transaction...
    public void addTransactionToWatchList(TransactionIdentificationContext transactionIdentificationContext, boolean multiThread, boolean isContinuingTx)
    {
        // put replaces any existing entry for the same context, restarting its clock; the BT
        // context of the current transaction is captured now and passed to the cleaner later.
        monitoredTransactions.put(transactionIdentificationContext, new NewTransactionInfo(transactionIdentificationContext, multiThread, isContinuingTx, ClockUtils.getCurrentTime(), TransactionMonitoringService.getTransactionMonitor().getBTContext()));
    }

    // stop watching this transaction....
    public void removeTransactionFromWatchList(ITransactionIdentifier transactionIdentifier)
    {
        monitoredTransactions.remove(transactionIdentifier);
    }

    void resetTransactionFromWatchList(String oldTransactionId, String newTransactionId){
        NewTransactionInfo transactionInfo;
        // Re-keys the watched entry from the old id to the new id, keeping its start time; the
        // entry is found only if a TransactionIdentifier built with these arguments equals the
        // stored key, and nothing happens when no entry is found.
        ITransactionIdentifier transactionIdentifier = new TransactionIdentifier(oldTransactionId,false);
        transactionInfo = monitoredTransactions.remove(transactionIdentifier);
        if(transactionInfo != null){
            transactionIdentifier = new TransactionIdentifier(newTransactionId,false);
            monitoredTransactions.put(transactionIdentifier,transactionInfo);
        }
    }

    void addThreadToWatchList(ICurrentTransactionContext currentThreadContext){
        // Re-adding the same context resets its start time.
        monitoredThreads.put(currentThreadContext, new ADLong(ClockUtils.getCurrentTime()));
    }

    public void removeThreadFromWatchList(ICurrentTransactionContext currentThreadContext){
        monitoredThreads.remove(currentThreadContext);
    }

    public void run()
    {
        // Only clean up while the agent is registered and enabled
        if(!configManager.getIConfigChannel().isRegisteredAndAgentEnabled())
        {
            return;
        }

        try
        {
            // One timestamp serves the whole pass; with the default 30 s timeout, a transaction
            // added at 1000 and checked at 32000 gives 31000 > 30000 and is killed.
            long currentTime = ClockUtils.getCurrentTime();
            if(monitoredThreads.size() > 0){
                ADIterator<ICurrentTransactionContext> it = monitoredThreads.keySetIterator();
                while(it.hasNext()){
                    ICurrentTransactionContext context = it.next();
                    // The get can return null if the entry was removed after the iterator returned
                    // its key, hence the null check.
                    ADLong start = monitoredThreads.get(context);
                    // Timeouts are in seconds and multiplied by 1000 to match the difference of
                    // clock readings; this loop only calls the cleaner and does not remove the
                    // entry itself.
                    if(start != null && (currentTime - start.get() > threadActivityTimeout.get() * 1000)){
                        transactionCleaner.removeThreadFromTransaction(context);
                        logger.warn("Remove Current Thread was not invoked, cleaning up thread's activity " + context.getActivityName());
                    }
                }
            }
            if(monitoredTransactions.size() > 0){
                ADIterator<ITransactionIdentifier> it = monitoredTransactions.keySetIterator();
                while(it.hasNext()){
                    ITransactionIdentifier txId = it.next();
                    NewTransactionInfo transactionInfo = monitoredTransactions.get(txId);
                    if(transactionInfo != null && (currentTime - transactionInfo.startTime > apiTransactionTimeout.get() * 1000)){
                        logger.warn("End Transaction was not invoked, cleaning up timedout transaction with  :" + transactionInfo);
                        // Continuing and originating transactions are ended through different
                        // cleaner calls; the originating call passes null for its two extra
                        // arguments.
                        if(transactionInfo.isContinuingTx){
                            transactionCleaner.killContinuingTransaction( txId, transactionInfo.multiThread, transactionInfo.btContext);
                        }else {
                            transactionCleaner.killOriginatingTransaction( txId, transactionInfo.multiThread, null, null, transactionInfo.btContext);
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Any failure, including an Error, is logged here so it does not escape the scheduled
            // task.
            logger.error("Error while cleaning up long running transactions",t);
        }
    }

    @Override
    public int getApiTransactionTimeout()
    {
        return this.apiTransactionTimeout.get();
    }

    @Override
    public int getThreadActivityTimeout()
    {
        return this.threadActivityTimeout.get();
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        logger.info("Property " + propertyName + ", Value " + newPropertyValue);
        // Negative results are ignored, leaving the old timeout; zero is accepted and makes every
        // watched entry expire at the next run. Property names other than the two timeouts are
        // ignored.
        int val = StringOperations.safeParseInteger(newPropertyValue);
        if(val < 0)
        {
            return;
        }
        if(propertyName.equals(API_TRANSACTION_TIMEOUT_PROPERTY))
        {
            this.apiTransactionTimeout.set(val);
        }
        else if(propertyName.equals(THREAD_ACTIVITY_TIMEOUT_PROPERTY))
        {
            this.threadActivityTimeout.set(val);
        }
    }

    /**
     * Snapshot of a watched transaction: its context, threading and continuation flags, start time
     * and BT context, used by run to choose and call the cleaner.
     */
    class NewTransactionInfo
    {
        TransactionIdentificationContext transactionIdentificationContext;
        boolean multiThread;
        boolean isContinuingTx;
        long startTime;
        IBTContext btContext;

        NewTransactionInfo(TransactionIdentificationContext transactionIdentificationContext, boolean multiThread, boolean continuingTx, long startTime, IBTContext btContext)
        {
            this.transactionIdentificationContext = transactionIdentificationContext;
            this.multiThread = multiThread;
            this.isContinuingTx = continuingTx;
            this.startTime = startTime;
            this.btContext = btContext;
        }
        
        @Override
        public String toString()
        {
            // Log messages show the transaction identification context.
            return this.transactionIdentificationContext.toString();
        }
    }
    
}
