package io.elbetix.arazzo.wasi.kafka;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.arazzo.wasi.MessageExecutor;
import io.elbetix.arazzo.wasi.MessageRequest;
import io.elbetix.arazzo.wasi.MessageResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

/**
 * A {@link MessageExecutor} backed by the Apache Kafka client. {@link MessageRequest#channel()}
 * carries the Kafka <b>topic</b>.
 *
 * <p><b>Send</b> produces a record (key = {@link MessageRequest#correlationId()} UTF-8 bytes when
 * present and non-empty, else none; value = the payload encoded with Jackson) with the step headers
 * plus the correlation id in the configured correlation header, then waits for the broker's
 * acknowledgement ({@code acks=1}). The produce runs on a single daemon thread and the wait is bounded
 * by {@link Future#get(long, TimeUnit)}; an expired budget cancels the task and is <b>thrown as an
 * {@link IOException} wrapping a {@link TimeoutException}</b>. The response reflects the sent payload
 * with the record {@code topic}/{@code partition}/{@code offset} as {@code x-kafka-*} headers.
 *
 * <p><b>Receive</b> assigns all partitions of the topic on first use and positions them at the end (or
 * beginning, for {@link OffsetReset#EARLIEST}). It then polls until a deadline ({@code timeoutMs},
 * default {@value #DEFAULT_RECEIVE_TIMEOUT_MS} ms, measured from the start of the call). Empty polls
 * are not terminal. Non-matching records are skipped. A record matches when its correlation header
 * equals the request's correlation id; a {@code null} correlation id matches any record. On a match
 * the matched partition is positioned right after the record and the other target partitions are
 * rewound to where this call started. The payload is Jackson-decoded (or a {@link TextNode} of the
 * raw string for non-JSON content). Running out of budget throws an {@link IOException} wrapping a
 * {@link TimeoutException}.
 *
 * <p>The producer and consumer are created lazily from the {@link KafkaConfig} and reused. When SASL
 * credentials are present the executor defaults to {@code SASL_PLAINTEXT} + the {@code PLAIN}
 * mechanism; extra client properties (e.g. TLS settings) are passed through verbatim.
 *
 * <p>{@code send}, {@code receive} and {@code close} are {@code synchronized} on the instance.
 */
public final class KafkaMessageExecutor implements MessageExecutor, AutoCloseable {

    /** Default per-send produce-ack timeout (ms) when {@link MessageRequest#timeoutMs()} is unset. */
    private static final long DEFAULT_SEND_TIMEOUT_MS = 5_000L;

    /**
     * Default per-receive timeout (ms) when {@link MessageRequest#timeoutMs()} is unset. The deadline is
     * measured from the start of each {@link #receive} call.
     */
    private static final long DEFAULT_RECEIVE_TIMEOUT_MS = 30_000L;

    /** Upper bound (ms) on a single {@link KafkaConsumer#poll poll} quantum. */
    private static final long POLL_INTERVAL_MS = 250L;

    private final KafkaConfig config;
    private final ObjectMapper objectMapper;

    /** Lazily created producer; reused across {@link #send} calls. */
    private KafkaProducer<byte[], byte[]> producer;
    /** Lazily created consumer; reused across {@link #receive} calls. */
    private KafkaConsumer<byte[], byte[]> consumer;
    /**
     * Lazily created single daemon-thread executor that runs the blocking produce, so the wait for its
     * ack can be bounded and cancelled. It is shut down by {@link #close()}.
     */
    private ExecutorService sendExecutor;

    /** Topics whose partitions this instance has assigned and positioned at the start offset. */
    private final Set<String> seekedTopics = new HashSet<>();

    /**
     * Creates an executor with a default {@link ObjectMapper}.
     *
     * @param config the non-null connection + correlation configuration
     */
    public KafkaMessageExecutor(KafkaConfig config) {
        this(config, new ObjectMapper());
    }

    /**
     * Creates an executor with an explicit {@link ObjectMapper}.
     *
     * @param config the non-null connection + correlation configuration
     * @param objectMapper the mapper used to encode/decode message payloads
     */
    public KafkaMessageExecutor(KafkaConfig config, ObjectMapper objectMapper) {
        this.config = Objects.requireNonNull(config, "config");
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
    }

    @Override
    public synchronized MessageResponse send(MessageRequest request) throws IOException {
        String topic = request.channel();
        // A null, zero or negative timeoutMs falls back to 5000 ms. Example: timeoutMs=0 waits up
        // to 5 s for the ack.
        long budgetMs = request.timeoutMs() != null && request.timeoutMs() > 0 ? request.timeoutMs() : DEFAULT_SEND_TIMEOUT_MS;
        String correlationId = request.correlationId();

        // An empty correlation id gives no record key. The header below is still sent with an
        // empty value, because only a null id skips it.
        byte[] key = (correlationId == null || correlationId.isEmpty())
                ? null : correlationId.getBytes(StandardCharsets.UTF_8);
        // The payload is serialized before any client is created, so an unwritable payload fails
        // without opening a connection.
        byte[] value = objectMapper.writeValueAsBytes(request.payloadOrNull());

        List<Header> headers = new ArrayList<>();
        if (request.headers() != null) {
            for (Map.Entry<String, String> e : request.headers().entrySet()) {
                // The correlation id travels separately; never let a step header shadow it.
                if (e.getKey().equalsIgnoreCase(config.correlationHeader())) {
                    continue;
                }
                // A null header value becomes a zero-length header value.
                headers.add(new RecordHeader(e.getKey(), utf8(e.getValue())));
            }
        }
        if (correlationId != null) {
            headers.add(new RecordHeader(config.correlationHeader(), utf8(correlationId)));
        }

        // With a null partition and timestamp, the producer picks the partition (hashed from the
        // key when one is present) and stamps the time.
        ProducerRecord<byte[], byte[]> record = new ProducerRecord<>(topic, null, null, key, value, headers);

        // Run the blocking produce on the send executor so the wait can be bounded by the budget and
        // the task cancelled when it expires.
        Future<RecordMetadata> task = sendExecutor().submit(() -> producer().send(record).get());
        RecordMetadata meta;
        try {
            meta = task.get(budgetMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            // Cancel the in-flight send so a stuck producer.send does not keep running.
            task.cancel(true);
            // A timed-out send is an error condition for the call: throw it, do not return a response.
            throw timeoutIo("kafka: send to '" + topic + "' timed out after " + budgetMs + "ms", te);
        } catch (ExecutionException ee) {
            // A Kafka timeout (directly or one level down) is reported as a timeout; any other
            // producer failure becomes a plain IOException.
            Throwable cause = ee.getCause() != null ? ee.getCause() : ee;
            // Only one level of wrapping is inspected: a Kafka TimeoutException directly in the
            // cause, or the cause's own cause, counts as a timeout. Anything nested deeper is a
            // plain produce failure.
            if (cause instanceof org.apache.kafka.common.errors.TimeoutException
                    || cause.getCause() instanceof org.apache.kafka.common.errors.TimeoutException) {
                throw timeoutIo("kafka: send to '" + topic + "' timed out (broker): " + cause.getMessage(),
                        new TimeoutException(cause.getMessage()));
            }
            // causeMessage uses the cause's class name when its message is null.
            throw new IOException("kafka: produce failed: " + causeMessage(ee), cause);
        } catch (InterruptedException ie) {
            // Cancel the send task so an interrupted send does not keep running in the background.
            task.cancel(true);
            Thread.currentThread().interrupt();
            // An interrupted send is reported as an IOException, not a timeout.
            throw new IOException("kafka: send to '" + topic + "' interrupted", ie);
        }

        // Fail if the ack carries no offset.
        if (meta == null || meta.offset() < 0) {
            throw new IOException("kafka: produce ack missing partition/offset for topic '" + topic + "'");
        }
        Map<String, String> ackHeaders = new LinkedHashMap<>();
        ackHeaders.put("x-kafka-topic", meta.topic());
        ackHeaders.put("x-kafka-partition", Integer.toString(meta.partition()));
        ackHeaders.put("x-kafka-offset", Long.toString(meta.offset()));
        // The timestamp header is added only when the metadata carries a non-negative timestamp;
        // otherwise it is absent.
        if (meta.hasTimestamp() && meta.timestamp() >= 0) {
            ackHeaders.put("x-kafka-timestamp", Long.toString(meta.timestamp()));
        }
        // Kafka has no response body of its own: reflect the published payload back.
        return new MessageResponse(request.payloadOrNull(), ackHeaders);
    }

    @Override
    public synchronized MessageResponse receive(MessageRequest request) throws IOException {
        String topic = request.channel();
        String correlationId = request.correlationId();
        long budgetMs = request.timeoutMs() != null && request.timeoutMs() > 0
                ? request.timeoutMs() : DEFAULT_RECEIVE_TIMEOUT_MS;
        // The deadline is measured from the start of this call.
        long deadlineNanos = System.nanoTime() + Duration.ofMillis(budgetMs).toNanos();

        // Every Kafka call below draws on the same deadline; each step gets only the time that
        // remains.
        try {
            KafkaConsumer<byte[], byte[]> kafkaConsumer = consumer();

            // Assign every partition of the topic and, on first sight, position it at the start offset.
            ensureAssignedAndSeeked(kafkaConsumer, topic, deadlineNanos);

            // Only fetch from this topic's partitions while draining.
            Set<TopicPartition> target = kafkaConsumer.assignment().stream()
                    .filter(tp -> tp.topic().equals(topic))
                    .collect(Collectors.toSet());
            // Pausing the whole assignment and resuming only the target means poll returns nothing
            // from topics assigned by earlier receives, so their positions stay where they were.
            kafkaConsumer.pause(kafkaConsumer.assignment());
            kafkaConsumer.resume(target);
            // Remember where this call starts on each partition, so non-matched partitions can be
            // rewound after a match.
            Map<TopicPartition, Long> startPositions = new HashMap<>();
            // Positions are read after any first-time seek, so for a newly seen topic they equal
            // the configured start offsets.
            for (TopicPartition tp : target) {
                // Clamped to at least 1 ms so the duration is never negative. If the deadline has
                // passed, this becomes a short call that can end in the broker-timeout IOException
                // below.
                long posBudgetMs = Math.max(1L, (deadlineNanos - System.nanoTime()) / 1_000_000L);
                startPositions.put(tp, kafkaConsumer.position(tp, Duration.ofMillis(posBudgetMs)));
            }

            while (true) {
                long remainingNanos = deadlineNanos - System.nanoTime();
                if (remainingNanos <= 0) {
                    break; // budget exhausted; fall through to throw the drain-timeout below.
                }
                // Example: with 1800 ms left the poll waits 250 ms, with 120 ms left it waits 120
                // ms, and with 0.4 ms left it waits 1 ms.
                long pollMs = Math.min(POLL_INTERVAL_MS, Math.max(1L, remainingNanos / 1_000_000L));
                ConsumerRecords<byte[], byte[]> records = kafkaConsumer.poll(Duration.ofMillis(pollMs));
                for (ConsumerRecord<byte[], byte[]> rec : records) {
                    // Extra guard; with only the target partitions resumed, no other topic is
                    // expected here.
                    if (!rec.topic().equals(topic)) {
                        continue;
                    }
                    Map<String, String> recHeaders = headersToMap(rec);
                    if (matchesCorrelation(recHeaders, config.correlationHeader(), correlationId)) {
                        // Continue the matched partition right after the match; rewind every other
                        // target partition to where this call started.
                        TopicPartition matchedTp = new TopicPartition(rec.topic(), rec.partition());
                        long matchedOffset = rec.offset();
                        for (TopicPartition tp : target) {
                            if (tp.equals(matchedTp)) {
                                // Skipped records before the match on this partition are consumed
                                // and not offered to the next receive; records after the match
                                // are.
                                kafkaConsumer.seek(tp, matchedOffset + 1);
                            } else {
                                // Records this call fetched but skipped on the other partitions
                                // are delivered again to the next receive.
                                kafkaConsumer.seek(tp, startPositions.get(tp));
                            }
                        }
                        // The returned headers include the correlation header itself.
                        return new MessageResponse(decodePayload(rec.value()), recHeaders);
                    }
                    // Not our message: skip it.
                }
            }
        } catch (InterruptException ie) {
            // Restores the interrupt flag that the Kafka client cleared when it threw.
            Thread.currentThread().interrupt();
            // An interrupted receive is not a timeout.
            throw new IOException("kafka: receive on '" + topic + "' interrupted", ie);
        } catch (org.apache.kafka.common.errors.TimeoutException te) {
            // A broker-side timeout while fetching is reported as a timeout.
            throw timeoutIo("kafka: receive on '" + topic + "' broker timeout: " + te.getMessage(),
                    new TimeoutException(te.getMessage()));
        } catch (KafkaException ke) {
            // Reached only for KafkaException subtypes other than the two caught above. Both of
            // those are KafkaException subclasses, so they must stay before this clause.
            throw new IOException("kafka: fetch failed: " + ke.getMessage(), ke);
        }

        // Budget exhausted with no matching message: fail with a timeout, never an empty response.
        throw drainTimeout(topic, budgetMs);
    }

    /**
     * Ensures the topic's partitions are assigned to {@code kafkaConsumer} and positioned at the
     * configured start offset (beginning or end). Does nothing once the topic is in
     * {@link #seekedTopics}.
     */
    void ensureAssignedAndSeeked(Consumer<byte[], byte[]> kafkaConsumer, String topic, long deadlineNanos)
            throws IOException {
        // Once a topic is marked, receives keep the consumer's current position and never re-seek,
        // until close() clears the set.
        if (seekedTopics.contains(topic)) {
            return;
        }
        // At least 1 ms, even when the deadline has already passed.
        long remainingMs = Math.max(1L, (deadlineNanos - System.nanoTime()) / 1_000_000L);
        List<PartitionInfo> infos;
        try {
            // Bound metadata discovery by the receive deadline.
            infos = kafkaConsumer.partitionsFor(topic, Duration.ofMillis(remainingMs));
        } catch (org.apache.kafka.common.errors.TimeoutException te) {
            throw timeoutIo("kafka: receive on '" + topic + "' timed out resolving partitions",
                    new TimeoutException(te.getMessage()));
        }
        // An empty list means the topic is missing or has no partitions.
        if (infos == null || infos.isEmpty()) {
            // The topic does not exist / has no partitions — an explicit error, not an empty receive.
            throw new IOException("kafka: topic '" + topic + "' has no partitions / not found");
        }
        List<TopicPartition> tps = new ArrayList<>();
        for (PartitionInfo info : infos) {
            tps.add(new TopicPartition(info.topic(), info.partition()));
        }
        // assign() replaces the assignment, so keep the partitions already assigned.
        Set<TopicPartition> assignment = new LinkedHashSet<>(kafkaConsumer.assignment());
        // Example: the consumer holds orders-0, and receiving on payments with two partitions
        // assigns {orders-0, payments-0, payments-1}.
        assignment.addAll(tps);
        // If an exception follows, these partitions stay assigned but the topic stays unmarked, so
        // the next receive resolves and seeks them again.
        kafkaConsumer.assign(assignment);

        // Resolve the start position for each partition of this topic, honoring the configured policy.
        Map<TopicPartition, Long> starts;
        try {
            long offsetsBudgetMs = Math.max(1L, (deadlineNanos - System.nanoTime()) / 1_000_000L);
            // LATEST seeks to the end offsets, so only records produced after this point are seen.
            starts = config.offsetReset() == OffsetReset.EARLIEST
                    ? kafkaConsumer.beginningOffsets(tps, Duration.ofMillis(offsetsBudgetMs))
                    : kafkaConsumer.endOffsets(tps, Duration.ofMillis(offsetsBudgetMs));
        } catch (org.apache.kafka.common.errors.TimeoutException te) {
            throw timeoutIo("kafka: receive on '" + topic + "' timed out resolving watermarks",
                    new TimeoutException(te.getMessage()));
        }
        // Validate every start offset before seeking any partition.
        for (TopicPartition tp : tps) {
            // A missing or negative offset aborts before any seek, and the topic stays unmarked.
            Long off = starts.get(tp);
            if (off == null || off < 0) {
                throw new IOException("kafka: missing start offset for partition " + tp.partition()
                        + " of '" + topic + "'");
            }
        }
        for (TopicPartition tp : tps) {
            long off = Objects.requireNonNull(starts.get(tp), "validated above");
            kafkaConsumer.seek(tp, off);
        }
        // The topic is marked only after every one of its partitions has been seeked.
        seekedTopics.add(topic);
    }

    /** Package-private test hook: whether a topic has already been partition-seeked by this instance. */
    boolean isTopicSeeked(String topic) {
        return seekedTopics.contains(topic);
    }

    /** Closes the lazily-created producer, consumer, and send executor; safe to call when none exists. */
    @Override
    public synchronized void close() {
        // The nested finally blocks close the consumer and executor even if closing the producer
        // throws. References are cleared in any case, so the next call builds fresh clients.
        try {
            if (producer != null) {
                producer.close(Duration.ofSeconds(5));
            }
        } finally {
            producer = null;
            try {
                if (consumer != null) {
                    consumer.close(Duration.ofSeconds(5));
                }
            } finally {
                consumer = null;
                // Forget which topics were seeked so a new consumer positions them again.
                seekedTopics.clear();
                if (sendExecutor != null) {
                    // shutdownNow interrupts any in-flight (stuck) send task so its thread is released.
                    sendExecutor.shutdownNow();
                    sendExecutor = null;
                }
            }
        }
    }

    /** Decodes raw payload bytes as JSON, falling back to a {@link TextNode} of the raw string. */
    JsonNode decodePayload(byte[] bytes) {
        // A null value, such as a tombstone record, yields a JSON null node rather than a text
        // node.
        if (bytes == null) {
            return objectMapper.getNodeFactory().nullNode();
        }
        try {
            return objectMapper.readTree(bytes);
        } catch (IOException e) {
            // Non-JSON payload: expose the raw string as a text node.
            return new TextNode(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    /** Flattens a consumed record's UTF-8 headers into a map. */
    static Map<String, String> headersToMap(ConsumerRecord<byte[], byte[]> rec) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Header h : rec.headers()) {
            byte[] v = h.value();
            // For duplicate header keys, the last value wins, and a null value becomes "". Names
            // keep their case, so "A" and "a" stay separate entries.
            map.put(h.key(), v != null ? new String(v, StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /**
     * A record matches when its correlation header (compared case-insensitively by name) equals the
     * supplied id. A {@code null} correlation id matches any record.
     */
    static boolean matchesCorrelation(Map<String, String> headers, String correlationHeader, String correlationId) {
        // With a null id, the first record polled from any target partition is returned.
        if (correlationId == null) {
            return true;
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // Example: the header "X-ARAZZO-CORRELATION-ID: 42" matches id "42"; the value must
            // match exactly, including case.
            if (e.getKey().equalsIgnoreCase(correlationHeader) && correlationId.equals(e.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static byte[] utf8(String s) {
        // Null becomes zero bytes, which headersToMap reads back as "", so null and "" cannot be
        // told apart on receive.
        return s != null ? s.getBytes(StandardCharsets.UTF_8) : new byte[0];
    }

    /** The message of the exception's cause (or of the exception itself), or its class name when null. */
    private static String causeMessage(Throwable t) {
        Throwable cause = t.getCause() != null ? t.getCause() : t;
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }

    /** Builds the receive-timeout {@link IOException} carrying a {@link TimeoutException} cause. */
    private static IOException drainTimeout(String topic, long budgetMs) {
        return timeoutIo("kafka: receive on '" + topic + "' timed out after " + budgetMs
                + "ms with no matching message", new TimeoutException("receive drain"));
    }

    /** Builds an {@link IOException} that carries a {@link TimeoutException} cause. */
    private static IOException timeoutIo(String message, TimeoutException cause) {
        return new IOException(message, cause);
    }

    /** Returns the lazily-created single daemon-thread executor used for produce-ack waits. */
    private ExecutorService sendExecutor() {
        if (sendExecutor == null) {
            ThreadFactory factory = runnable -> {
                // Daemon thread: a wedged producer.send must not block JVM shutdown.
                Thread thread = new Thread(runnable, "arazzo-kafka-send");
                thread.setDaemon(true);
                return thread;
            };
            sendExecutor = Executors.newSingleThreadExecutor(factory);
        }
        return sendExecutor;
    }

    /** Returns the lazily-created cached producer. */
    private KafkaProducer<byte[], byte[]> producer() {
        if (producer == null) {
            Properties props = baseProps();
            // This replaces the unsuffixed client.id from baseProps. Example: clientId "arazzo"
            // becomes "arazzo-producer".
            props.put(ProducerConfig.CLIENT_ID_CONFIG, config.clientId() + "-producer");
            props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
            props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
            // acks=1: the leader acknowledges after its own write, without waiting for replicas.
            props.put(ProducerConfig.ACKS_CONFIG, "1");
            // Bound how long send() may block on metadata / buffer space.
            props.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, Long.toString(30_000L));
            applySasl(props);
            producer = new KafkaProducer<>(props);
        }
        return producer;
    }

    /** Returns the lazily-created cached consumer. */
    private KafkaConsumer<byte[], byte[]> consumer() {
        if (consumer == null) {
            Properties props = baseProps();
            props.put(ConsumerConfig.CLIENT_ID_CONFIG, config.clientId() + "-consumer");
            props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
            props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
            // Offsets are never committed; positions exist only inside this consumer. A consumer
            // created after close() starts again from the configured offset.
            props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
            // This applies only where a partition has no valid position; the explicit seeks
            // normally set positions first.
            props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, config.offsetReset().kafkaValue());
            applySasl(props);
            consumer = new KafkaConsumer<>(props);
        }
        return consumer;
    }

    /** @return the common properties shared by producer and consumer. */
    private Properties baseProps() {
        Properties props = new Properties();
        // Caller-supplied extras first so the connection fields below always win.
        for (Map.Entry<String, Object> e : config.extraProps().entrySet()) {
            props.put(e.getKey(), e.getValue());
        }
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, config.bootstrapServersJoined());
        // producer() and consumer() overwrite this value with a suffixed id.
        props.put(ProducerConfig.CLIENT_ID_CONFIG, config.clientId());
        return props;
    }

    /**
     * Wires SASL credentials into the client properties when configured. {@code security.protocol}
     * and {@code sasl.mechanism} default to {@code SASL_PLAINTEXT} and {@code PLAIN} unless already set
     * via {@link KafkaConfig#extraProps}; the credentials go into {@code sasl.jaas.config}.
     */
    private void applySasl(Properties props) {
        if (!config.hasSasl()) {
            return;
        }
        props.putIfAbsent("security.protocol", "SASL_PLAINTEXT");
        props.putIfAbsent(SaslConfigs.SASL_MECHANISM, "PLAIN");
        String jaas = "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
                + escapeJaas(config.saslUsername()) + "\" password=\"" + escapeJaas(config.saslPassword()) + "\";";
        // Unlike the two settings above, a sasl.jaas.config from the extras is always replaced
        // when credentials are set.
        props.put(SaslConfigs.SASL_JAAS_CONFIG, jaas);
    }

    /** Escapes a value for embedding inside a quoted {@code sasl.jaas.config} literal. */
    private static String escapeJaas(String value) {
        // Backslashes are escaped first so the backslashes added before quotes are not doubled.
        // Example: a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
