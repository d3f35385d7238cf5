package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of workflow execution via the WASM engine.
 *
 * @param workflowId   the workflow that was executed
 * @param success      true if the workflow completed successfully
 * @param outputs      workflow output values (null if absent)
 * @param stepResults  per-step execution results
 * @param diagnostics  diagnostics produced during execution
 * @param errorMessage human-readable error (null if absent)
 * @param durationMs   execution time in milliseconds
 * @param rawJson      the raw JSON the result was parsed from
 */
public record WorkflowResult(
        String workflowId,
        boolean success,
        JsonNode outputs,
        List<StepResult> stepResults,
        List<Diagnostic> diagnostics,
        String errorMessage,
        long durationMs,
        String rawJson
) {

    static WorkflowResult fromJson(JsonNode node, String rawJson) {
        // Anything other than a JSON object throws instead of yielding a default result.
        if (node == null || !node.isObject()) {
            throw new IllegalArgumentException("WorkflowResult node must be a non-null JSON object");
        }

        List<StepResult> steps = new ArrayList<>();
        // An absent or non-array stepResults gives an empty list, and the same holds for
        // diagnostics.
        JsonNode stepResultsNode = node.path("stepResults");
        if (stepResultsNode.isArray()) {
            for (JsonNode item : stepResultsNode) {
                steps.add(StepResult.fromJson(item));
            }
        }

        List<Diagnostic> diags = new ArrayList<>();
        JsonNode diagsNode = node.path("diagnostics");
        if (diagsNode.isArray()) {
            for (JsonNode item : diagsNode) {
                diags.add(Diagnostic.fromJson(item));
            }
        }

        // Missing fields default to workflowId "" and success false. A duration_ms that is present
        // but null gives 0, and duration is then not consulted.
        return new WorkflowResult(
                node.path("workflowId").asText(""),
                node.path("success").asBoolean(false),
                node.has("outputs") && !node.get("outputs").isNull() ? node.get("outputs") : null,
                Collections.unmodifiableList(steps),
                Collections.unmodifiableList(diags),
                node.has("errorMessage") && !node.get("errorMessage").isNull() ? node.get("errorMessage").asText() : null,
                // Prefer "duration_ms"; fall back to "duration".
                node.has("duration_ms") ? node.path("duration_ms").asLong(0) : node.path("duration").asLong(0),
                rawJson
        );
    }
}
