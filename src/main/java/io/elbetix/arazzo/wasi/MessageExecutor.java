package io.elbetix.arazzo.wasi;

import java.io.IOException;

/**
 * Host-owned seam for async-messaging {@code $sourceDescription} steps.
 */
public interface MessageExecutor {

    /**
     * Publish a message on behalf of a step.
     *
     * @param request the send request (channel, correlation id, payload, headers, timeout)
     * @return the send acceptance
     * @throws IOException on send failure
     */
    MessageResponse send(MessageRequest request) throws IOException;

    /**
     * Receive the message correlated with {@code request}.
     *
     * @return the received message
     * @throws IOException on receive failure
     */
    MessageResponse receive(MessageRequest request) throws IOException;
}
