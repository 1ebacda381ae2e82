// Stand-in for the SDK's platform (a web service that can't be had here): a small HTTP server on the
// JDK's com.sun.net.httpserver, listening on 127.0.0.1 only. It checks each request's JSON Web Token
// (HMAC-SHA256 with the client's private key, aud = client id, url and method as signed, not
// expired), registers devices and hands out their ids, keeps each device's infos, records events and
// media, serves in-app messages and contents from a data file, and the decryption key.
// Run: PlatformServer [port] [data file]; tests start it in-process on a free port.
package com.melvarel.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PlatformServer implements HttpHandler {
    private final JsonObject data;
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final List<JsonObject> records = new ArrayList<>();
    private HttpServer server;

    public PlatformServer(File dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/platform-data.json");
        PlatformServer platform = new PlatformServer(dataFile).start(port);
        System.out.println("Platform stand-in listening on " + platform.getUrl());
    }

    /**
     * Port 0 takes a free one.
     */
    public PlatformServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * What the devices sent: setInfos, events and media, each with its "Path".
     */
    public synchronized List<JsonObject> getRecords() {
        return new ArrayList<>(records);
    }

    public synchronized JsonObject getDevice(String id) {
        return devices.get(id);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        int status = 200;
        JsonElement reply = new JsonObject();

        if (!isTokenValid(exchange)) {
            status = 401;
        } else if (method.equals("POST") && path.equals("/Devices/Register")) {
            String id = "device-" + (devices.size() + 1);
            JsonObject infos = record(path, body);
            infos.addProperty("SMUniqueID", id);
            devices.put(id, infos);
            reply.getAsJsonObject().addProperty("Id", id);
        } else if (method.equals("POST") && path.equals("/Devices")) {
            String id = JsonParser.parseString(body).getAsJsonObject().get("SMUniqueID").getAsString();
            devices.put(id, record(path, body));
        } else if (method.equals("GET") && path.startsWith("/Devices/") && devices.containsKey(path.substring(9))) {
            reply.getAsJsonObject().addProperty("Id", path.substring(9));
            reply.getAsJsonObject().addProperty("EncryptionKey", data.get("encryptionKey").getAsString());
        } else if (method.equals("POST") && (path.equals("/Events") || path.equals("/Medias"))) {
            record(path, body);
        } else if (method.equals("GET") && path.equals("/IAM")) {
            long since = getSince(exchange.getRequestURI().getRawQuery());
            JsonArray messages = new JsonArray();
            for (JsonElement message : data.getAsJsonArray("messages"))
                if (message.getAsJsonObject().get("date").getAsLong() > since)
                    messages.add(message);
            reply = messages;
        } else if (method.equals("GET") && path.startsWith("/IAM/")) {
            reply = null;
            String id = URLDecoder.decode(path.substring(5), "UTF-8");
            for (JsonElement message : data.getAsJsonArray("messages"))
                if (message.getAsJsonObject().getAsJsonObject("sm").get("id").getAsString().equals(id))
                    reply = message;
            if (reply == null) {
                status = 404;
                reply = new JsonObject();
            }
        } else if (method.equals("GET") && path.equals("/IAC")) {
            reply = data.getAsJsonArray("contents");
        } else {
            status = 404;
        }

        System.out.println("[platform] " + method + " " + exchange.getRequestURI() + " -> " + status + (body.isEmpty() ? "" : " " + body));
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JsonObject record(String path, String body) {
        JsonObject entry = JsonParser.parseString(body).getAsJsonObject();
        entry.addProperty("Path", path);
        records.add(entry);
        return entry;
    }

    private static long getSince(String query) {
        if (query != null)
            for (String parameter : query.split("&"))
                if (parameter.startsWith("since="))
                    return Long.parseLong(parameter.substring(6));
        return Long.MIN_VALUE;
    }

    /**
     * header.body.signature: the signature is the HMAC-SHA256 of "header.body" with the private
     * key of the client named by aud, and the body names this very url and method.
     */
    boolean isTokenValid(HttpExchange exchange) {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String[] parts = authorization.substring("Bearer ".length()).split("\\.");
            Base64.Decoder decoder = Base64.getUrlDecoder();
            JsonObject claims = JsonParser.parseString(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();

            JsonElement privateKey = data.getAsJsonObject("clients").get(claims.get("aud").getAsString());
            if (privateKey == null)
                return false;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(privateKey.getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));

            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
            long now = System.currentTimeMillis() / 1000L;
            return MessageDigest.isEqual(expected, decoder.decode(parts[2]))
                    && claims.get("url").getAsString().equals(url)
                    && claims.get("method").getAsString().equals(exchange.getRequestMethod())
                    && claims.get("nbf").getAsLong() <= now
                    && claims.get("exp").getAsLong() >= now;
        } catch (Exception ex) {
            return false;
        }
    }

    private static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
