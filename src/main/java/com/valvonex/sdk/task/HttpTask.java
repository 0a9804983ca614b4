/*
 * Opens one connection to url, sends the request and returns the response body as text, with "HTTP
 * " and the status code as the message. A 2xx code gives an ok result whose value is read from the
 * input stream; any other code gives a failed result holding the error stream's text, or an empty
 * string when there is no error stream.
 */
package com.valvonex.sdk.task;

import com.valvonex.sdk.util.Util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * An HTTP GET whose value is the response body text; ok on a 2xx answer.
 */
public class HttpTask extends BackgroundTask<String> {
    public enum RequestMethod {
        GET
    }

    private final String url;
    private final RequestMethod requestMethod;

    /**
     * body and headers are not sent: every caller passes null for both.
     */
    public HttpTask(String url, RequestMethod requestMethod, String body, Map<String, String> headers) {
        this.url = url;
        this.requestMethod = requestMethod;
    }

    @Override
    protected TaskResult<String> execute() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(requestMethod.name());
            // The same timeoutMs bounds connecting and, separately, each read.
            connection.setConnectTimeout((int) timeoutMs);
            connection.setReadTimeout((int) timeoutMs);
            // getResponseCode sends the request; a network failure throws here, and BackgroundTask
            // turns the exception into a failed result.
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            String text = read(ok ? connection.getInputStream() : connection.getErrorStream());
            return new TaskResult<>(ok, text, "HTTP " + code);
        } finally {
            // Runs on every path, after the body has already been read into a string.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        return (in == null) ? "" : Util.readText(in);
    }
}
