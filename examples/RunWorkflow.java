/*
 * Reads an Arazzo file, parses it with the engine, prints every parse diagnostic to stderr, and
 * runs one workflow with the inputs given as name=value arguments. One JDK HttpClient backs two
 * callbacks passed to execute: an HttpExecutor that converts each engine request into a JDK
 * request and its response back, and a DocumentResolver that fetches http(s) URLs or reads other
 * URLs as files beside the Arazzo file. The result JSON goes to stdout, and the exit status
 * follows the result's success flag.
 */
import io.elbetix.arazzo.wasi.ArazzoEngine;
import io.elbetix.arazzo.wasi.DocumentResolver;
import io.elbetix.arazzo.wasi.HttpExecutor;
import io.elbetix.arazzo.wasi.HttpResponse;
import io.elbetix.arazzo.wasi.ParseResult;
import io.elbetix.arazzo.wasi.RunInput;
import io.elbetix.arazzo.wasi.WorkflowResult;

import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs one workflow of an Arazzo file, as a caller of the library would:
 * {@code java -cp <classes and dependencies> examples/RunWorkflow.java <arazzo file> <workflowId> [name=value ...]}.
 *
 * <p>Source descriptions with a relative url are read as files beside the Arazzo file, http(s)
 * ones are fetched. Prints the workflow result as JSON; exits 0 on success, 1 on failure.
 */
public class RunWorkflow {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: RunWorkflow <arazzo file> <workflowId> [name=value ...]");
            System.exit(2);
        }
        // Made absolute so that resolveSibling in the resolver below always has a parent directory
        // to resolve against.
        Path arazzoFile = Path.of(args[0]).toAbsolutePath();
        HttpClient client = HttpClient.newHttpClient();
        try (ArazzoEngine engine = ArazzoEngine.create()) {
            ParseResult parsed = engine.parse(Files.readString(arazzoFile));
            // Diagnostics are printed before the null check, so a parse that yields no document
            // still shows why.
            parsed.diagnostics().forEach(d ->
                    System.err.println(d.severity() + " " + d.code() + " " + d.path() + ": " + d.message()));
            // Only a missing document stops the run here; diagnostics that come with a document
            // are printed and the run goes on.
            if (parsed.document() == null) {
                System.exit(1);
            }

            RunInput.Builder input = RunInput.builder().document(parsed.document()).workflowId(args[1]);
            // Arguments after the workflow id are inputs, split at the first '=', so "note=a=b"
            // gives the name "note" and the value "a=b".
            for (int i = 2; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                // indexOf returns -1 when there is no '=' and 0 for an empty name such as "=x", so
                // both are rejected.
                if (eq < 1) {
                    System.err.println("inputs are name=value, not " + args[i]);
                    System.exit(2);
                }
                input.input(args[i].substring(0, eq), args[i].substring(eq + 1));
            }

            // A null body becomes noBody, each header is copied, and a timeout is set only when
            // the engine gave one; response headers with several values are joined with ", "
            // because the engine's response holds one string per name.
            HttpExecutor http = request -> {
                java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(URI.create(request.url()))
                        .method(request.method(), request.body() == null
                                ? java.net.http.HttpRequest.BodyPublishers.noBody()
                                : java.net.http.HttpRequest.BodyPublishers.ofString(request.body()));
                request.headers().forEach(builder::header);
                if (request.timeoutSeconds() != null) {
                    builder.timeout(Duration.ofSeconds(request.timeoutSeconds()));
                }
                java.net.http.HttpResponse<String> response = send(client, builder.build());
                Map<String, String> headers = new LinkedHashMap<>();
                response.headers().map().forEach((name, values) -> headers.put(name, String.join(", ", values)));
                return new HttpResponse(response.statusCode(), headers, response.body());
            };
            DocumentResolver resolver = url -> url.startsWith("http://") || url.startsWith("https://")
                    ? send(client, java.net.http.HttpRequest.newBuilder(URI.create(url)).build()).body()
                    : Files.readString(arazzoFile.resolveSibling(url));

            WorkflowResult result = engine.execute(input.build(), http, resolver, null);
            System.out.println(result.rawJson());
            System.exit(result.success() ? 0 : 1);
        }
    }

    /**
     * Sends with a String body handler; an InterruptedException becomes an InterruptedIOException
     * after the interrupt flag is restored, which the engine reports as INTERRUPTED (see
     * RunWorkflowTest).
     */
    private static java.net.http.HttpResponse<String> send(HttpClient client, java.net.http.HttpRequest request)
            throws InterruptedIOException, java.io.IOException {
        try {
            return client.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted");
        }
    }
}
