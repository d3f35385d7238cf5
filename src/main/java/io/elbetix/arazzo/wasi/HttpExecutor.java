package io.elbetix.arazzo.wasi;

import java.io.IOException;

/**
 * Host-supplied HTTP executor used to perform step requests. Host concerns
 * such as auth, retries, TLS and base URLs live in the implementation.
 */
@FunctionalInterface
public interface HttpExecutor {

    /**
     * Execute a single HTTP request.
     *
     * @param request the request to execute
     * @return response, possibly with non-2xx status codes
     * @throws IOException on transport failure
     */
    HttpResponse execute(HttpRequest request) throws IOException;
}
