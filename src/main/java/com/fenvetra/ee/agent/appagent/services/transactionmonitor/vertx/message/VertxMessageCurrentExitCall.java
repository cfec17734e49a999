/*
 * Holds the event-bus address and its kind for one Vert.x message exit call, both chosen once in
 * the constructor from the intercepted method's name. The async interceptor reads them back for
 * snapshot properties, and they make up the cache key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class VertxMessageCurrentExitCall extends AGenericTypeCurrentExitCall implements VertxMessageConstants {

    private String address;
    private String addressType;

    public VertxMessageCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, IADLogger logger, String methodName, Object invokedObject, Object[] paramValues) {
        super(interceptor);

        // Reply methods read the address from the invoked object; the send method reads it from
        // its first argument. Any other method name leaves both fields null.
        if (methodName.equals(MESSAGE_REPLY_METHOD) ||
                methodName.equals(REPLY)) {
            this.address = VertxMessageReflectorUtils.getAddress(logger, invokedObject);
            this.addressType = MESSAGE_REPLY_ADDRESS_TYPE;
        } else if (methodName.equals(MESSAGE_SEND_METHOD)) {
            this.address = VertxMessageReflectorUtils.getAddress(logger, paramValues[0]);
            this.addressType = MESSAGE_SEND_ADDRESS_TYPE;
        }

    }

    @Override
    public String getOldFashionedCacheKey(Object invokedObject) {
        // For example, a send to "orders.new" gives "address-orders.new", while an unmatched
        // method name gives "null-null".
        return addressType + "-" +  address;
    }

    public String getAddress() {
        return address;
    }

    public String getAddressType() {
        return addressType;
    }
}
