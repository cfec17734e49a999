package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

/**
 * A partition of a topic, as the consumer reads it; equal when topic and partition are.
 */
public class TopicPartition {

    private final int partition;
    private final String topic;

    public TopicPartition(int partition, String topic) {
        this.partition = partition;
        this.topic = topic;
    }

    public int getPartition() {
        return partition;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TopicPartition)) {
            return false;
        }
        TopicPartition other = (TopicPartition) o;
        // Two null topics count as equal, provided the partitions match.
        return partition == other.partition && (topic == null ? other.topic == null : topic.equals(other.topic));
    }

    @Override
    public int hashCode() {
        // Agrees with equals. For example, topic "t" with partition 2 gives 31 * 116 + 2 = 3598.
        return 31 * (topic == null ? 0 : topic.hashCode()) + partition;
    }

    @Override
    public String toString() {
        // Gives "orders-3", or "null-3" when the topic is null.
        return topic + "-" + partition;
    }
}
