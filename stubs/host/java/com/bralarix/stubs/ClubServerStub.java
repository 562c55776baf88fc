/*
 * Stand-in for the servers the code calls and that can't be had here: the account server
 * (https://accounts.example/api/oauth2/token.php), the club API
 * (https://www.vendor.example/api/notifications/insert.php) and the club site's pages
 * (https://www.vendor.example/...). It listens with TLS on 127.0.0.1:443; the build points the
 * host names at it (jdk.net.hosts.file) and makes the key it serves with, which the client trusts
 * (javax.net.ssl.trustStore). One instance a JVM.
 */
package com.bralarix.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ClubServerStub {

    private static ClubServerStub instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Live access tokens and refresh tokens, each to the account it was issued for. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** Refresh token to the access token issued with it, which a refresh replaces. */
    private final Map<String, String> pairs = new ConcurrentHashMap<>();
    private final Map<String, String> replacedAccessTokens = new ConcurrentHashMap<>();

    /** What the app sent: the notifications/insert.php forms, the last request's headers and query. */
    public final List<Map<String, String>> notifications = new CopyOnWriteArrayList<>();
    public volatile Headers lastHeaders;
    public volatile String lastQuery;

    public static synchronized ClubServerStub start() throws Exception {
        if (instance == null) {
            instance = new ClubServerStub();
        }
        return instance;
    }

    private ClubServerStub() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Forgets every account, token and record. */
    public void reset() {
        passwords.clear();
        accessTokens.clear();
        refreshTokens.clear();
        pairs.clear();
        replacedAccessTokens.clear();
        notifications.clear();
        lastHeaders = null;
        lastQuery = null;
    }

    public void register(String email, String password) {
        passwords.put(email, password);
    }

    private void handle(HttpExchange exchange) throws IOException {
        lastHeaders = exchange.getRequestHeaders();
        lastQuery = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath();
        String host = String.valueOf(lastHeaders.getFirst("Host")).replaceFirst(":\\d+$", "");
        if (host.equals("accounts.example") && path.equals("/api/oauth2/token.php")) {
            token(exchange, form(exchange));
        } else if (host.equals("www.vendor.example") && path.equals("/api/notifications/insert.php")) {
            notifications.add(form(exchange));
            send(exchange, 200, "application/json", "\"saved\"");
        } else if (host.equals("www.vendor.example") && exchange.getRequestMethod().equals("GET")) {
            page(exchange, path);
        } else {
            send(exchange, 404, "application/json", "{\"error\":\"not_found\"}");
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String email;
        int refused;
        if ("password".equals(form.get("grant_type"))) {
            if (form.getOrDefault("username", "").isEmpty() || form.getOrDefault("password", "").isEmpty()) {
                send(exchange, 400, "application/json", "{\"error\":\"invalid_request\"}");
                return;
            }
            String known = passwords.get(form.get("username"));
            email = known != null && known.equals(form.get("password")) ? form.get("username") : null;
            refused = 401;
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            String refreshToken = String.valueOf(form.get("refresh_token"));
            email = refreshTokens.remove(refreshToken);
            refused = 400;
            if (email != null) {
                String replaced = pairs.remove(refreshToken);
                accessTokens.remove(replaced);
                replacedAccessTokens.put(replaced, email);
            }
        } else {
            send(exchange, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        if (email == null) {
            send(exchange, refused, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String accessToken = newToken();
        String refreshToken = newToken();
        accessTokens.put(accessToken, email);
        refreshTokens.put(refreshToken, email);
        pairs.put(refreshToken, accessToken);
        send(exchange, 200, "application/json", "{\"access_token\":\"" + accessToken
                + "\",\"refresh_token\":\"" + refreshToken + "\",\"token_type\":\"Bearer\"}");
    }

    private void page(HttpExchange exchange, String path) throws IOException {
        String token = String.valueOf(lastHeaders.getFirst("Token")).replaceFirst("^Bearer ", "");
        String email = accessTokens.get(token);
        if (email != null) {
            send(exchange, 200, "text/html; charset=utf-8",
                    "<html><body><h1>" + path + "</h1><p>" + email + "</p></body></html>");
        } else if (replacedAccessTokens.containsKey(token)) {
            send(exchange, 401, "application/json", "{\"error\":\"expired_token\"}");
        } else {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
        }
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
