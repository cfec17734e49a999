package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.InetSocketAddress;
import java.net.Socket;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs when a consumer's KafkaChannel sends its fetch request during a poll: the channel's socket
 * is registered for each topic partition the consumer polls on this thread, once per poll, so the
 * transaction started for a record of that partition can be tied to the socket.
 */
@Singleton
public class KafkaConsumerSocketEventInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" + KafkaConsumerSocketEventInterceptor.class.getSimpleName());

    private static final String NAME = "com.fenvetra.KafkaConsumerSocketEventInterceptor";

    private final NetvizSocketEntryRegistry netvizSocketEntryRegistry;

    @Inject
    public KafkaConsumerSocketEventInterceptor(NetvizSocketEntryRegistry netvizSocketEntryRegistry) {
        this.netvizSocketEntryRegistry = netvizSocketEntryRegistry;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // Runs once per poll. The flag is set after registering and cleared by KafkaMDCInterceptor
        // when the poll ends. No recorded partitions means no poll is being tracked on this
        // thread.
        if (KafkaIntrospector.getIsSocketEventSet() || KafkaIntrospector.getListOfTopicPartitionsForConsumer().isEmpty()) {
            return null;
        }
        // With no event the flag stays unset, so a later send in the same poll can try again.
        SocketEvent event = socketEvent(invokedObject, className);
        if (event == null) {
            return null;
        }
        for (TopicPartition topicPartition : KafkaIntrospector.getListOfTopicPartitionsForConsumer()) {
            netvizSocketEntryRegistry.register(topicPartition, event);
        }
        // The flag is set only after every partition has been registered.
        KafkaIntrospector.setIsSocketEventsSet();
        return null;
    }

    private static SocketEvent socketEvent(Object kafkaChannel, String className) {
        try {
            // The socket is reached through transportLayer().socketChannel().socket(), each step
            // by reflection. Any null step yields null.
            Object transportLayer = ReflectionUtility.invokeMethod(kafkaChannel, "transportLayer");
            Object socketChannel = transportLayer == null ? null : ReflectionUtility.invokeMethod(transportLayer, "socketChannel");
            Object socket = socketChannel == null ? null : ReflectionUtility.invokeMethod(socketChannel, "socket");
            if (!(socket instanceof Socket)) {
                return null;
            }
            Socket s = (Socket) socket;
            // A non-InetSocketAddress would throw ClassCastException, which the catch below turns
            // into null. The local address is null when the socket is unbound, and the remote one
            // is null when it is not connected.
            InetSocketAddress local = (InetSocketAddress) s.getLocalSocketAddress();
            InetSocketAddress remote = (InetSocketAddress) s.getRemoteSocketAddress();
            if (local == null || remote == null) {
                return null;
            }
            // Marked "read" because the consumer receives records over this socket. The local
            // endpoint comes first, then the remote one.
            return new SocketEvent("read", local.getHostString(), local.getPort(), remote.getHostString(), remote.getPort(), className);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to read the socket of the Kafka channel", e);
            }
            return null;
        }
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // There is no end-of-method work, so onMethodEndTracked is skipped.
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
