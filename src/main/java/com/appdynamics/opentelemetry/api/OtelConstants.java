/*
 * Shared string constants used when naming spans and filling in their attributes. They cover
 * OpenTelemetry semantic-convention attribute keys for HTTP, network, messaging, RPC and Kafka, in
 * both the newer names and the older ones. There are also HTTP verb values, Java method names,
 * destination labels, header keys and protocol names. The private constructor keeps the class from
 * being instantiated.
 */
package com.appdynamics.opentelemetry.api;

public class OtelConstants {

    private OtelConstants() {
    }

    public static final String ATTRIBUTES = "attributes";

    /**
     * Uppercase HTTP verb values, unlike the lowercase "get" in GET_METHOD below.
     */
    public static final String GET = "GET";
    public static final String POST = "POST";

    public static final String GET_METHOD = "get";

    /**
     * Newer semantic-convention keys; the OLD_ and net.* keys further down are their older
     * counterparts.
     */
    public static final String SERVER_ADDR = "server.address";
    public static final String SERVER_PORT = "server.port";
    public static final String URL_SCHEME = "url.scheme";

    public static final String HTTP_METHOD = "http.request.method";
    public static final String HTTP_ROUTE = "http.route";
    public static final String CLIENT_ADDR = "client.address";
    /**
     * Differs from OLD_NET_PEER_PORT only in the "network." versus "net." prefix.
     */
    public static final String NET_PEER_PORT = "network.peer.port";

    /**
     * Older key for the HTTP method; HTTP_METHOD holds the newer "http.request.method".
     */
    public static final String OLD_HTTP_METHOD = "http.method";
    public static final String HTTP_URL = "http.url";
    public static final String NET_APP_PROTOCOL_NAME = "net.app.protocol.name";
    /**
     * The value is the plain "net.sock.peer.addr" key.
     */
    public static final String NET_SOCK_PEER_ADDR = "net.sock.peer.addr";
    public static final String NET_PEER_NAME = "net.peer.name";
    public static final String OLD_NET_PEER_PORT = "net.peer.port";

    /**
     * Generic messaging keys; MESSAGING_DESTINATION_KIND is the key that a destination label such
     * as TOPIC_NAME would sit under.
     */
    public static final String MESSAGING_SYSTEM = "messaging.system";
    public static final String MESSAGING_DESTINATION = "messaging.destination";
    public static final String MESSAGING_DESTINATION_KIND = "messaging.destination.kind";
    public static final String MESSAGING_OPERATION = "messaging.operation";

    public static final String BEAN_NAME = "beanName";

    /**
     * Plain method names, distinct from the dotted attribute keys above.
     */
    public static final String SEND_METHOD_NAME = "send";
    public static final String RECEIVE_METHOD_NAME = "receive";
    public static final String PROCESS_METHOD_NAME = "process";

    /**
     * Human-readable destination labels, not attribute keys.
     */
    public static final String TEMP_QUEUE_NAME = "Temporary Queue";
    public static final String TEMP_TOPIC_NAME = "Temporary Topic";
    public static final String TOPIC_NAME = "Topic";

    /**
     * Header name used by the W3C Baggage format.
     */
    public static final String BAGGAGE_HEADER = "baggage";

    public static final String RMI_URL = "rmi.url";
    public static final String GET_METHOD_NAME_METHOD = "getMethodName";
    public static final String RMI_METHOD = "rmi.methodName";

    /**
     * Hyphenated key, not a dotted semantic-convention name like the RPC keys that follow.
     */
    public static final String EXIT_POINT_TYPE = "exit-point-type";
    public static final String RPC_SYSTEM = "rpc.system";
    public static final String RPC_SERVICE = "rpc.service";
    public static final String RPC_METHOD = "rpc.method";
    public static final String JAVA_RMI = "java_rmi";
    /**
     * Header key placed in the product's own namespace rather than a standard one.
     */
    public static final String RMI_OTEL_HEADER_KEY = "appdynamics.rmi.otel.header";

    public static final String KAFKA_NAME = "Kafka";
    /**
     * Kafka-specific messaging attribute keys, all under the "messaging.kafka." prefix.
     */
    public static final String MESSAGING_KAFKA_MESSAGE_KEY = "messaging.kafka.message_key";
    public static final String MESSAGING_KAFKA_CONSUMER_GROUP = "messaging.kafka.consumer_group";
    public static final String MESSAGING_KAFKA_CLIENT_ID = "messaging.kafka.client_id";
    public static final String MESSAGING_KAFKA_PARTITION = "messaging.kafka.partition";
    public static final String MESSAGING_KAFKA_TOMBSTONE = "messaging.kafka.tombstone";

    public static final String SPRING_INTEGRATION_NAME = "SpringIntegration";
    public static final String MESSAGING_PROTOCOL = "messaging.protocol";


    /**
     * WebSocket keys; WEBSOCKET_PROTOCOL_NAME is a value, not a key.
     */
    public static final String WEBSOCKET_URL = "websocket.url";
    public static final String WEBSOCKET_METHOD_NAME = "websocket.method";
    public static final String WEBSOCKET_PROTOCOL_NAME = "WebSocket";


}
