package io.elbetix.arazzo.wasi.telemetry;

/**
 * Export-time helpers: transformations applied to observed values before they leave the
 * process, such as dropping the query string and fragment from URLs.
 */
public final class Redaction {

    /**
     * Static helpers only; this class is never instantiated.
     */
    private Redaction() {}

    /**
     * Returns {@code url} with any {@code ?query} and {@code #fragment} removed — the
     * scheme/host/path are kept, the query-string/fragment (which may carry request-controlled
     * secrets) are dropped. A {@code #fragment} that precedes any {@code ?} still truncates
     * the URL at the {@code #}.
     *
     * @param url the URL to scrub; {@code null} returns {@code null}
     * @return the URL with query string and fragment stripped
     */
    public static String stripQuery(String url) {
        if (url == null) return null;
        // Starting at the full length means a URL with neither marker is returned as the same
        // instance.
        int cut = url.length();
        int q = url.indexOf('?');
        if (q >= 0) cut = q;
        int h = url.indexOf('#');
        // The fragment truncates the URL regardless of where the query begins: a '#' before any '?'
        // must still drop the fragment (and leave no trailing query). Cut at whichever marker is earlier.
        if (h >= 0 && h < cut) cut = h;
        return cut == url.length() ? url : url.substring(0, cut);
    }
}
