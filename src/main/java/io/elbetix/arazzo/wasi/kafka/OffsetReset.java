package io.elbetix.arazzo.wasi.kafka;

/**
 * Where a consumer starts reading a channel's topic. {@link KafkaMessageExecutor} positions each
 * partition of a topic at this start offset the first time the topic is received on; later receives
 * continue from the consumer's position. The value is also handed to the client's
 * {@code auto.offset.reset} setting.
 */
public enum OffsetReset {

    /**
     * Start with messages produced after the topic is first received on; pre-existing topic history is
     * skipped. This is the default.
     */
    LATEST("latest"),

    /** Read the topic's full retained history from the beginning on first receive. */
    EARLIEST("earliest");

    /**
     * The strings are exactly the values Kafka accepts for auto.offset.reset; consumer() passes
     * them unchanged.
     */
    private final String kafkaValue;

    /**
     * Seeking compares constants, not strings: anything other than EARLIEST seeks to the end.
     */
    OffsetReset(String kafkaValue) {
        this.kafkaValue = kafkaValue;
    }

    /** @return the value handed to the Kafka client's {@code auto.offset.reset} config. */
    public String kafkaValue() {
        return kafkaValue;
    }
}
