/*
 * Stand-in for HashiCorp Vault's HTTP API, for tests and tries: not Vault. It answers the calls
 * that the vault-java-driver makes with KV engine version 2 (token self look-up, list and read of
 * secrets), from the token, base path and secrets it is given, on a free 127.0.0.1 port.
 */
package vault;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public final class VaultStub implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final String token;
    private final String basePath;
    private final Map<String, Map<String, String>> secrets = new ConcurrentHashMap<>();

    public VaultStub(final String token, final String basePath) throws IOException {
        this.token = token;
        this.basePath = basePath;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/v1/", this::handle);
        this.server.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Stores a secret under its full path, such as "secret/app/s3", replacing any earlier one.
     */
    public void putSecret(final String path, final Map<String, String> data) {
        secrets.put(path, Map.copyOf(data));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-Vault-Token"))) {
            respond(exchange, 403, Map.of("errors", List.of("permission denied")));
            return;
        }
        final String path = exchange.getRequestURI().getPath().substring("/v1/".length());
        final String query = exchange.getRequestURI().getQuery();
        final String[] parts = path.split("/", 3);
        // "<mount>/<data or metadata>/<path>" names the stored "<mount>/<path>".
        final String stored = parts.length == 3 ? parts[0] + "/" + parts[2] : "";

        if (path.equals("auth/token/lookup-self")) {
            respond(exchange, 200, Map.of("data", Map.of("meta", Map.of("path", basePath), "policies", List.of())));
        } else if (parts.length == 3 && parts[1].equals("metadata") && "list=true".equals(query)) {
            final TreeSet<String> keys = childrenOf(stored);
            respond(exchange, keys.isEmpty() ? 404 : 200,
                    keys.isEmpty() ? Map.of("errors", List.of()) : Map.of("data", Map.of("keys", keys)));
        } else if (parts.length == 3 && parts[1].equals("data") && secrets.containsKey(stored)) {
            respond(exchange, 200, Map.of("data", Map.of("data", secrets.get(stored),
                    "metadata", Map.of("version", 1))));
        } else {
            respond(exchange, 404, Map.of("errors", List.of()));
        }
    }

    /**
     * The direct children of a folder among the stored secrets; a sub-folder ends with '/'.
     */
    private TreeSet<String> childrenOf(final String folder) {
        final String prefix = folder.endsWith("/") ? folder : folder + "/";
        final TreeSet<String> keys = new TreeSet<>();
        secrets.keySet().stream().filter(key -> key.startsWith(prefix)).forEach(key -> {
            final String rest = key.substring(prefix.length());
            keys.add(rest.contains("/") ? rest.substring(0, rest.indexOf('/') + 1) : rest);
        });
        return keys;
    }

    private void respond(final HttpExchange exchange, final int status, final Object body) throws IOException {
        final byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
