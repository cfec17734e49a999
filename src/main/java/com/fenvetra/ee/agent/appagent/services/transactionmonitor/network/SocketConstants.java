/*
 * Holds the string names that socket instrumentation matches against: property keys, fully
 * qualified class names, method and field names, and type names used in method signatures. The
 * class is abstract and has only constants, so it is used through static import rather than
 * instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

public abstract class SocketConstants {

    /**
     * Names of the node property and system properties that carry the socket collection enable
     * switch.
     */
    public static final String ENABLE_NODE_PROPERTY = "socket-collection-bci-enable";
    public static final String ENABLE_SOCKET_COLLECTION_SYSTEM_PROPERTY = "appdynamics.socket.collection.bci.enable";
    public static final String ENABLE_LOCAL_SOCKET_COLLECTION_SYSTEM_PROPERTY = "appdynamics.local.socket.collection.bci.enable";

    /**
     * Class names are fully qualified and compared exactly by the filters, so a typo silently
     * matches nothing.
     */
    public static final String SOCKET_CLASS_NAME = "java.net.Socket";
    public static final String SOCKET_INPUT_STREAM_CLASS_NAME = "java.net.SocketInputStream";
    public static final String SOCKET_OUTPUT_STREAM_CLASS_NAME = "java.net.SocketOutputStream";
    public static final String SERVER_SOCKET_CLASS_NAME = "java.net.ServerSocket";
    public static final String SOCKET_CHANNEL_CLASS_NAME = "java.nio.channels.SocketChannel";
    public static final String SUN_NIO_CH_SOCKETCHANNELIMPL = "sun.nio.ch.SocketChannelImpl";
    public static final String JAVA_NIO_BYTE_BUFFER = "java.nio.ByteBuffer";
    public static final String JAVA_NIO_BYTE_BUFFER_ARRAY = "java.nio.ByteBuffer[]";
    public static final String JAVA_IO_OUTPUT_STREAM = "java.io.OutputStream";
    public static final String JAVA_IO_INPUT_STREAM = "java.io.InputStream";
    public static final String KAFKA_CONSUMER_SOCKET_CHANNEL = "org.apache.kafka.common.network.KafkaChannel";
    /**
     * Nested classes use the binary name with a dollar sign, which is the form these exact-name
     * matches compare against.
     */
    public static final String JAVA_13_SOCKET_READ_STREAM = "java.net.Socket$SocketInputStream";
    public static final String JAVA_13_SOCKET_WRITE_STREAM = "java.net.Socket$SocketOutputStream";

    public static final String GET_OUTPUT_STREAM = "getOutputStream";
    public static final String GET_INPUT_STREAM = "getInputStream";
    /**
     * Method names compared with EQUALS, so an entry matches every overload with that name.
     */
    public static final String WRITE = "write";
    public static final String READ = "read";
    public static final String ENTRY = "entry";
    public static final String SOCKET_METHOD = "socket";
    public static final String SOCKET_FIELD = "socket";
    public static final String ORACLE_COHERENCE_NIO_CHANNEL_SOCKET = "f_socket";
    public static final String JAVA_13_SOCKET = "parent";
    public static final String KAFKA_CONSUMER_SOCKET_CHANNEL_METHOD = "send";

    /**
     * Type names are written in source form, such as int, void or byte[], and are turned into
     * method signatures together with a method name.
     */
    public static final String INT_TYPE = "int";
    public static final String BYTE_ARRAY = "byte[]";
    public static final String VOID = "void";
    public static final String LONG = "long";
    public static final String CONNECT = "connect";
    public static final String CLOSE = "close";
    public static final String ACCEPT = "accept";

    public static final String ABSTRACT_EPOLL_STREAM_CHANNEL_CLASS = "io.netty.channel.epoll.AbstractEpollStreamChannel";

    public static final String DO_WRITE_METHOD = "doWrite";
    public static final String LOCAL_ADDRESS_METHOD = "localAddress";
    public static final String REMOTE_ADDRESS_METHOD = "remoteAddress";

}
