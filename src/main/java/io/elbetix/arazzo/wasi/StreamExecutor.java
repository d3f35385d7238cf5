package io.elbetix.arazzo.wasi;

import java.io.IOException;

/**
 * Host-supplied streaming executor for workflow steps that consume
 * Server-Sent Events. Distinct from {@link HttpExecutor}.
 *
 * <p>Synchronous shape matching {@link HttpExecutor#execute(HttpRequest)}.
 * The executor opens the connection, reads events into memory until the
 * stream terminates (clean close, timeout, or cancellation), and returns
 * the assembled {@link StreamResponse}.
 *
 * <p>Like {@link HttpExecutor} this returns the assembled result regardless
 * of HTTP status. The executor applies reconnects per the request's
 * {@code maxReconnects} field before returning.
 */
@FunctionalInterface
public interface StreamExecutor {

    /**
     * Open a streaming connection and accumulate SSE events into memory.
     *
     * @param request a stream request, not nullable
     * @return assembled stream response with all events read before termination
     * @throws IOException on transport-layer failure or host cancellation
     */
    StreamResponse execute(StreamRequest request) throws IOException;
}
