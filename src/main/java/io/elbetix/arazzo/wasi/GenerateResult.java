package io.elbetix.arazzo.wasi;

import java.util.List;

/**
 * The result of {@code generate}: the generated Arazzo document, the raw
 * envelope it came from, and the generator diagnostics.
 *
 * @param arazzoJson  the generated Arazzo document as a JSON string
 * @param rawJson     the full generate envelope as the JSON string it arrived as
 * @param diagnostics generator diagnostics
 */
public record GenerateResult(String arazzoJson, String rawJson, List<Diagnostic> diagnostics) {}
