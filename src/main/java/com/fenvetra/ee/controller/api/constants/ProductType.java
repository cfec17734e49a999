/*
 * Defines product type identifiers as lowercase hyphenated strings, one tag name, and the set of
 * types treated as nodeless. NODELESS_TYPES is a HashSet holding exactly FAAS and OT, so a lookup
 * matches only the exact strings "faas" and "open-telemetry".
 */
package com.fenvetra.ee.controller.api.constants;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * This class contains all of the supported product types.
 */
public final class ProductType {

    public static final String APPSERVER = "appserver";
    public static final String WEBSERVER = "webserver";
    public static final String DATABASE = "database";
    public static final String FAAS = "faas";
    public static final String CACHE = "cache";
    public static final String MESSAGE_MIDDLEWARE = "message-middleware";
    public static final String LOAD_BALANCER = "load-balancer";
    public static final String GATEWAY = "gateway";
    public static final String HOST = "host";
    public static final String SAP = "sap";
    public static final String IBM_MAINFRAME = "ibm-mainframe";
    public static final String GENERIC = "generic";
    /**
     * The value is "open-telemetry", not "ot", so comparisons should go through this constant.
     */
    public static final String OT = "open-telemetry";


    //tags
    public static final String SAP_SDK = "SAP_SDK";

    //sets
    public static final Set<String> NODELESS_TYPES = Sets.newHashSet(FAAS, OT);

}
