package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Streaming transport response for HTTP/SSE.
 *
 * <p>Represents the outcome of an HTTP stream request: status code, response headers,
 * a collection of parsed SSE events, optional {@code termination_error} if the
 * stream ended abnormally, and reconnection metadata.
 *
 * @param statusCode       HTTP status code of the initial response
 * @param headers          response headers (key -> list of values)
 * @param events           parsed SSE events collected during the stream
 * @param terminationError symbolic error code, or null on normal termination
 * @param lastEventId      last received SSE event ID, or {@code null} if none.
 *                         Emitted in the JSON output when non-null.
 * @param retryMs          SSE retry reconnection interval hint in milliseconds,
 *                         or {@code null} if the server did not provide one.
 *                         Absent from the JSON output when null.
 */
public record StreamResponse(
        int statusCode,
        Map<String, List<String>> headers,
        List<SseEvent> events,
        String terminationError,
        String lastEventId,
        Long retryMs
) {

    /**
     * One mapper is shared by every toJson call and is never reconfigured after construction.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Compat constructor — defaults {@code lastEventId} and {@code retryMs}
     * to {@code null}.
     */
    public StreamResponse(int statusCode, Map<String, List<String>> headers,
                          List<SseEvent> events, String terminationError) {
        // Both newer fields are null, so last_event_id and retry_ms are left out of the JSON.
        this(statusCode, headers, events, terminationError, null, null);
    }

    /**
     * Serialises this Java record to the wire-format JSON of the
     * {@code stream_response} host call.
     *
     * <p>Fields when null:
     * <ul>
     *   <li>{@code termination_error} — written as JSON null</li>
     *   <li>{@code last_event_id}     — omitted</li>
     *   <li>{@code retry_ms}          — omitted</li>
     * </ul>
     * {@code retry_ms} is always serialised as a JSON number (never a string).
     */
    public String toJson() {
        // Insertion order fixes the output key order: status_code, headers, events and
        // termination_error, then the optional fields.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("status_code", statusCode);
        // Null headers are written as an empty object rather than JSON null.
        map.put("headers", headers != null ? headers : Map.of());

        List<Map<String, Object>> eventList = new ArrayList<>();
        if (events != null) {
            for (SseEvent e : events) {
                Map<String, Object> ev = new LinkedHashMap<>();
                // data is always written, as JSON null if absent, while event and id are left out
                // when null.
                ev.put("data", e.data());
                if (e.event() != null) ev.put("event", e.event());
                if (e.id()    != null) ev.put("id", e.id());
                eventList.add(ev);
            }
        }
        map.put("events", eventList);
        // Always present, so a normal end is an explicit null rather than a missing key.
        map.put("termination_error", terminationError);

        if (lastEventId != null) {
            map.put("last_event_id", lastEventId);
        }
        if (retryMs != null) {
            // Preserve full uint64 range in the JSON number.
            Object retryVal = retryMs >= 0 ? retryMs : new BigInteger(Long.toUnsignedString(retryMs));
            // A negative long is read as an unsigned 64-bit value, so -1 is written as
            // 18446744073709551615.
            map.put("retry_ms", retryVal);
        }

        try {
            return MAPPER.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            // Wrapped as unchecked so toJson needs no throws clause.
            throw new RuntimeException("Failed to serialize StreamResponse", e);
        }
    }

    /**
     * A single parsed SSE event.
     *
     * @param data  the event's data field
     * @param event the event type ({@code event:} field), or null if not present
     * @param id    the event id ({@code id:} field), or null if not present
     */
    public record SseEvent(String data, String event, String id) {}
}
