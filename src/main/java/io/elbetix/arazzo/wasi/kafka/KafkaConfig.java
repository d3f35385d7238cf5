package io.elbetix.arazzo.wasi.kafka;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Kafka connection configuration for a {@link KafkaMessageExecutor}.
 *
 * <p>Correlation uses a dedicated message header ({@link #correlationHeader()}) carrying the
 * correlation id, so a {@code receive()} call can match the reply to a send. The header name is
 * configurable; it defaults to {@value #DEFAULT_CORRELATION_HEADER}.
 *
 * <p><b>SASL secrets</b> are supplied by the caller: {@link #toString()} masks the SASL password and
 * any extra property whose key looks secret. When SASL credentials are present the executor defaults
 * to the plaintext SASL mechanism ({@code SASL_PLAINTEXT} + {@code PLAIN}); callers needing TLS/SSL or
 * any other client-side property pass them through {@link Builder#extraProp(String, Object)} — these
 * are applied verbatim to the underlying Kafka client configuration.
 */
public final class KafkaConfig {

    /** Default for the correlation header name, overridable per config. */
    public static final String DEFAULT_CORRELATION_HEADER = "x-arazzo-correlation-id";

    /** Default for the per-client id prefix. */
    public static final String DEFAULT_CLIENT_ID = "arazzo";

    private final List<String> bootstrapServers;
    private final String clientId;
    private final String correlationHeader;
    private final OffsetReset offsetReset;

    // SASL (plaintext PLAIN mechanism). Null means no SASL block is emitted.
    private final String saslUsername;
    private final String saslPassword;

    // Extra, caller-supplied Kafka client properties (TLS settings, etc.).
    private final Map<String, Object> extraProps;

    private KafkaConfig(Builder builder) {
        // A null or empty list is rejected at build(); builder(" , ,") also ends here, because
        // splitting and trimming leave no entries.
        if (builder.bootstrapServers == null || builder.bootstrapServers.isEmpty()) {
            throw new IllegalArgumentException("kafka: no bootstrapServers configured");
        }
        // The list is copied, so later changes to the list passed to builder(List) are not seen by
        // the built config.
        this.bootstrapServers = Collections.unmodifiableList(new ArrayList<>(builder.bootstrapServers));
        this.clientId = builder.clientId;
        this.correlationHeader = builder.correlationHeader;
        this.offsetReset = builder.offsetReset;
        this.saslUsername = builder.saslUsername;
        this.saslPassword = builder.saslPassword;
        // The map is copied into a LinkedHashMap, which keeps insertion order;
        // KafkaMessageExecutor copies the extras into client properties in this order.
        this.extraProps = Collections.unmodifiableMap(new LinkedHashMap<>(builder.extraProps));
    }

    /** @return the non-empty, immutable list of bootstrap servers (e.g. {@code host:port}). */
    public List<String> bootstrapServers() {
        return bootstrapServers;
    }

    /** @return the bootstrap servers joined with a comma, the form the Kafka clients expect. */
    public String bootstrapServersJoined() {
        return String.join(",", bootstrapServers);
    }

    public String clientId() {
        return clientId;
    }

    /** @return the header name used to correlate a published message with its reply. */
    public String correlationHeader() {
        return correlationHeader;
    }

    public OffsetReset offsetReset() {
        return offsetReset;
    }

    public String saslUsername() {
        return saslUsername;
    }

    /** @return the SASL password for programmatic wiring; masked in {@link #toString()}. */
    String saslPassword() {
        return saslPassword;
    }

    /** @return the extra Kafka client properties supplied by the caller. */
    public Map<String, Object> extraProps() {
        return extraProps;
    }

    /** @return {@code true} when a SASL username/password pair is configured. */
    public boolean hasSasl() {
        // Both values are set only through Builder.sasl, which rejects null, so in practice they
        // are either both set or both null.
        return saslUsername != null && saslPassword != null;
    }

    /** @return a new builder seeded with the given bootstrap servers. */
    public static Builder builder(List<String> bootstrapServers) {
        return new Builder(bootstrapServers);
    }

    /** @return a new builder from a comma-separated bootstrap-server string. */
    public static Builder builder(String bootstrapServers) {
        Objects.requireNonNull(bootstrapServers, "bootstrapServers");
        // Entries are trimmed and blanks dropped. Example: " a:9092, ,b:9092 " becomes [a:9092,
        // b:9092]. A blank string gives an empty list, which build() rejects.
        return new Builder(Arrays.stream(bootstrapServers.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList());
    }

    /** The SASL password and extra properties with secret-looking keys are masked. */
    @Override
    public String toString() {
        return "KafkaConfig{bootstrapServers=" + bootstrapServers + ", clientId=" + clientId
                + ", correlationHeader=" + correlationHeader + ", offsetReset=" + offsetReset
                + ", saslUsername=" + saslUsername + ", saslPassword=" + (saslPassword != null ? "***" : "null")
                + ", extraProps=" + redactedExtraProps() + "}";
    }

    private Map<String, Object> redactedExtraProps() {
        Map<String, Object> shown = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : extraProps.entrySet()) {
            String k = e.getKey().toLowerCase(Locale.ROOT);
            // Substring match on the lower-cased key. "sasl.jaas.config", "key.serializer" and
            // "ssl.keystore.key" (an inline private key) are masked. "ssl.keystore.location" is
            // shown, because "key" there is followed by 's', not '.' or the end. This affects only
            // toString().
            boolean secret = k.contains("password") || k.contains("jaas") || k.contains("secret")
                    || k.contains("key.") || k.endsWith("key");
            // The key keeps its original case; only the value is replaced.
            shown.put(e.getKey(), secret ? "***" : e.getValue());
        }
        return shown;
    }

    /** Builder for {@link KafkaConfig}. */
    public static final class Builder {

        private final List<String> bootstrapServers;
        private String clientId = DEFAULT_CLIENT_ID;
        private String correlationHeader = DEFAULT_CORRELATION_HEADER;
        /**
         * LATEST unless overridden, so a new topic skips any records that already exist.
         */
        private OffsetReset offsetReset = OffsetReset.LATEST;
        private String saslUsername;
        private String saslPassword;
        private final Map<String, Object> extraProps = new LinkedHashMap<>();

        private Builder(List<String> bootstrapServers) {
            // No copy is taken here; the constructor copies the list at build().
            this.bootstrapServers = bootstrapServers;
        }

        public Builder clientId(String clientId) {
            this.clientId = Objects.requireNonNull(clientId, "clientId");
            return this;
        }

        public Builder correlationHeader(String correlationHeader) {
            this.correlationHeader = Objects.requireNonNull(correlationHeader, "correlationHeader");
            return this;
        }

        public Builder offsetReset(OffsetReset offsetReset) {
            this.offsetReset = Objects.requireNonNull(offsetReset, "offsetReset");
            return this;
        }

        /** Sets SASL credentials; the executor defaults to the {@code PLAIN} mechanism. */
        public Builder sasl(String username, String password) {
            this.saslUsername = Objects.requireNonNull(username, "username");
            this.saslPassword = Objects.requireNonNull(password, "password");
            return this;
        }

        /**
         * Adds a single extra, caller-supplied Kafka client property (e.g. {@code security.protocol},
         * {@code ssl.keystore.location}).
         */
        public Builder extraProp(String key, Object value) {
            // A later call with the same key replaces the earlier value.
            extraProps.put(Objects.requireNonNull(key, "key"), value);
            return this;
        }

        /** Adds multiple extra, caller-supplied Kafka client properties. */
        public Builder extraProps(Map<String, Object> props) {
            // Keys in props overwrite keys set earlier; keys not in props are kept.
            extraProps.putAll(Objects.requireNonNull(props, "props"));
            return this;
        }

        public KafkaConfig build() {
            return new KafkaConfig(this);
        }
    }
}
