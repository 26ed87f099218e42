// Stand-in for the weldabex toolkit's HTTP client, on the JDK's HttpURLConnection.
package com.weldabex.toolkit.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class HttpClientUtils {
    private static final HttpClientUtils INSTANCE = new HttpClientUtils();

    public static HttpClientUtils getInstance() {
        return INSTANCE;
    }

    /**
     * POSTs the object as a JSON body and returns the reply's body; a failure is thrown.
     */
    public String httpPost(String url, JSONObject json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }
}
