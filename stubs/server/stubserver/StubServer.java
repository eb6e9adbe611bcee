/*
 * Replacement for the servers this app talks to (its HTTP API, the pages it opens, the random
 * chat's HTTP calls): own code written from the app's callers, keeping its state in memory.
 * POST /api/<name> answers {"result_code":0,"result_msg":"","result_data":{..}}; an ApiError
 * answers result_code 1 with its message. Started by the README's start and by the tests.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {
    /** One API call: gives result_data (or null), or throws ApiError for the error envelope. */
    public interface Api {
        JSONObject call(Req req) throws Exception;
    }

    /** A GET page or file: gives the status, type and body. */
    public interface Page {
        Reply get(String path, Req req) throws Exception;
    }

    public static class ApiError extends Exception {
        public ApiError(String message) {
            super(message);
        }
    }

    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply text(String type, String body) {
            return new Reply(200, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A request's form fields, uploaded files and headers. */
    public static class Req {
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, String> fileNames = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();

        public String str(String name) throws ApiError {
            String v = params.get(name);
            if (v == null) throw new ApiError("missing parameter " + name);
            return v;
        }

        public String str(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        public int num(String name) throws ApiError {
            try {
                return (int) Double.parseDouble(str(name));
            } catch (NumberFormatException e) {
                throw new ApiError("bad parameter " + name);
            }
        }

        public double real(String name) throws ApiError {
            try {
                return Double.parseDouble(str(name));
            } catch (NumberFormatException e) {
                throw new ApiError("bad parameter " + name);
            }
        }
    }

    public final Map<String, Api> apis = new ConcurrentHashMap<>();
    /** GET handlers by path prefix, longest prefix first when several match. */
    public final Map<String, Page> pages = new ConcurrentHashMap<>();
    public final Accounts accounts = new Accounts(this);
    public final File fileDir;
    private final HttpServer http;

    public StubServer(int port) throws IOException {
        fileDir = Files.createTempDirectory("stub-files").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        pages.put("/files/", (path, req) -> {
            File f = new File(fileDir, new File(path.substring("/files/".length())).getName());
            return f.isFile() ? new Reply(200, "application/octet-stream", Files.readAllBytes(f.toPath())) : null;
        });
        StartApi.register(this);
        SigninApi.register(this);
        TalkApi.register(this);
        ContentApi.register(this);
        PeopleApi.register(this);
        MoreApi.register(this);
        RchatServer.register(this);
        RchatShopApi.register(this);
        AdApi.register(this);
    }

    /** Starts every part on the given port (0 picks a free one). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address the app's settings point at, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Keeps an upload and gives the URL it is served back at. */
    public String store(String fileName, byte[] data) throws IOException {
        String ext = fileName != null && fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.')) : ".bin";
        String name = System.nanoTime() + ext;
        Files.write(new File(fileDir, name).toPath(), data);
        return url() + "files/" + name;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = parse(ex);
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && path.startsWith("/api/") && apis.containsKey(path.substring(5))) {
                reply = Reply.text("application/json", envelope(apis.get(path.substring(5)), req).toString());
            } else {
                reply = null;
                String best = null;
                for (String prefix : pages.keySet()) {
                    if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
                }
                if (best != null) reply = pages.get(best).get(path, req);
                if (reply == null) reply = new Reply(404, "text/plain", ("no such page " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private static JSONObject envelope(Api api, Req req) throws Exception {
        JSONObject out = new JSONObject();
        try {
            JSONObject data = api.call(req);
            out.put("result_code", 0);
            out.put("result_msg", "");
            if (data != null) out.put("result_data", data);
        } catch (ApiError e) {
            out.put("result_code", 1);
            out.put("result_msg", e.getMessage());
        }
        return out;
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.get(0)));
        if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery(), req);
        byte[] body = readAll(ex.getRequestBody());
        String type = req.headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), req);
        } else if (body.length > 0 && !type.startsWith("application/json")) {
            form(new String(body, StandardCharsets.UTF_8), req);
        }
        return req;
    }

    private static void form(String s, Req req) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            req.params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Req req) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // past boundary and CRLF
            int next = indexOf(body, delim, start);
            if (next < 0 || start >= body.length) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (fileName != null) {
                req.files.put(name, value);
                req.fileNames.put(name, fileName);
            } else if (name != null) {
                req.params.put(name, new String(value, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 2;
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server at " + s.url());
    }
}
