/*
 * Stand-in for the outside servers the app talks to, which can't be had here: the OSS bucket (uploadFile),
 * the image hosts (util/Server downloads) and the Sentry endpoint (error reports). Written for this
 * project, on the JDK's own HTTP server; run it by itself: java stubs/server/StandInServer.java PORT FOLDER
 *   PUT  /BUCKET/KEY            stores the body at FOLDER/BUCKET/KEY (and the x-oss-object-acl it got in
 *                               KEY.acl); 403 with an OSS error body without the signature or token header
 *   GET  /PATH                  serves FOLDER/PATH, 404 when missing
 *   POST /api/PROJECT/envelope/ prints the Sentry report it got
 *   POST /PATH                  serves FOLDER/PATH only when the form field auth is not empty (401 else)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;

public class StandInServer {
    static Path folder;

    public static void main(String[] args) throws IOException {
        folder = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("stand-in serving " + folder + " on 127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        System.out.println(method + " " + exchange.getRequestURI() + (authorization == null ? "" : " Authorization: " + authorization));
        try {
            if (method.equals("POST") && path.matches("/api/[^/]+/envelope/?")) {
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
                }
                System.out.println("sentry report: " + new String(body, StandardCharsets.UTF_8));
                send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = folder.resolve(path.substring(1)).normalize();
            if (!file.startsWith(folder) || file.equals(folder)) {
                send(exchange, 400, new byte[0]);
            } else if (method.equals("PUT")) {
                String acl = exchange.getRequestHeaders().getFirst("x-oss-object-acl");
                String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
                if (authorization == null || !authorization.startsWith("OSS ") || token == null || token.isEmpty()) {
                    send(exchange, 403, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>AccessDenied</Code>"
                            + "<Message>signature and security token required</Message></Error>").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                if (acl != null) {
                    Files.write(Paths.get(file + ".acl"), acl.getBytes(StandardCharsets.UTF_8));
                }
                exchange.getResponseHeaders().add("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"");
                send(exchange, 200, new byte[0]);
            } else if (method.equals("POST") && !formField(body, "auth").isEmpty() || method.equals("GET")) {
                if (Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } else {
                send(exchange, 401, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    static String formField(byte[] body, String name) {
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        input.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
