// Stand-in for the store server, which is not to be had here. It answers the one request that the
// app makes of the server outside the store's web page, POST <host>/preinstall, from a catalogue
// file: a JSON array of flat objects, each with package_name, version and url, and optionally any
// of the form's fields; an entry that names a field is listed only when the posted value is equal.
// Start: java stubs/server/central/CentralServer.java PORT CATALOGUE (it listens on 127.0.0.1).
package central;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CentralServer {
    private static final String[] FORM_FIELDS = {
        "device_model", "language", "locale", "serial_number", "remixos_version", "android_version"};
    private static final Pattern ENTRY = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern FIELD = Pattern.compile(
        "\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("store server on http://127.0.0.1:" + server.getAddress().getPort() + "/central");
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, final Path catalogue) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int code = 404;
                byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
                if ("POST".equals(exchange.getRequestMethod())
                        && exchange.getRequestURI().getPath().endsWith("/preinstall")) {
                    Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                    String entries = new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8);
                    body = preinstall(form, entries).getBytes(StandardCharsets.UTF_8);
                    code = 200;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(code, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String preinstall(Map<String, String> form, String catalogue) {
        StringBuilder answer = new StringBuilder("{\"packages\":[");
        Matcher entry = ENTRY.matcher(catalogue);
        String separator = "";
        while (entry.find()) {
            Map<String, String> fields = new HashMap<String, String>();
            Matcher field = FIELD.matcher(entry.group());
            while (field.find()) {
                fields.put(field.group(1), field.group(2) != null ? field.group(2) : field.group(3));
            }
            boolean listed = true;
            for (String name : FORM_FIELDS) {
                if (fields.containsKey(name) && !fields.get(name).equals(form.get(name))) {
                    listed = false;
                }
            }
            if (listed) {
                answer.append(separator).append("{\"package_name\":\"").append(fields.get("package_name"))
                    .append("\",\"version\":").append(fields.get("version"))
                    .append(",\"url\":\"").append(fields.get("url")).append("\"}");
                separator = ",";
            }
        }
        return answer.append("]}").toString();
    }
}
