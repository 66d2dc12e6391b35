/*
 * Stand-in for the code server, which cannot be had: a small HTTP server on a loopback port that
 * answers the app's requests from codes.txt beside this file (a line per registered code: the
 * code in hex, its picture file and its title). It reads only the path and query of a request,
 * never its host, so the app's URLs stay as they are and reach it through the JVM's proxy
 * settings. A request whose c parameter is a registered code gets 200 with "cvma/title+png" (the
 * title as a UTF string, then the PNG); a scan report (f=3) is recorded and acknowledged the same
 * way; an unknown code gets 404.
 *
 * main(args) starts it on a free port, points http.proxyHost and http.proxyPort at it, then hands
 * args on to MicroEmulator's Main.
 */
package codeserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class CodeServer {

    private final HttpServer server;
    private final Map<String, String[]> codes = new HashMap<String, String[]>();
    private final List<String> reports = new ArrayList<String>();
    private final File folder;

    /**
     * Serves the codes listed in data on a loopback port (0 takes a free one).
     */
    public CodeServer(File data, int port) throws IOException {
        folder = data.getParentFile();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(data), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null;) {
                String[] parts = line.trim().split(" ", 3);
                if (parts.length == 3 && !line.startsWith("#")) {
                    codes.put(parts[0].toLowerCase(), new String[] { parts[1], parts[2] });
                }
            }
        } finally {
            in.close();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized List<String> getReports() {
        return new ArrayList<String>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String code = query.get("c");
        String[] entry = code == null ? null : codes.get(code.toLowerCase());
        if (entry == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if ("3".equals(query.get("f"))) {
            synchronized (this) {
                reports.add(code);
            }
            System.out.println("code server: scan of " + code + " reported");
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeUTF(entry[1]);
        out.write(Files.readAllBytes(new File(folder, entry[0]).toPath()));
        exchange.getResponseHeaders().set("Content-Type", "cvma/title+png");
        exchange.sendResponseHeaders(200, body.size());
        OutputStream os = exchange.getResponseBody();
        os.write(body.toByteArray());
        os.close();
    }

    public static void main(String[] args) throws Exception {
        CodeServer server = new CodeServer(new File(System.getProperty("codeserver.data", "stubs/codeserver/codes.txt")), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.out.println("code server stand-in on 127.0.0.1:" + server.getPort());
        org.microemu.app.Main.main(args);
    }
}
