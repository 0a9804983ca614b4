package com.valvonex.sdk.task;

import com.valvonex.sdk.util.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * An HTTP GET or POST whose value is the response body text; ok on a 2xx answer.
 */
public class HttpTask extends BackgroundTask<String> {
    public enum RequestMethod {
        GET,
        POST
    }

    private final String url;
    private final RequestMethod requestMethod;
    private final String body;
    private final Map<String, String> headers;

    public HttpTask(String url, RequestMethod requestMethod, String body, Map<String, String> headers) {
        this.url = url;
        this.requestMethod = requestMethod;
        this.body = body;
        this.headers = headers;
    }

    @Override
    protected TaskResult<String> execute() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(requestMethod.name());
            connection.setConnectTimeout((int) timeoutMs);
            connection.setReadTimeout((int) timeoutMs);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (requestMethod == RequestMethod.POST && body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            String text = read(ok ? connection.getInputStream() : connection.getErrorStream());
            return new TaskResult<>(ok, text, "HTTP " + code);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        return (in == null) ? "" : Util.readText(in);
    }
}
