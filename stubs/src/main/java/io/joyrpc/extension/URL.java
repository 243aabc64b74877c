/*
 * Parses the text once with java.net.URI, keeping host, port and decoded query parameters; a
 * repeated key keeps its last value.
 */
package io.joyrpc.extension;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in, written for this project from its callers: a parsed protocol://host:port?key=value URL.
 */
public class URL {

    private final String text;

    private final String host;

    private final int port;

    private final Map<String, String> parameters = new HashMap<>();

    private URL(String text) {
        this.text = text;
        URI uri = URI.create(text);
        this.host = uri.getHost();
        this.port = uri.getPort();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int at = pair.indexOf('=');
                String key = at < 0 ? pair : pair.substring(0, at);
                String value = at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8);
                parameters.put(URLDecoder.decode(key, StandardCharsets.UTF_8), value);
            }
        }
    }

    public static URL valueOf(String url) {
        return new URL(url);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getString(String key) {
        return parameters.get(key);
    }

    @Override
    public String toString() {
        return text;
    }
}
