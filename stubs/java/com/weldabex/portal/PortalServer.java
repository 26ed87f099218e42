// Stands in for the portal that receives the user log: prints each item it gets and answers with
// the app name and the number of items.
package com.weldabex.portal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PortalServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/service/rest/us.Log/collection/syncLog", exchange -> {
            JSONObject log = new JSONObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            JSONArray items = log.getJSONArray("items");
            for (Object item : items) {
                System.out.println("portal received " + item);
            }
            byte[] reply = new JSONObject().put("appName", log.get("appName")).put("items", items.length())
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("portal stand-in listening");
    }
}
