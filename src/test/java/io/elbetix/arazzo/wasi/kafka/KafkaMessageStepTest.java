/*
 * Runs message steps and KafkaMessageExecutor against one in-process KRaft node, started once for
 * the class and given four single-partition topics before any test runs. Each test opens its own
 * executors through executor() and builds requests through message(). The producer and consumer
 * are separate executors, so a receive sees only what reached the broker. The workflow tests pass
 * an AsyncAPI document whose channel addresses are the topic names, and a background task plays
 * the service that answers.
 */
package io.elbetix.arazzo.wasi.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.elbetix.arazzo.wasi.ArazzoEngine;
import io.elbetix.arazzo.wasi.MessageRequest;
import io.elbetix.arazzo.wasi.MessageResponse;
import io.elbetix.arazzo.wasi.RunInput;
import io.elbetix.arazzo.wasi.WorkflowResult;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.*;

/** Message steps and {@link KafkaMessageExecutor} against a real single-node KRaft broker. */
class KafkaMessageStepTest {

    static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Channel addresses must match topics created in start(); with automatic topic creation off,
     * any other address does not exist on the broker.
     */
    static final String ASYNCAPI = """
            asyncapi: 3.0.0
            info: {title: Orders, version: '1'}
            channels:
              requests: {address: orders.requests}
              replies: {address: orders.replies}
            operations:
              sendOrder:
                action: send
                channel: {$ref: '#/channels/requests'}
              awaitConfirmation:
                action: receive
                channel: {$ref: '#/channels/replies'}
            """;

    /**
     * The request step sends orderId and item with an x-origin header. The confirmation step waits
     * up to 15000 ms for a reply with the same correlation id and reads status from its body.
     */
    static final String ARAZZO = """
            arazzo: 1.0.1
            info: {title: Ordering, version: '1'}
            sourceDescriptions: [{name: orders, url: orders.yaml, type: asyncapi}]
            workflows:
              - workflowId: place
                steps:
                  - stepId: request
                    operationId: sendOrder
                    correlationId: $inputs.orderId
                    parameters: [{name: x-origin, in: header, value: arazzo}]
                    requestBody:
                      payload: {orderId: $inputs.orderId, item: $inputs.item}
                  - stepId: confirmation
                    operationId: awaitConfirmation
                    correlationId: $inputs.orderId
                    timeout: 15000
                    outputs:
                      status: $response.body#/status
                outputs:
                  status: $steps.confirmation.outputs.status
            """;

    static KafkaClusterTestKit cluster;

    @BeforeAll
    static void start() throws Exception {
        // One node acts as both broker and controller. auto.create.topics.enable is false, so
        // receiveOnAMissingTopicFails meets a topic that really is absent.
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("auto.create.topics.enable", "false")
                .build();
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        try (Admin admin = Admin.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, cluster.bootstrapServers()))) {
            // One partition and one replica per topic keep the offsets in
            // receiveSkipsRecordsOfAnotherCorrelationId predictable. Waiting on all() ensures the
            // topics exist before the first test.
            admin.createTopics(List.of("direct", "quiet", "orders.requests", "orders.replies").stream()
                    .map(t -> new NewTopic(t, 1, (short) 1)).toList()).all().get(30, TimeUnit.SECONDS);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        cluster.close();
    }

    /**
     * Earliest offset reset lets a consumer read records that were produced before it subscribed,
     * as every receive here does.
     */
    static KafkaMessageExecutor executor() {
        return new KafkaMessageExecutor(KafkaConfig.builder(cluster.bootstrapServers())
                .offsetReset(OffsetReset.EARLIEST).build());
    }

    /**
     * A null payloadJson leaves the payload null, as receives use it; otherwise the text is parsed
     * into a Jackson tree.
     */
    static MessageRequest message(String channel, String correlationId, String payloadJson, Map<String, String> headers,
                                  Long timeoutMs) throws IOException {
        return new MessageRequest(channel, correlationId, payloadJson == null ? null : MAPPER.readTree(payloadJson),
                headers, timeoutMs);
    }

    @Test
    void toStringMasksThePasswordAndSecretLookingExtras() {
        String shown = KafkaConfig.builder("127.0.0.1:9092").sasl("user", "pw-1")
                .extraProp("ssl.keystore.key", "PEM-KEY").extraProp("ssl.keystore.location", "/ks").build().toString();

        // The SASL password and a key-looking extra value must be hidden, while a location path
        // stays readable.
        assertFalse(shown.contains("pw-1") || shown.contains("PEM-KEY"), shown);
        assertTrue(shown.contains("ssl.keystore.location=/ks"), shown);
    }

    @Test
    void receiveSkipsRecordsOfAnotherCorrelationId() throws Exception {
        try (KafkaMessageExecutor producer = executor(); KafkaMessageExecutor consumer = executor()) {
            // This record takes offset 0 on the single partition of direct, so the matching record
            // sent next must land at offset 1.
            producer.send(message("direct", "other", "{\"n\": 0}", Map.of(), null));
            MessageResponse sent = producer.send(message("direct", "mine", "{\"n\": 1}", Map.of("x-h", "v"), null));
            assertEquals("direct", sent.headers().get("x-kafka-topic"));
            assertEquals("0", sent.headers().get("x-kafka-partition"));
            assertEquals("1", sent.headers().get("x-kafka-offset"));

            // The consumer reads past the record tagged other and returns the one tagged mine. Its
            // own header and the correlation header written by send come back with it.
            MessageResponse received = consumer.receive(message("direct", "mine", null, Map.of(), 15_000L));
            assertEquals(MAPPER.readTree("{\"n\": 1}"), received.payload());
            assertEquals("v", received.headers().get("x-h"));
            assertEquals("mine", received.headers().get(KafkaConfig.DEFAULT_CORRELATION_HEADER));
        }
    }

    @Test
    void receiveWithNothingMatchingTimesOut() throws Exception {
        try (KafkaMessageExecutor consumer = executor()) {
            // Nothing is ever written to quiet, so the 1.5 s limit expires and the timeout becomes
            // the cause of the IOException.
            IOException e = assertThrows(IOException.class,
                    () -> consumer.receive(message("quiet", "nobody", null, Map.of(), 1_500L)));
            assertInstanceOf(TimeoutException.class, e.getCause());
        }
    }

    @Test
    void receiveOnAMissingTopicFails() throws Exception {
        try (KafkaMessageExecutor consumer = executor()) {
            // The failure must come from the missing topic itself, not from the 5 s wait running
            // out.
            IOException e = assertThrows(IOException.class,
                    () -> consumer.receive(message("no.such.topic", null, null, Map.of(), 5_000L)));
            assertFalse(e.getCause() instanceof TimeoutException, e.toString());
        }
    }

    @Test
    void aWorkflowSendsARequestAndReceivesTheCorrelatedReply() throws Exception {
        try (ArazzoEngine engine = ArazzoEngine.create();
             KafkaMessageExecutor workflowSide = executor();
             KafkaMessageExecutor service = executor()) {
            // On another thread, the service waits up to 30 s for the o-7 request and replies on
            // orders.replies with the same correlation id. It returns the request so that its
            // payload and headers can be checked afterwards.
            CompletableFuture<MessageResponse> served = CompletableFuture.supplyAsync(() -> {
                try {
                    MessageResponse request = service.receive(message("orders.requests", "o-7", null, Map.of(), 30_000L));
                    service.send(new MessageRequest("orders.replies", "o-7",
                            MAPPER.readTree("{\"status\": \"confirmed\"}"), Map.of(), null));
                    return request;
                } catch (IOException e) {
                    // supplyAsync accepts no checked exceptions, so the IOException is wrapped;
                    // served.get reports it.
                    throw new RuntimeException(e);
                }
            });
            RunInput input = RunInput.builder().document(engine.parse(ARAZZO).document()).workflowId("place")
                    .input("orderId", "o-7").input("item", "lamp").source("orders", ASYNCAPI).build();

            // The HTTP executor returns null because the workflow has only message steps.
            // workflowSide carries both of those steps.
            WorkflowResult result = engine.execute(input, request -> null, null, null, workflowSide);

            assertTrue(result.success(), result.rawJson());
            assertEquals("confirmed", result.outputs().path("status").asText());
            MessageResponse request = served.get(30, TimeUnit.SECONDS);
            assertEquals(MAPPER.readTree("{\"orderId\": \"o-7\", \"item\": \"lamp\"}"), request.payload());
            assertEquals("arazzo", request.headers().get("x-origin"));
        }
    }

    @Test
    void withoutAMessageExecutorTheWorkflowFails() throws Exception {
        try (ArazzoEngine engine = ArazzoEngine.create()) {
            RunInput input = RunInput.builder().document(engine.parse(ARAZZO).document()).workflowId("place")
                    .input("orderId", "o-8").input("item", "lamp").source("orders", ASYNCAPI).build();

            // Without a message executor, the first step must fail with an error naming the
            // missing transport.
            WorkflowResult result = engine.execute(input, request -> null, null, null, null);

            assertFalse(result.success());
            assertTrue(result.stepResults().get(0).errorMessage().contains("no message transport"), result.rawJson());
        }
    }
}
