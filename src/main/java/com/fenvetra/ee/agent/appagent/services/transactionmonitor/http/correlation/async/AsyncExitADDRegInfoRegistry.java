/*
 * Holds one ADDRegistrationInfo per async client framework, built once when the registry is
 * created and handed out by getters. create assembles each one from a type and a description, so
 * all share the key prefix and the same one-entry meta info. The class is marked Singleton, so
 * users injected from the same container share these instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The registration info of the ADD that stands for each framework's async exit call. Keys and
 * names are fixed, so every interceptor of one framework resolves to the same registered id.
 */
@Singleton
public class AsyncExitADDRegInfoRegistry {

    /**
     * Prefixed to each framework type to form the registration key, so every key built here starts
     * with ASYNC_EXIT_.
     */
    private static final String KEY_PREFIX = "ASYNC_EXIT_";
    /**
     * Meta info key and value; every info created here carries SUB_TYPE=ASYNC_EXIT.
     */
    private static final String SUB_TYPE = "SUB_TYPE";
    private static final String ASYNC_EXIT = "ASYNC_EXIT";

    /**
     * Twenty infos, one per framework, created in field initializers; changing a type string
     * changes the registration key that framework resolves to.
     */
    private final ADDRegistrationInfo akkaHTTPADDRegInfo = create("AKKA_HTTP", "Akka HTTP");
    private final ADDRegistrationInfo apacheHTTPADDRegInfo = create("APACHE_HTTP", "Apache HTTP async client");
    private final ADDRegistrationInfo couchbaseADDRegInfo = create("COUCHBASE", "Couchbase async client");
    private final ADDRegistrationInfo grpcADDRegInfo = create("GRPC", "gRPC async client");
    private final ADDRegistrationInfo http4sADDRegInfo = create("HTTP4S", "http4s client");
    private final ADDRegistrationInfo java11AsyncClientADDRegInfo = create("JAVA11_HTTP_CLIENT", "Java 11 async HTTP client");
    private final ADDRegistrationInfo jerseyHTTPADDRegInfo = create("JERSEY_HTTP", "Jersey async client");
    private final ADDRegistrationInfo jettyHTTPADDRegInfo = create("JETTY_HTTP", "Jetty async HTTP client");
    private final ADDRegistrationInfo micronautADDInfo = create("MICRONAUT_HTTP", "Micronaut HTTP client");
    private final ADDRegistrationInfo nettyADDRegInfo = create("NETTY_HTTP", "Netty HTTP client");
    private final ADDRegistrationInfo ningHTTPADDRegInfo = create("NING_HTTP", "Ning async HTTP client");
    private final ADDRegistrationInfo okHttpADDRegInfo = create("OKHTTP", "OkHttp async client");
    private final ADDRegistrationInfo osbHTTPADDRegInfo = create("OSB_HTTP", "OSB async HTTP");
    private final ADDRegistrationInfo ribbonADDRegInfo = create("RIBBON_HTTP", "Ribbon async HTTP");
    private final ADDRegistrationInfo sdkExitADDRegInfo = create("SDK_EXIT", "SDK async exit call");
    private final ADDRegistrationInfo sprayHTTPADDRegInfo = create("SPRAY_HTTP", "Spray HTTP client");
    private final ADDRegistrationInfo vertxDBAddRegInfo = create("VERTX_DB", "Vert.x SQL client");
    private final ADDRegistrationInfo vertxHTTPADDRegInfo = create("VERTX_HTTP", "Vert.x HTTP client");
    private final ADDRegistrationInfo webClientHTTPADDRegInfo = create("WEBCLIENT_HTTP", "Spring WebClient");
    private final ADDRegistrationInfo wso2AddRegInfo = create("WSO2_HTTP", "WSO2 async HTTP");

    /**
     * Field initializers run as part of this constructor, so all twenty infos exist once injection
     * has created the instance.
     */
    @Inject
    public AsyncExitADDRegInfoRegistry() {
    }

    /**
     * Key "ASYNC_EXIT_" + type, the description as name and summary, and SUB_TYPE=ASYNC_EXIT as
     * meta info.
     */
    private static ADDRegistrationInfo create(String type, String description) {
        // Each info gets its own map of capacity 1, so no two infos share a meta info map.
        Map<String, String> metaInfo = new HashMap<String, String>(1);
        metaInfo.put(SUB_TYPE, ASYNC_EXIT);
        // For example, create("GRPC", "gRPC async client") yields key ASYNC_EXIT_GRPC, with name
        // and summary both "gRPC async client".
        return new ADDRegistrationInfo(KEY_PREFIX + type, description, description, metaInfo);
    }

    /**
     * Every getter returns the same final field on each call, never a new object.
     */
    public ADDRegistrationInfo getAkkaHTTPADDRegInfo() {
        return akkaHTTPADDRegInfo;
    }

    public ADDRegistrationInfo getApacheHTTPADDRegInfo() {
        return apacheHTTPADDRegInfo;
    }

    public ADDRegistrationInfo getCouchbaseADDRegInfo() {
        return couchbaseADDRegInfo;
    }

    public ADDRegistrationInfo getGrpcADDRegInfo() {
        return grpcADDRegInfo;
    }

    public ADDRegistrationInfo getHttp4sADDRegInfo() {
        return http4sADDRegInfo;
    }

    public ADDRegistrationInfo getJava11AsyncClientADDRegInfo() {
        return java11AsyncClientADDRegInfo;
    }

    public ADDRegistrationInfo getJerseyHTTPADDRegInfo() {
        return jerseyHTTPADDRegInfo;
    }

    public ADDRegistrationInfo getJettyHTTPADDRegInfo() {
        return jettyHTTPADDRegInfo;
    }

    /**
     * Getter names do not all follow one pattern (getMicronautADDInfo, getVertxDBAddRegInfo,
     * getWso2AddRegInfo); callers use them as named.
     */
    public ADDRegistrationInfo getMicronautADDInfo() {
        return micronautADDInfo;
    }

    public ADDRegistrationInfo getNettyADDRegInfo() {
        return nettyADDRegInfo;
    }

    public ADDRegistrationInfo getNingHTTPADDRegInfo() {
        return ningHTTPADDRegInfo;
    }

    public ADDRegistrationInfo getOkHttpADDRegInfo() {
        return okHttpADDRegInfo;
    }

    public ADDRegistrationInfo getOsbHTTPADDRegInfo() {
        return osbHTTPADDRegInfo;
    }

    public ADDRegistrationInfo getRibbonADDRegInfo() {
        return ribbonADDRegInfo;
    }

    public ADDRegistrationInfo getSdkExitADDRegInfo() {
        return sdkExitADDRegInfo;
    }

    public ADDRegistrationInfo getSprayHTTPADDRegInfo() {
        return sprayHTTPADDRegInfo;
    }

    public ADDRegistrationInfo getVertxDBAddRegInfo() {
        return vertxDBAddRegInfo;
    }

    public ADDRegistrationInfo getVertxHTTPADDRegInfo() {
        return vertxHTTPADDRegInfo;
    }

    public ADDRegistrationInfo getWebClientHTTPADDRegInfo() {
        return webClientHTTPADDRegInfo;
    }

    /**
     * Like every other getter here, returns the instance built with the registry, which is never
     * null.
     */
    public ADDRegistrationInfo getWso2AddRegInfo() {
        return wso2AddRegInfo;
    }
}
