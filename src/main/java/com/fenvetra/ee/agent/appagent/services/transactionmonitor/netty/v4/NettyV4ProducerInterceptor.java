/*
 * Adds a Netty on/off switch to the in-process activity producer behavior inherited from
 * ActivityInProcessProducerInterceptor. Both tracking callbacks ask NettyConfiguration first and
 * skip the superclass entirely when Netty monitoring is disabled; otherwise they delegate
 * unchanged. The remaining overrides return fixed identity values (registry id, name, description,
 * logger) that are computed once in static fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4ProducerInterceptor extends ActivityInProcessProducerInterceptor {

  private final static String INTERCEPTOR = "NettyV4ProducerInterceptor";
  private final static String NAME = "com.fenvetra." + INTERCEPTOR;
  private final static String DESC = "entry.netty.v4.http." + INTERCEPTOR;
  /**
   * The id is this interceptor's position in the registry's Id enum, so reordering that enum
   * changes the value returned here.
   */
  private final static int ID = FastInterceptorClassRegistry.Id.NettyV4ProducerInterceptor.ordinal();
  private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + NAME);
  private final NettyConfiguration nettyConfiguration;

  @Inject
  public NettyV4ProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, NettyConfiguration nettyConfiguration) {
    super(transactionMonitoringService);
    this.nettyConfiguration = nettyConfiguration;
  }

  @Override
  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
    // Checked on every call rather than cached, so a change in what isEnabled reports applies to
    // the next intercepted method. Returning null here means no state is handed to the end hook.
    if (!nettyConfiguration.isEnabled()) {
      logger.trace("Returning as Netty configuration is disabled");
      return null;
    }

    return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
  }

  @Override
  public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    // Begin and end are separate calls, so the check repeats here; if the setting turns off
    // between them, the end hook is skipped even though the begin hook already delegated.
    if (!nettyConfiguration.isEnabled()) {
      logger.trace("Returning as Netty configuration is disabled");
      return;
    }

    super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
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
  protected IADLogger getLogger() {
    return logger;
  }
}
