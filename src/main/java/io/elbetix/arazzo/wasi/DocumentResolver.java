package io.elbetix.arazzo.wasi;

import java.util.Map;

/**
 * Resolves a cross-document {@code sourceDescription.url} supplied by the host.
 */
@FunctionalInterface
public interface DocumentResolver {

    /**
     * Resolve a {@code sourceDescription.url}.
     *
     * @param url the URL to resolve
     * @return the fetched document as a string
     * @throws Exception on any error
     */
    String resolve(String url) throws Exception;

    /**
     * Trace-aware resolution. Default delegates to {@link #resolve(String)},
     * ignoring the trace headers. Override this overload to forward the
     * correlation headers on host-resolved reads.
     */
    default String resolve(String url, Map<String, String> traceHeaders) throws Exception {
        // Implementations that override only resolve(url) therefore never forward trace headers.
        return resolve(url);
    }
}
