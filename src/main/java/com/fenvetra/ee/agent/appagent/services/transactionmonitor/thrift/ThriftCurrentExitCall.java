package com.fenvetra.ee.agent.appagent.services.transactionmonitor.thrift;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * A Thrift client call in progress, reported under the Thrift exit interceptor's exit type.
 */
public class ThriftCurrentExitCall extends CurrentExitCall {

    /**
     * Only the interceptor is passed on; this class adds no state of its own.
     */
    public ThriftCurrentExitCall(AFastTransactionExitPointInterceptor interceptor) {
        super(interceptor);
    }
}
