package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;

import io.elbetix.arazzo.wasi.telemetry.SpanKind;
import io.elbetix.arazzo.wasi.telemetry.SpanOutcome;
import io.elbetix.arazzo.wasi.telemetry.SpanScope;
import io.elbetix.arazzo.wasi.telemetry.SpanSpec;
import io.elbetix.arazzo.wasi.telemetry.TelemetryLevel;
import io.elbetix.arazzo.wasi.telemetry.Tracer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Post-hoc re-parenting of step spans.
 *
 * <p>The engine produces a flat stream of drain records. This helper groups them per
 * step execution, zips the {@code yield} records with the host-call I/O timings captured
 * on the Java side, and rebuilds the parent-child span tree:
 * <ul>
 *   <li>Execution with a time-window (own bound yields or a child span) →
 *       {@code arazzo.step.execute} span nested under its parent's span.</li>
 *   <li>Execution without a window → flat {@code arazzo.step} event on the workflow span
 *       (when its lifecycle is known).</li>
 *   <li>{@code basic} telemetry → always flat events, regardless of nesting (no spans).</li>
 * </ul>
 *
 * <p>If the drain's {@code yield} records cannot be zipped 1-for-1 with the
 * host-call I/O pairs, timing is dropped and flat step events are emitted instead.
 *
 * <p>Scoped to <em>this</em> package — not part of the public API.
 */
final class TelemetryReparenter {

    /**
     * Static helper only, with no instances.
     */
    private TelemetryReparenter() {}

    /**
     * Input/output timing for one host-call context, used to zip against corresponding
     * {@code yield} records in drain order.
     */
    record IoYield(String kind, Instant start, Instant end) { }

    /** Composite key identifying a single step execution. */
    private record ExecKey(String qualifiedWorkflowId, String stepId, long executionIndex) { }

    /**
     * A {@code yield} record zipped to its yielding step execution + host-call I/O timing.
     */
    private record BoundYield(long seq, Instant start, Instant end) { }

    /** A {@code criteria.evaluate} / {@code expression.evaluate} record (Verbose). */
    private record VerboseRecord(long seq, String spanName, ExecKey key) { }

    /** Raw yield records in drain order — zipped to ioYields. */
    private record RawYield(long seq, ExecKey key, String ioKind, String workflowId, ExecKey parentKey) { }

    /** Per-step aggregate built from the flat drain stream. */
    private static final class Execution {
        String stepType = "";
        String workflowId = "";
        boolean success;
        boolean hasLifecycle;
        ExecKey parentKey;
        final List<BoundYield> yields = new ArrayList<>();      // bound host-call I/O timing
        final List<VerboseRecord> verbose = new ArrayList<>();  // criteria/expression records
        /**
         * Memo flag so computeWindow handles each execution once across all roots.
         */
        boolean windowComputed;
        /**
         * Set only when a window was found, and decides between a span and a flat event.
         */
        boolean isSpan;
        Instant winStart;
        Instant winEnd;
        long minYieldSeq = Long.MIN_VALUE;  // verbose records before this seq sit at winStart, after at winEnd
        /**
         * Set once the span is opened, which makes materialize idempotent.
         */
        SpanScope span;
    }

    /**
     * Drains the envelope, zips {@code yield} records to {@code ioYields}, and emits
     * the re-parented telemetry.
     *
     * @param tracer           OTel tracer
     * @param workflow         open workflow span (parent for flat events and top-level spans)
     * @param level            configured {@link TelemetryLevel}
     * @param drain            parsed {@code __telemetry} JSON drain, or null if unavailable
     * @param ioYields         per-host-call input/output timestamps, in drain order; must
     *                         align 1:1 with {@code yield} records for reparenting
     */
    static void reparent(Tracer tracer, SpanScope workflow, TelemetryLevel level,
                         JsonNode drain, List<IoYield> ioYields) {
        // Telemetry that is off, a null level or a missing drain emits nothing at all.
        if (level == null || level == TelemetryLevel.OFF || drain == null) return;
        JsonNode records = drain.path("records");
        // An empty or non-array records node emits nothing, not even flat step events.
        if (!records.isArray() || records.isEmpty()) return;

        // 1. Group drain records.
        List<RawYield> yields = new ArrayList<>();
        Map<ExecKey, Execution> executions = new LinkedHashMap<>();
        List<VerboseRecord> verbose = new ArrayList<>();

        for (JsonNode rec : records) {
            String kind = rec.path("kind").asText("");
            // Null for any record whose scope does not start with "step/".
            ExecKey key = keyOf(rec);

            switch (kind) {
                case "step.start" -> {
                    // break leaves the switch, so a step record without a step scope is dropped.
                    if (key == null) break;
                    // step.start and step.end may arrive in either order, because the first one
                    // seen creates the Execution.
                    Execution e = exec(executions, key);
                    e.stepType = rec.path("attributes").path("step_type").asText("");
                    bindIdentity(e, rec);
                }
                case "step.end" -> {
                    if (key == null) break;
                    Execution e = exec(executions, key);
                    // A missing success attribute counts as failure.
                    e.success = rec.path("attributes").path("success").asBoolean(false);
                    e.hasLifecycle = true;
                    bindIdentity(e, rec);
                }
                // Yields are kept even with a null key, so zip index i still lines up with
                // ioYields.get(i).
                case "yield" ->
                    yields.add(new RawYield(rec.path("seq").asLong(),
                            key,
                            ioKindOf(rec),
                            wfIdOf(rec),
                            parentKeyOf(rec)));
                // Verbose records are attached only after a successful zip, so BASIC and the
                // fallback path discard them.
                case "criteria.evaluate" -> verbose.add(new VerboseRecord(rec.path("seq").asLong(),
                        "arazzo.criteria.evaluate", key));
                case "expression.evaluate" -> verbose.add(new VerboseRecord(rec.path("seq").asLong(),
                        "arazzo.expression.evaluate", key));
                default -> { /* other record kinds are ignored */ }
            }
        }

        // Basic never opens per-step spans → no timing zip required.
        if (level == TelemetryLevel.BASIC) {
            // BASIC ignores yields and ioYields entirely.
            emitStepEvents(tracer, workflow, executions);
            return;
        }

        // 2. Zip drain yields with host-call I/O timings. Both are in drain order — guarded
        //    by a count + per-op-kind sanity check. If the invariant breaks, drop timing
        //    and fall back to flat step events.
        yields.sort((a, b) -> Long.compare(a.seq, b.seq));
        // After the seq sort, the i-th yield pairs with the i-th IoYield. Any mismatch in count or
        // kind drops all timing.
        if (!zipMatches(yields, ioYields)) {
            emitStepEvents(tracer, workflow, executions);
            return;
        }
        for (int i = 0; i < yields.size(); i++) {
            RawYield y = yields.get(i);
            IoYield io = ioYields.get(i);
            // A yield without a step scope uses up its I/O slot but binds to no execution.
            if (y.key == null) continue;
            Execution e = exec(executions, y.key);
            e.yields.add(new BoundYield(y.seq, io.start(), io.end()));
            // Values from yields overwrite those from step records, and the last non-empty value
            // wins.
            if (!y.workflowId.isEmpty()) e.workflowId = y.workflowId;
            if (y.parentKey != null) e.parentKey = y.parentKey;
        }
        for (VerboseRecord v : verbose) {
            if (v.key == null) continue;
            exec(executions, v.key).verbose.add(v);
        }

        // 3. Index children by parent.
        Map<ExecKey, List<ExecKey>> childrenOf = new LinkedHashMap<>();
        for (Map.Entry<ExecKey, Execution> entry : executions.entrySet()) {
            ExecKey pk = entry.getValue().parentKey;
            // A parent key that names no known execution is ignored, so that execution nests under
            // the workflow span.
            if (pk != null && executions.containsKey(pk)) {
                childrenOf.computeIfAbsent(pk, k -> new ArrayList<>()).add(entry.getKey());
            }
        }

        // 4. Compute each execution's time-window: own yield
        //    [min(start), max(end)] extended by any descendants' emitted-span windows.
        for (ExecKey key : executions.keySet()) {
            // The visiting set is fresh per root, and windowComputed stops repeated work.
            computeWindow(key, executions, childrenOf, new HashSet<>());
        }

        // 5. Emit spans (nested under their parents) or flat events.
        for (ExecKey key : executions.keySet()) {
            // Iteration follows first-seen order, and materialize opens parents on demand, so
            // order does not affect nesting.
            materialize(tracer, workflow, key, executions, new HashSet<>());
        }
    }

    /**
     * An empty workflow id or an absent parent leaves the earlier values in place.
     */
    private static void bindIdentity(Execution e, JsonNode rec) {
        String wf = wfIdOf(rec);
        if (!wf.isEmpty()) e.workflowId = wf;
        ExecKey pk = parentKeyOf(rec);
        if (pk != null) e.parentKey = pk;
    }

    /**
     * Resolves each execution's emitted-span time-window in post-order.
     *
     * <p>An execution's window starts from its own {@link BoundYield}s and is extended by
     * the windows of child executions that open spans, so a pure parent (all yields on
     * descendants) still gets a window. {@code minYieldSeq} is kept as the min of the
     * <em>own</em> bound yields' seqs.
     */
    private static void computeWindow(ExecKey key, Map<ExecKey, Execution> executions,
                                      Map<ExecKey, List<ExecKey>> childrenOf,
                                      Set<ExecKey> visiting) {
        Execution e = executions.get(key);
        if (e.windowComputed) return;
        // When a cycle re-enters here, the member returns without a window and adds nothing to its
        // caller.
        if (!visiting.add(key)) return;  // cycle guard

        Instant start = null;
        Instant end = null;
        long minSeq = Long.MIN_VALUE;
        if (!e.yields.isEmpty()) {
            start = e.yields.get(0).start();
            end = e.yields.get(0).end();
            // With no own yields minSeq stays Long.MIN_VALUE, so every verbose record is placed at
            // winEnd.
            minSeq = e.yields.get(0).seq();
            for (BoundYield y : e.yields) {
                if (y.start().isBefore(start)) start = y.start();
                if (y.end().isAfter(end)) end = y.end();
                if (y.seq() < minSeq) minSeq = y.seq();
            }
        }
        for (ExecKey ck : childrenOf.getOrDefault(key, List.of())) {
            computeWindow(ck, executions, childrenOf, visiting);
            Execution c = executions.get(ck);
            // Only children that open spans extend the window, and their winEnd is set whenever
            // winStart is.
            if (c.isSpan && c.winStart != null) {
                if (start == null || c.winStart.isBefore(start)) start = c.winStart;
                if (end == null || c.winEnd.isAfter(end)) end = c.winEnd;
            }
        }
        // A window exists when the execution has its own yields or at least one child span.
        if (start != null) {
            e.winStart = start;
            e.winEnd = end;
            e.minYieldSeq = minSeq;
            e.isSpan = true;
        }
        visiting.remove(key);
        e.windowComputed = true;
    }

    /**
     * Emits the span for {@code key}, materializing its parent's span first so it nests.
     * Parent span is the workflow span for top-level steps or the already-materialized
     * parent span for nested steps. Verbose records become child spans of the step span.
     * Executions without a window degrade to flat {@code arazzo.step} events.
     */
    private static SpanScope materialize(Tracer tracer, SpanScope workflow, ExecKey key,
                                         Map<ExecKey, Execution> executions,
                                         Set<ExecKey> visiting) {
        Execution e = executions.get(key);
        if (e.span != null) return e.span;  // idempotent

        if (!e.isSpan) {
            // No windowed I/O → flat event (when lifecycle known). No span.
            if (e.hasLifecycle) {
                emitStepEvent(tracer, workflow, key, e);
            }
            // A null return makes callers fall back to the workflow span.
            return null;
        }

        // Determine parent span (workflow for top-level; materialized parent for nested).
        // Cycle guard: if the parent-walk leads back to this execution, fall back to
        // top-level rather than recurse.
        SpanScope parentScope = workflow;
        // If visiting.add fails because this key is already on the stack, the span attaches to the
        // workflow.
        if (e.parentKey != null && !cyclesBackTo(key, executions) && visiting.add(key)) {
            Execution p = executions.get(e.parentKey);
            // A parent without a window cannot host a span, so the child becomes top-level.
            if (p != null && p.isSpan) {
                SpanScope ps = materialize(tracer, workflow, e.parentKey, executions, visiting);
                if (ps != null) parentScope = ps;
            }
            visiting.remove(key);
        }
        // Recursing up the parent chain may already have opened this span, so it is reused rather
        // than opened twice.
        if (e.span != null) return e.span;  // idempotent after parent resolution

        // Open the step-execute span under parentScope.
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("arazzo.step.id", key.stepId());
        attrs.put("arazzo.step.type", e.stepType);
        // The attempt number is execution_index, which is 0 when absent.
        attrs.put("arazzo.step.attempt", key.executionIndex());
        if (!e.workflowId.isEmpty()) attrs.put("arazzo.workflow_id", e.workflowId);
        if (!key.qualifiedWorkflowId().isEmpty())
            attrs.put("arazzo.qualified_workflow_id", key.qualifiedWorkflowId());

        // The span is backdated to the window start rather than the current time.
        SpanScope stepSpan = tracer.startSpan(
                SpanSpec.at("arazzo.step.execute", SpanKind.INTERNAL, attrs, e.winStart),
                parentScope.context());

        // Expression child spans (Verbose): positioned by yield-seq split — evaluations that
        // happened before the step's first host-call land at winStart, after at winEnd.
        List<VerboseRecord> ordered = new ArrayList<>(e.verbose);
        ordered.sort((a, b) -> Long.compare(a.seq(), b.seq()));
        for (VerboseRecord v : ordered) {
            // With minYieldSeq 10, a record with seq 7 lands at winStart and one with seq 12 lands
            // at winEnd.
            Instant at = (v.seq() < e.minYieldSeq) ? e.winStart : e.winEnd;
            Map<String, Object> childAttrs = new LinkedHashMap<>();
            childAttrs.put("arazzo.step.id", key.stepId());
            childAttrs.put("arazzo.step.attempt", key.executionIndex());
            SpanScope child = tracer.startSpan(
                    SpanSpec.at(v.spanName(), SpanKind.INTERNAL, childAttrs, at),
                    stepSpan.context());
            // Start and end share the same instant, so child spans have zero duration.
            tracer.endSpan(child.span(), SpanOutcome.ok().endingAt(at));
        }

        Map<String, Object> endAttrs = new LinkedHashMap<>();
        // Without step.end, success is false and the span ends as the error "arazzo.error".
        endAttrs.put("arazzo.success", e.hasLifecycle && e.success);
        SpanOutcome outcome = e.hasLifecycle
                ? SpanOutcome.of(e.success, endAttrs).endingAt(e.winEnd)
                : SpanOutcome.error("arazzo.error", endAttrs).endingAt(e.winEnd);
        tracer.endSpan(stepSpan.span(), outcome);

        e.span = stepSpan;
        return stepSpan;
    }

    /**
     * Walks {@code key}'s parent chain and reports whether it returns to {@code key}.
     * Without this guard a self-referential parent chain would make {@code materialize}
     * recurse forever.
     *
     * <p>Tracks seen keys so a cycle that does not pass through {@code key} ends the walk
     * rather than spinning.
     */
    private static boolean cyclesBackTo(ExecKey key, Map<ExecKey, Execution> executions) {
        Set<ExecKey> seen = new HashSet<>();
        // key must be present in executions, and callers only pass keys from the map.
        ExecKey cur = executions.get(key).parentKey;
        while (cur != null) {
            if (cur.equals(key)) return true;
            if (!seen.add(cur)) return false;  // mid-chain cycle not returning to key — ignore
            Execution p = executions.get(cur);
            if (p == null) return false;
            cur = p.parentKey;
        }
        return false;
    }

    /** Emit flat {@code arazzo.step} events (Basic, or when timing cannot be zipped). */
    private static void emitStepEvents(Tracer tracer, SpanScope workflow, Map<ExecKey, Execution> executions) {
        for (Map.Entry<ExecKey, Execution> entry : executions.entrySet()) {
            Execution e = entry.getValue();
            // Executions known only from yields or verbose records emit no event.
            if (!e.hasLifecycle) continue;
            emitStepEvent(tracer, workflow, entry.getKey(), e);
        }
    }

    private static void emitStepEvent(Tracer tracer, SpanScope workflow, ExecKey key, Execution e) {
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("arazzo.step.id", key.stepId());
        attrs.put("arazzo.step.type", e.stepType);
        attrs.put("arazzo.step.attempt", key.executionIndex());
        attrs.put("arazzo.success", e.success);
        if (!e.workflowId.isEmpty()) attrs.put("arazzo.workflow_id", e.workflowId);
        if (!key.qualifiedWorkflowId().isEmpty())
            attrs.put("arazzo.qualified_workflow_id", key.qualifiedWorkflowId());
        // Events always go on the workflow span, whatever the nesting.
        tracer.addEvent(workflow.span(), "arazzo.step", attrs);
    }

    /**
     * Returns true iff {@code yields.size() == ioYields.size()} and each pair agrees on
     * operation kind. Guards the invariant that drain-ordered {@code yield} records align
     * 1:1 with drain-ordered host-call {@code IoYield} pairs.
     */
    private static boolean zipMatches(List<RawYield> yields, List<IoYield> ioYields) {
        if (yields.size() != ioYields.size()) return false;
        for (int i = 0; i < yields.size(); i++) {
            // The comparison is exact and case-sensitive, and an empty ioKind never matches a
            // non-empty kind.
            if (!yields.get(i).ioKind.equals(ioYields.get(i).kind())) return false;
        }
        return true;
    }

    private static Execution exec(Map<ExecKey, Execution> executions, ExecKey key) {
        return executions.computeIfAbsent(key, k -> new Execution());
    }

    private static ExecKey keyOf(JsonNode rec) {
        String scope = rec.path("scope").asText("");
        if (!scope.startsWith("step/")) return null;
        // For example, "step/fetch" gives the stepId "fetch".
        String stepId = scope.substring("step/".length());
        JsonNode attrs = rec.path("attributes");
        // A missing execution_index becomes 0, so attempts without it share one key.
        long exec = attrs.path("execution_index").asLong(0);
        String qualifiedWf = attrs.path("qualified_workflow_id").asText("");
        return new ExecKey(qualifiedWf, stepId, exec);
    }

    private static ExecKey parentKeyOf(JsonNode rec) {
        JsonNode pe = rec.path("attributes").path("parent_execution");
        if (!pe.isObject()) return null;
        String qwf = pe.path("qualified_workflow_id").asText("");
        String stepId = pe.path("step_id").asText("");
        // Both ids are required, and a missing parent execution_index becomes 0.
        if (qwf.isEmpty() || stepId.isEmpty()) return null;
        return new ExecKey(qwf, stepId, pe.path("execution_index").asLong(0));
    }

    private static String wfIdOf(JsonNode rec) {
        return rec.path("attributes").path("workflow_id").asText("");
    }

    private static String ioKindOf(JsonNode rec) {
        // Prefer the record's "name"; fall back to the "kind" attribute.
        String name = rec.path("name").asText("");
        return name.isEmpty() ? rec.path("attributes").path("kind").asText("") : name;
    }
}
