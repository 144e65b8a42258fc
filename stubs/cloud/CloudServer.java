/*
 * Stand-in for the cloud server that CloudClient talks to; the real one cannot be had here. It is
 * written only from the requests CloudClient makes, and listens on this machine only (loopback).
 * Point the app at it with the config keys [Config] Se.SynWeb.Host (the host:port it prints),
 * Se.SynWeb.Enable=1 and Id.
 *
 *   GET  /cloud_tb/data/<first char>/<second char>/<id>/<name>   the stored file, or 404
 *   POST /cloud_tb/code/tb_u.php?D1=<id>?D2=<check>?D3=<code>...  multipart upload, stored for the
 *                                                                  id under the posted file name
 *   POST /cloud_tb/code/tb_c.php?D1=<id>?D2=<check>?D3=<code>...  the code check: "OK", or 403
 *
 * Both POSTs are refused (403) unless D2 is a check code made as CloudClient.buildCheckCode makes
 * it: its date digits must be those of today (or yesterday, for a request made across midnight)
 * in GMT, and its last two characters those of the id.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CloudServer {
    static {
        // It speaks plain HTTP only: a request that has not arrived whole within a second (such as
        // a TLS handshake sent when the app's UseSSL is on) is dropped instead of waiting forever.
        // The JDK's server reads these once, when the first server in this JVM starts.
        if (System.getProperty("sun.net.httpserver.maxReqTime") == null) {
            System.setProperty("sun.net.httpserver.maxReqTime", "1");
            System.setProperty("sun.net.httpserver.timerMillis", "200");
        }
    }

    private final File root;
    private HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * @param root the folder that holds cloud_tb/data/...
     */
    public CloudServer(File root) {
        this.root = root;
    }

    /**
     * Starts listening on the loopback address; port 0 picks a free one. Returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /**
     * The value for [Config] Se.SynWeb.Host: loopback address and port.
     */
    public String getHost() {
        String address = server.getAddress().getAddress().getHostAddress();
        if (address.indexOf(':') >= 0) address = "[" + address + "]";
        return address + ":" + server.getAddress().getPort();
    }

    /**
     * Where the file <name> of the id is kept (and served from).
     */
    public File file(String id, String name) {
        String guid = id.toLowerCase();
        return new File(root, "cloud_tb/data/" + guid.charAt(0) + "/" + guid.charAt(1) + "/" + guid + "/" + name);
    }

    /**
     * "METHOD path?query" of each request received so far.
     */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String method = exchange.getRequestMethod();
            requests.add(method + " " + path + (query == null ? "" : "?" + query));
            byte[] body = readAll(exchange.getRequestBody());
            if ("GET".equals(method) && path.startsWith("/cloud_tb/data/")) {
                serveData(exchange, path);
            } else if ("POST".equals(method) && path.equals("/cloud_tb/code/tb_u.php")) {
                Map<String, String> params = parseQuery(query);
                if (!isValidCheck(params)) {
                    reply(exchange, 403, "Wrong check code");
                } else {
                    upload(exchange, params.get("D1"), body);
                }
            } else if ("POST".equals(method) && path.equals("/cloud_tb/code/tb_c.php")) {
                boolean valid = isValidCheck(parseQuery(query));
                reply(exchange, valid ? 200 : 403, valid ? "OK" : "Wrong check code");
            } else {
                reply(exchange, 404, "Not found");
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void serveData(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.substring("/cloud_tb/data/".length()).split("/");
        if (parts.length != 4 || !isValidId(parts[2]) || !parts[0].equals(parts[2].substring(0, 1))
                || !parts[1].equals(parts[2].substring(1, 2)) || !isValidName(parts[3])) {
            reply(exchange, 404, "Not found");
            return;
        }
        File file = file(parts[2], parts[3]);
        if (!file.isFile()) {
            reply(exchange, 404, "Not found");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    /**
     * The multipart body: each part with a file name is stored for the id under that name.
     */
    private void upload(HttpExchange exchange, String id, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (!isValidId(id) || at < 0) {
            reply(exchange, 400, "Bad request");
            return;
        }
        byte[] delimiter = ("--" + type.substring(at + "boundary=".length()).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] endOfHeaders = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int stored = 0;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, endOfHeaders, headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            String name = fileName(headers);
            int dataStart = headersEnd + endOfHeaders.length;
            int dataEnd = next - 2; // the CRLF before the delimiter
            if (name != null && isValidName(name) && dataEnd >= dataStart) {
                File file = file(id, name);
                file.getParentFile().mkdirs();
                // written aside, then moved in place, so a reader never sees half a file
                File part = new File(file.getPath() + ".part");
                FileOutputStream out = new FileOutputStream(part);
                try {
                    out.write(body, dataStart, dataEnd - dataStart);
                } finally {
                    out.close();
                }
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                stored++;
            }
            start = next;
        }
        if (stored == 0) reply(exchange, 400, "No file");
        else reply(exchange, 200, "");
    }

    private static String fileName(String headers) {
        int at = headers.indexOf("filename=\"");
        if (at < 0) return null;
        int end = headers.indexOf('"', at + "filename=\"".length());
        if (end < 0) return null;
        String name = headers.substring(at + "filename=\"".length(), end);
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    /**
     * The query as the client sends it: its parameters are joined by '?' as well as by '&'.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null) return params;
        for (String pair : query.split("[?&]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return params;
    }

    /**
     * D2: 13 digits, the first (1..5) giving where the three date digits stand in them, then the
     * id's characters at that place and two further on.
     */
    static boolean isValidCheck(Map<String, String> params) {
        String guid = params.get("D1");
        String check = params.get("D2");
        if (guid == null || check == null || check.length() != 15) return false;
        guid = guid.toLowerCase();
        for (int i = 0; i < 13; i++) {
            if (!Character.isDigit(check.charAt(i))) return false;
        }
        int offset = check.charAt(0) - '0';
        if (offset < 1 || offset > 5 || guid.length() < offset + 3) return false;
        if (check.charAt(13) != guid.charAt(offset) || check.charAt(14) != guid.charAt(offset + 2)) return false;
        String digits = "" + check.charAt(offset) + check.charAt(offset + 3) + check.charAt(offset + 6);
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        if (digits.equals(dateDigits(day))) return true;
        day.add(Calendar.DAY_OF_MONTH, -1);
        return digits.equals(dateDigits(day));
    }

    static String dateDigits(Calendar calendar) {
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int m = calendar.get(Calendar.MONTH) + 1;
        int y = calendar.get(Calendar.YEAR) - 2000;
        int dow = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int s;
        if (dow == 0 || dow == 4) s = d * m + dow;
        else if (dow == 2 || dow == 5) s = 13 + d * dow;
        else s = d * y + 3 + dow;
        return new DecimalFormat("000").format(s).substring(0, 3);
    }

    private static boolean isValidId(String id) {
        return id != null && id.length() >= 2 && id.matches("[A-Za-z0-9-]+");
    }

    private static boolean isValidName(String name) {
        return name.matches("[A-Za-z0-9_.-]+") && !name.startsWith(".");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    /**
     * Starts the stand-in by hand: java cloud.CloudServer [port [folder]] (port 0 or none: a free
     * one; folder: where the files are kept, the current folder by default). It runs until stopped.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File folder = new File(args.length > 1 ? args[1] : ".");
        CloudServer cloud = new CloudServer(folder);
        cloud.start(port);
        System.out.println("Cloud stand-in on " + cloud.getHost() + ", files in " + folder.getAbsolutePath()
                + "; set [Config] Se.SynWeb.Host=" + cloud.getHost());
    }
}
