package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The accessor names of Netty 4's HTTP messages, which changed between 4.0 (getUri, getMethod,
 * getStatus) and 4.1 (uri, method, status). The version is identified once, from the
 * application's HttpRequest interface, on the first request an interceptor sees.
 */
@Singleton
public class NettyV4Version {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.NettyV4Version");

    static final String HTTP_REQUEST_CLASS = "io.netty.handler.codec.http.HttpRequest";

    private volatile boolean identified;
    private volatile boolean legacyAccessors;

    @Inject
    public NettyV4Version() {
    }

    public boolean isNettyVersionIdentified() {
        return identified;
    }

    /**
     * Looks the HttpRequest interface up through the calling thread's class loader (an
     * application thread) and checks whether it has the 4.1 accessor uri(). When the class
     * cannot be found, the 4.1 names are used.
     */
    public void identifyNettyVersion() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> requestClass = null;
        try {
            // Loading with initialize=false runs none of the application's static initialisers.
            // Any Throwable leaves requestClass null, so the 4.1 names are used. This includes a
            // null context loader, which falls back to the bootstrap loader where Netty is not
            // found.
            requestClass = Class.forName(HTTP_REQUEST_CLASS, false, loader);
        } catch (Throwable t) {
            logger.debug("Netty HttpRequest class not visible, assuming Netty 4.1 accessors");
        }
        identifyNettyVersion(requestClass);
    }

    void identifyNettyVersion(Class<?> requestClass) {
        boolean legacy = false;
        if (requestClass != null) {
            // 4.0 names are chosen only when uri() is missing and getUri() exists. A class with
            // both counts as 4.1.
            legacy = !hasMethod(requestClass, "uri") && hasMethod(requestClass, "getUri");
        }
        // legacyAccessors is written before identified, and both are volatile. A thread that reads
        // identified as true therefore also sees the matching accessor names.
        this.legacyAccessors = legacy;
        this.identified = true;
        logger.info("Netty 4 version identified: " + (legacy ? "4.0" : "4.1 or later"));
    }

    /**
     * getMethod finds only public methods with no parameters, inherited ones included.
     */
    private static boolean hasMethod(Class<?> clazz, String name) {
        try {
            clazz.getMethod(name);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public String getUriMethodName() {
        return legacyAccessors ? "getUri" : "uri";
    }

    public String getHttpMethodName() {
        return legacyAccessors ? "getMethod" : "method";
    }

    public String getStatusMethodName() {
        return legacyAccessors ? "getStatus" : "status";
    }
}
