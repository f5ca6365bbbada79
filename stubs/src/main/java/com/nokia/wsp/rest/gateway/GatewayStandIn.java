// Stand-in for the network manager's REST gateway (token, revocation and data calls), over the JDK HttpsServer.
package com.nokia.wsp.rest.gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS gateway on 127.0.0.1 that issues, refreshes and revokes random tokens for one user, and serves the files of a
 * folder: GET data/otn/networkinventory/networkfilesandstatus (optional name filter and Range "items=a-b"),
 * GET data/files/{name} (download) and POST data/files/{name} (store the body), all under /oms1350/.
 */
public class GatewayStandIn {

    private static final String AUTH = "/rest-gateway/rest/api/v1/auth/";
    private static final String DATA = "/oms1350/data/";
    private static final Pattern RANGE = Pattern.compile("items=(\\d+)-(\\d+)");

    private final HttpsServer server;
    private final String basic;
    private final Path folder;
    /** Access token to its refresh token. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ObjectMapper json = new ObjectMapper();

    public GatewayStandIn(int port, Path keyStore, char[] storePass, String user, String password, Path folder)
            throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(keyStore.toFile(), storePass), storePass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.folder = folder.toAbsolutePath().normalize();
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port keystore storepass user password folder. */
    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("usage: GatewayStandIn <port> <keystore> <storepass> <user> <password> <folder>");
            System.exit(2);
        }
        GatewayStandIn gateway = new GatewayStandIn(Integer.parseInt(args[0]), Path.of(args[1]), args[2].toCharArray(),
                args[3], args[4], Path.of(args[5]));
        System.out.println("Gateway stand-in on https://127.0.0.1:" + gateway.getPort() + " serving " + gateway.folder);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith(AUTH)) {
                // Only the single user and password given to the constructor are accepted,
                // compared as an exact Basic header string.
                if (!basic.equals(auth)) {
                    challenge(ex, "Basic realm=\"rest-gateway\"");
                } else if (post && path.equals(AUTH + "token")) {
                    token(ex, body);
                } else if (post && path.equals(AUTH + "revocation")) {
                    revoke(ex, new String(body, StandardCharsets.UTF_8));
                } else {
                    send(ex, 404, null);
                }
            } else if (!path.startsWith(DATA)) {
                send(ex, 404, null);
            } else if (auth == null || !auth.startsWith("Bearer ") || !tokens.containsKey(auth.substring(7))) {
                challenge(ex, "Bearer realm=\"oms1350\"");
            } else {
                data(ex, path.substring(DATA.length()), post, body);
            }
        } catch (RuntimeException e) {
            send(ex, 500, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    private void token(HttpExchange ex, byte[] body) throws IOException {
        JsonNode req;
        try {
            req = json.readTree(body);
        } catch (IOException e) {
            send(ex, 400, Map.of("error", "invalid_request"));
            return;
        }
        String grant = req.path("grant_type").asText();
        String refresh = req.path("refresh_token").textValue();
        // A refresh removes the old refresh token together with the access token paired with it,
        // so each refresh token works once and the old access token stops working.
        if ("refresh_token".equals(grant) && (refresh == null || !tokens.values().remove(refresh))) {
            send(ex, 400, Map.of("error", "invalid_grant"));
        } else if (!"client_credentials".equals(grant) && !"refresh_token".equals(grant)) {
            send(ex, 400, Map.of("error", "unsupported_grant_type"));
        } else {
            String access = newToken();
            String newRefresh = newToken();
            tokens.put(access, newRefresh);
            // Tokens issued here stay valid until they are revoked or replaced by a refresh; the
            // expires_in of 3600 seconds is only reported and never enforced.
            send(ex, 200, Map.of("access_token", access, "refresh_token", newRefresh, "token_type", "Bearer",
                    "expires_in", 3600));
        }
    }

    private void revoke(HttpExchange ex, String form) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.startsWith("token=")) {
                tokens.remove(URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8));
            }
        }
        ex.sendResponseHeaders(200, -1);
    }

    private void data(HttpExchange ex, String call, boolean post, byte[] body) throws IOException {
        if (!post && call.equals("otn/networkinventory/networkfilesandstatus")) {
            list(ex);
            return;
        }
        Path file = call.startsWith("files/") ? folder.resolve(call.substring(6)).normalize() : null;
        if (file == null || !folder.equals(file.getParent())) {
            send(ex, 404, null);
        } else if (post) {
            Files.write(file, body);
            send(ex, 200, entry(file));
        } else if (!Files.isRegularFile(file)) {
            send(ex, 404, Map.of("error", "no such file"));
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, ex.getResponseBody());
        }
    }

    /** Files of the folder, optionally filtered by the name query parameter and cut by an inclusive item range. */
    private void list(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String name = query != null && query.startsWith("name=") ? query.substring(5) : "";
        List<Map<String, Object>> files = new ArrayList<>();
        try (Stream<Path> all = Files.list(folder)) {
            for (Path p : all.filter(Files::isRegularFile).sorted().toList()) {
                if (p.getFileName().toString().contains(name)) {
                    files.add(entry(p));
                }
            }
        }
        Matcher range = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            int from = Math.min(Integer.parseInt(range.group(1)), files.size());
            int to = Math.max(from, Math.min(Integer.parseInt(range.group(2)) + 1, files.size()));
            ex.getResponseHeaders().set("Content-Range", "items " + from + "-" + (to - 1) + "/" + files.size());
            files = files.subList(from, to);
        }
        send(ex, 200, files);
    }

    private Map<String, Object> entry(Path file) throws IOException {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("name", file.getFileName().toString());
        e.put("size", Files.size(file));
        e.put("status", Files.isReadable(file) ? "AVAILABLE" : "UNREADABLE");
        return e;
    }

    private String newToken() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private void challenge(HttpExchange ex, String scheme) throws IOException {
        ex.getResponseHeaders().set("WWW-Authenticate", scheme);
        send(ex, 401, Map.of("error", "unauthorized"));
    }

    private void send(HttpExchange ex, int status, Object payload) throws IOException {
        if (payload == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] out = json.writeValueAsBytes(payload);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
    }
}
