package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * A Jolt (Tuxedo) service call in progress: the service's name and the Jolt server's host and
 * port, read by reflection from the remote service and its session (an address such as
 * "//host:port").
 */
public class JoltCurrentExitCall extends AGenericTypeCurrentExitCall {

    private final String service;

    public JoltCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, Object remoteService) {
        super(interceptor);
        // The first of these fields that is present and non-null names the service.
        this.service = firstString(remoteService, "name", "svcName", "serviceName");
        Object session = field(remoteService, "session");
        // Without a session, the address fields are looked for on the remote service itself.
        String address = firstString(session != null ? session : remoteService, "address", "appAddress", "url");
        String host = null;
        String port = null;
        if (address != null) {
            // "//jolt1:4000" gives host "jolt1" and port "4000". With no colon, or one only at the
            // start, the whole text is the host and the port is null.
            String a = address.startsWith("//") ? address.substring(2) : address;
            int colon = a.lastIndexOf(':');
            host = colon > 0 ? a.substring(0, colon) : a;
            port = colon > 0 ? a.substring(colon + 1) : null;
        }
        setHostAndPort(host, port);
    }

    public String getService() {
        return service;
    }

    private static Object field(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            // A missing or unreadable field counts as absent.
            return ReflectionUtility.getField(target, name, true);
        } catch (Exception e) {
            return null;
        }
    }

    private static String firstString(Object target, String... names) {
        for (String name : names) {
            Object value = field(target, name);
            if (value != null) {
                return value.toString();
            }
        }
        return null;
    }
}
