/*
 * Exercises the engine's jobs that need no HTTP: parse, validate, bundle, loadBundled,
 * generateFromCard and preShake, all on one engine created before the tests and closed after them.
 * Each test feeds literal YAML or JSON and compares either the returned tree with one Jackson
 * reads from expected JSON, or the diagnostics reduced to "code path" strings, so the order of
 * diagnostics is part of what is checked. One test instead points the driver path at a missing
 * file and checks what create() reports.
 */
package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The stateless jobs through {@link ArazzoEngine}, on the driver stand-in. */
class ArazzoEngineDocumentsTest {

    /**
     * Builds the expected trees that engine results are compared against.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Mixes a comment, a literal block scalar, flow mappings, a quoted stepId and a single-quoted
     * operationPath containing braces and '#'; JSON below holds the same document, so both must
     * parse to equal trees.
     */
    static final String YAML = """
            arazzo: 1.0.1
            info:
              title: Pets   # a comment
              version: '1.0'
              description: |
                Two lines
                of text.
            sourceDescriptions:
              - name: petstore
                url: ./petstore.yaml
                type: openapi
            workflows:
              - workflowId: adopt
                inputs: {type: object, properties: {petId: {type: string}}}
                steps:
                  - stepId: find
                    operationId: getPet
                    successCriteria:
                      - condition: $statusCode == 200
                  - stepId: "buy"
                    operationPath: '{$sourceDescriptions.petstore.url}#/paths/~1pets~1{petId}/post'
                    onSuccess: [{name: done, type: end}]
            """;

    /**
     * "\\n" inside the text block gives a JSON \n escape, so the description ends with one
     * newline, as the YAML "|" block does.
     */
    static final String JSON = """
            {"arazzo": "1.0.1",
             "info": {"title": "Pets", "version": "1.0", "description": "Two lines\\nof text.\\n"},
             "sourceDescriptions": [{"name": "petstore", "url": "./petstore.yaml", "type": "openapi"}],
             "workflows": [{"workflowId": "adopt",
               "inputs": {"type": "object", "properties": {"petId": {"type": "string"}}},
               "steps": [
                 {"stepId": "find", "operationId": "getPet", "successCriteria": [{"condition": "$statusCode == 200"}]},
                 {"stepId": "buy", "operationPath": "{$sourceDescriptions.petstore.url}#/paths/~1pets~1{petId}/post",
                  "onSuccess": [{"name": "done", "type": "end"}]}]}]}
            """;

    /**
     * Shared by all tests; start creates it and stop closes it.
     */
    static ArazzoEngine engine;

    @BeforeAll
    static void start() {
        engine = ArazzoEngine.create();
    }

    @AfterAll
    static void stop() {
        engine.close();
    }

    /**
     * Joins code and path with one space, so an empty path leaves a trailing space, as in
     * "PARSE_ERROR " below.
     */
    static List<String> codesAndPaths(List<Diagnostic> diagnostics) {
        return diagnostics.stream().map(d -> d.code() + " " + d.path()).collect(Collectors.toList());
    }

    @Test
    void createNamesWhatItSearchedWhenNothingPointsAtADriver() {
        // The expected message reports the environment variable as not set, so the test only runs
        // when it is unset.
        assumeTrue(System.getenv("ARAZZO_WASM_PATH") == null, "ARAZZO_WASM_PATH is set");
        // The current property value is restored in the finally block so later calls to create()
        // still find the driver.
        String found = System.getProperty("arazzo.wasm.path");
        try {
            // Appending ".missing" points create() at a file that does not exist.
            System.setProperty("arazzo.wasm.path", found + ".missing");
            WasmNotFoundException e = assertThrows(WasmNotFoundException.class, ArazzoEngine::create);
            assertTrue(e.getMessage().contains(found + ".missing (file missing)"), e.getMessage());
            assertTrue(e.getMessage().contains("'ARAZZO_WASM_PATH': (not set)"), e.getMessage());
        } finally {
            System.setProperty("arazzo.wasm.path", found);
        }
    }

    @Test
    void parsesYamlAndJsonToTheSameDocument() throws Exception {
        ParseResult yaml = engine.parse(YAML);
        ParseResult json = engine.parse(JSON);
        assertEquals(List.of(), yaml.diagnostics());
        // Comparing with Jackson's reading of the JSON text checks scalar typing too: '1.0' must
        // stay the string "1.0", not become a number.
        assertEquals(MAPPER.readTree(JSON), yaml.document());
        assertEquals(yaml.document(), json.document());
        assertEquals("1.0.1", yaml.specVersion().orElseThrow());
    }

    @Test
    void typesScalarsAndReadsBlockAndFlowForms() throws Exception {
        // Covers null and ~ as null, False as false, 1.0.1 as a string, a doubled quote in
        // 'it''s', ">-" folding with a blank line kept as \n and the final newline stripped, "|+"
        // keeping trailing blank lines, a multi-line plain scalar joined by spaces without its
        // comment, and '#' inside a URL not starting a comment.
        String yaml = """
                ---
                plain: [null, ~, true, False, 12, -3, 1.5, 1.0.1, "7", 'it''s', "tab\\there"]
                folded: >-
                  one
                  two

                  three
                kept: |+
                  line

                nested:
                - - a
                  - b
                - {k: v, "q:k": [1, {x: y}]}
                multi:
                  a plain
                  scalar  # comment
                url: http://x.test/a#frag
                """;
        // The second parse only supplies its diagnostics as the failure message.
        assertEquals(MAPPER.readTree("""
                {"plain": [null, null, true, false, 12, -3, 1.5, "1.0.1", "7", "it's", "tab\\there"],
                 "folded": "one two\\nthree", "kept": "line\\n\\n",
                 "nested": [["a", "b"], {"k": "v", "q:k": [1, {"x": "y"}]}],
                 "multi": "a plain scalar", "url": "http://x.test/a#frag"}"""), engine.parse(yaml).document(), engine.parse(yaml).diagnostics().toString());
    }

    @Test
    void syntaxErrorsGiveNoDocumentAndNameTheLine() throws Exception {
        // An unclosed double quote, an unclosed flow mapping, empty text and a top-level list each
        // give no document and exactly one PARSE_ERROR whose message starts with "line N:".
        for (String broken : List.of("arazzo: 1.0.1\ninfo:\n  title: \"Pets\n", "arazzo: 1.0.1\ninfo: {title: x\n", "", "- a\n- b\n")) {
            ParseResult parsed = engine.parse(broken);
            assertNull(parsed.document(), broken);
            assertEquals(1, parsed.diagnostics().size());
            Diagnostic d = parsed.diagnostics().get(0);
            assertEquals("PARSE_ERROR", d.code());
            assertEquals(Severity.ERROR, d.severity());
            assertTrue(d.message().matches("line \\d+: .*"), d.message());
        }
        // "   d" is indented deeper than its sibling "  c", and the error is reported on that
        // fourth line.
        assertTrue(engine.parse("a: 1\nb:\n  c: 2\n   d: 3\n").diagnostics().get(0).message().startsWith("line 4:"));
    }

    @Test
    void validatesRulesWithTheirPaths() throws Exception {
        assertTrue(engine.validate(YAML).valid());
        assertEquals(List.of(), engine.validate(YAML).diagnostics());

        // Each entry breaks one rule: version 2.0.0, no info.version, a second source without url
        // and with a repeated name, a goto to an unknown step, a repeated stepId, a step with both
        // operationId and workflowId, a workflowId that matches no workflow, a repeated workflowId
        // and a workflow without steps.
        String broken = """
                arazzo: 2.0.0
                info: {title: x}
                sourceDescriptions: [{name: a, url: a.yaml}, {name: a}]
                workflows:
                  - workflowId: w
                    steps:
                      - stepId: s
                        operationId: op
                        onFailure: [{name: back, type: goto, stepId: nowhere}]
                      - stepId: s
                        operationId: op
                        workflowId: other
                  - workflowId: w
                    steps: []
                """;
        ValidationResult result = engine.validate(broken);
        assertFalse(result.valid());
        // Diagnostics come in document order, each with a JSON-pointer path to the offending
        // field.
        assertEquals(List.of(
                "UNSUPPORTED_VERSION /arazzo",
                "MISSING_FIELD /info/version",
                "MISSING_FIELD /sourceDescriptions/1/url",
                "DUPLICATE_NAME /sourceDescriptions/1/name",
                "UNKNOWN_STEP /workflows/0/steps/0/onFailure/0/stepId",
                "DUPLICATE_ID /workflows/0/steps/1/stepId",
                "STEP_TARGET /workflows/0/steps/1",
                "UNKNOWN_WORKFLOW /workflows/0/steps/1/workflowId",
                "DUPLICATE_ID /workflows/1/workflowId",
                "MISSING_FIELD /workflows/1/steps"), codesAndPaths(result.diagnostics()));
        // Only the version diagnostic is a warning; valid is false because of the others.
        assertEquals(Severity.WARNING, result.diagnostics().get(0).severity());

        ValidationResult unparseable = engine.validate("info: [\n");
        assertFalse(unparseable.valid());
        // Unparseable text gives a single PARSE_ERROR with an empty path.
        assertEquals(List.of("PARSE_ERROR "), codesAndPaths(unparseable.diagnostics()));
    }

    @Test
    void bundlesGivenSourcesAndLoadBundledReportsTheMissingOne() throws Exception {
        JsonNode doc = MAPPER.readTree("""
                {"arazzo": "1.0.1", "info": {"title": "t", "version": "1"},
                 "sourceDescriptions": [{"name": "petstore", "url": "pets.yaml", "type": "openapi"},
                                        {"name": "billing", "url": "billing.yaml", "type": "openapi"}],
                 "workflows": []}""");
        // A source is matched here by its url "pets.yaml" and at the bundle below by its name
        // "petstore"; either way it is stored under the name in /x-bundled-sources.
        BundleResult bundled = engine.bundle(BundleInput.builder().document(doc)
                .source("pets.yaml", "openapi: 3.0.0\npaths: {}\n").build());
        // Bundling with the billing text absent is a warning only.
        assertEquals(List.of("SOURCE_NOT_BUNDLED /sourceDescriptions/1"), codesAndPaths(bundled.diagnostics()));
        assertEquals(Severity.WARNING, bundled.diagnostics().get(0).severity());
        assertEquals("3.0.0", bundled.bundledDocument().at("/x-bundled-sources/petstore/openapi").asText());

        // Loading the bundled output gives back the same tree, but the still-missing billing
        // source is now an ERROR and names its source.
        BundleResult loaded = engine.loadBundled(bundled.bundledDocument().toString());
        assertEquals(bundled.bundledDocument(), loaded.bundledDocument());
        assertEquals(List.of("SOURCE_NOT_BUNDLED /sourceDescriptions/1"), codesAndPaths(loaded.diagnostics()));
        assertEquals(Severity.ERROR, loaded.diagnostics().get(0).severity());
        assertEquals("billing", loaded.diagnostics().get(0).source());

        // Only petstore's text fails to parse; billing's "{}" parses, so just index 0 is reported.
        BundleResult broken = engine.bundle(BundleInput.builder().document(doc)
                .source("petstore", "openapi: [\n").source("billing", "{}").build());
        assertEquals(List.of("SOURCE_PARSE_ERROR /sourceDescriptions/0"), codesAndPaths(broken.diagnostics()));
    }

    @Test
    void generatesOneWorkflowPerSkillFromACard() throws Exception {
        String card = """
                {"name": "Travel agent", "description": "Books trips",
                 "skills": [{"id": "book-flight", "name": "Book a flight"}, {"id": "book-hotel", "name": "Book a hotel"}]}""";
        // The card has no version, so the generated document gets "1.0.0", and each skill becomes
        // one workflow in card order.
        GenerateResult generated = engine.generateFromCard(card, "https://agent.test/.well-known/agent.json", null);
        assertEquals(List.of(), generated.diagnostics());
        JsonNode doc = MAPPER.readTree(generated.arazzoJson());
        assertEquals("Travel agent", doc.at("/info/title").asText());
        assertEquals("1.0.0", doc.at("/info/version").asText());
        assertEquals("https://agent.test/.well-known/agent.json", doc.at("/sourceDescriptions/0/url").asText());
        assertEquals(2, doc.path("workflows").size());
        assertEquals("book-hotel", doc.at("/workflows/1/workflowId").asText());
        // Each workflow's first step sends the $inputs.text expression as the first message part.
        assertEquals("$inputs.text", doc.at("/workflows/0/steps/0/requestBody/payload/params/message/parts/0/text").asText());
        assertTrue(engine.validate(generated.arazzoJson()).valid());

        // A card with no name and an empty skills list still returns a result, with two
        // diagnostics rather than an exception.
        GenerateResult nameless = engine.generateFromCard("{\"skills\": []}", "https://agent.test/card", null);
        assertEquals(List.of("MISSING_FIELD /name", "NO_SKILLS /skills"), codesAndPaths(nameless.diagnostics()));
    }

    @Test
    void preShakeListsTheOperationsOfEachSource() throws Exception {
        // The path-level "parameters" key beside "get" is not listed as an operation; only getPet
        // appears.
        String openapi = "openapi: 3.0.0\npaths:\n  /pets/{id}:\n    get:\n      operationId: getPet\n    parameters: []\n";
        // The operation's channel $ref resolves to the channel's address, "shop.orders".
        String asyncapi = """
                asyncapi: 3.0.0
                channels:
                  orders: {address: shop.orders}
                operations:
                  placeOrder:
                    action: send
                    channel: {$ref: '#/channels/orders'}
                """;
        // The input is a JSON object mapping each source name to its text; the listing comes back
        // under "result".
        JsonNode payload = engine.preShake(MAPPER.writeValueAsString(java.util.Map.of("pets", openapi, "shop", asyncapi)));
        assertEquals(MAPPER.readTree("""
                {"pets": {"type": "openapi", "operations": [{"operationId": "getPet", "method": "get", "path": "/pets/{id}"}]},
                 "shop": {"type": "asyncapi", "operations": [{"operationId": "placeOrder", "action": "send", "channel": "shop.orders"}]}}"""),
                payload.path("result"));
    }

    @Test
    void driverErrorsReachTheCallerWithTheirCode() {
        // Malformed JSON for a card and a JSON array for preShake both raise INVALID_INPUT, marked
        // not retryable.
        ArazzoException e = assertThrows(ArazzoException.class,
                () -> engine.generateFromCard("{not json", "https://agent.test/card", null));
        assertEquals("INVALID_INPUT", e.getCode());
        assertFalse(e.isRetryable());
        assertEquals("INVALID_INPUT", assertThrows(ArazzoException.class, () -> engine.preShake("[1]")).getCode());
    }
}
