/*
 * Hooks MultiExchange.responseAsync and ties request metadata to the HTTP request object on method
 * entry. It reads the invoked object's request through Java11ClientReflectorUtils. If that request
 * is present and the thread's BT context has a current transaction with an exit call, it passes a
 * new Java11ClientRequestMetadata for that request to trackObjectAcrossThreadsCorrelationInfo.
 * Method exit does nothing. Dependencies come in through the injected constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Java11StoreMetadataInterceptor extends AFastTrackedMethodInterceptor {

  private static final String INTERCEPTOR = "Java11StoreMetadataInterceptor";
  /**
   * NAME and DESC are both derived from INTERCEPTOR and are returned by getName and
   * getDescription.
   */
  private static final String NAME = "com.fenvetra.java11." + INTERCEPTOR;
  private static final String DESC = "exit.http." + INTERCEPTOR;

  /**
   * The id is the ordinal of this entry in the registry enum, so reordering that enum changes the
   * value returned by getInterceptorId.
   */
  private static final int ID = FastInterceptorClassRegistry.Id.Java11StoreMetadataInterceptor.ordinal();
  private static final IADLogger logger =
      ADLoggerFactory.getLogger("com.fenvetra.tm.async.java11.client." + INTERCEPTOR);

  private final TransactionMonitor txMonitor;
  private final Java11ClientReflectorUtils reflectorUtils;
  private final ThreadLocalManager threadLocalManager;

  @Inject
  public Java11StoreMetadataInterceptor(AFTEPConstructorArgs args,
                                        Java11ClientReflectorUtils reflectorUtils,
                                        ThreadLocalManager threadLocalManager) {
    this.txMonitor = args.getTransactionMonitor();
    this.reflectorUtils = reflectorUtils;
    this.threadLocalManager = threadLocalManager;
  }

  /**
   * Returns null as the state, which onMethodEndTracked receives and does not use.
   */
  @Override
  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                     Object[] paramValues, int transformationId) {

    // Looks up the value named "request" on the invoked object; a null result skips all tracking.
    Object payload = reflectorUtils.getRequest(invokedObject, "request", logger);
    if (payload != null) {
      // The BT context is taken from the thread-local manager for the current thread.
      IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
      ICurrentTransactionContext currentTransactionContext = btContext.getCurrentTransaction();
      // Tracking happens only while an exit call is in progress; with no transaction or no exit
      // call, the request is left untouched.
      if (currentTransactionContext != null && currentTransactionContext.getCurrentExitCall() != null) {
        Java11ClientRequestMetadata metadata = new Java11ClientRequestMetadata(false);
        // The guard avoids building the parameter array when debug logging is off.
        if (logger.isDebugEnabled()) {
          logger.debugParams("Tracking metadata : {}  with HttpRequest as payload : {} ",
              new Object[]{metadata, payload});
        }
        txMonitor.trackObjectAcrossThreadsCorrelationInfo(payload, metadata);
      }
    }
    return null;
  }

  @Override
  public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                 Object[] paramValues, Throwable thrownException, Object returnValue,
                                 int transformationId) {

  }

  /**
   * Asks the engine to pass parameter values into onMethodBeginTracked.
   */
  @Override
  public boolean shouldPassParamsToOnMethodBegin() {
    return true;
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
}
