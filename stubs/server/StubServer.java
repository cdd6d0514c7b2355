/*
 * Stand-in for the app's two servers, run on this machine over HTTPS (127.0.0.1:443):
 *  - the ad-settings server behind ApiAdClient (https://adsettings-api.example/): POST api.php
 *    with form field "package" answers {"appdetail": {...}, "adsdetail": [...]} and GET icons/<n>.png;
 *  - the template server (https://videostatus-api.example/): POST getvideostatusfortest.php with
 *    form fields package, password, token lists the clips of the folder named by "package", and GET
 *    serves each clip with thumbs/<name>.png, thumbvideo/<name>.mp4 and blend/<name>.png beside it.
 * Both names resolve to 127.0.0.1 (/etc/hosts, see tools/setup.sh); requests are told apart by path.
 * Answers come from stubs/server/data.json; media are made with ffmpeg into stubs/server/media when absent.
 * Run from the repository root: java stubs/server/StubServer.java (tools/server.sh start).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

@SuppressWarnings("unchecked")
public class StubServer {
    static final String TEMPLATE_HOST = "https://videostatus-api.example/";
    static final Path MEDIA = Path.of("stubs/server/media").toAbsolutePath().normalize();
    static Map<String, Object> data;

    public static void main(String[] args) throws Exception {
        data = (Map<String, Object>) new Json(Files.readString(Path.of("stubs/server/data.json"))).value();
        makeMedia();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("tools/stub.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("listening on https://" + server.getAddress().getHostString() + ":443");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 404;
        try {
            if (ex.getRequestMethod().equals("POST") && path.equals("/api.php")) {
                Map<String, String> form = form(ex);
                Object app = ((Map<?, ?>) data.get("apps")).get(form.get("package"));
                status = send(ex, "application/json", Json.write(app != null ? app
                        : Map.of("appdetail", Map.of(), "adsdetail", List.of())).getBytes(StandardCharsets.UTF_8));
            } else if (ex.getRequestMethod().equals("POST") && path.equals("/getvideostatusfortest.php")) {
                String folder = form(ex).get("package");
                List<Object> posts = new ArrayList<>();
                Object clips = ((Map<?, ?>) data.get("templates")).get(folder);
                if (clips != null) {
                    for (Object clip : (List<?>) clips) {
                        posts.add(Map.of("file_name", TEMPLATE_HOST + folder + "/" + clip));
                    }
                }
                status = send(ex, "application/json", Json.write(Map.of("data", Map.of("posts", posts))).getBytes(StandardCharsets.UTF_8));
            } else if (ex.getRequestMethod().equals("GET")) {
                Path file = MEDIA.resolve(path.substring(1)).normalize();
                if (file.startsWith(MEDIA) && Files.isRegularFile(file)) {
                    status = send(ex, path.endsWith(".png") ? "image/png" : "video/mp4", Files.readAllBytes(file));
                }
            }
            if (status == 404) {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " " + status);
            ex.close();
        }
    }

    static int send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        return 200;
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    // Clips differ by test picture, tone and blend colour, in turn.
    static void makeMedia() throws Exception {
        String[] pictures = {"testsrc", "testsrc2", "smptebars"};
        String[] colours = {"0xff4081@0.5", "0x40c4ff@0.5", "0xffd740@0.5"};
        for (Map.Entry<String, Object> icon : ((Map<String, Object>) data.get("icons")).entrySet()) {
            ffmpeg(MEDIA.resolve("icons/" + icon.getKey()), "-f", "lavfi", "-i", "color=c=" + icon.getValue() + ":s=96x96", "-frames:v", "1");
        }
        for (Map.Entry<String, Object> folder : ((Map<String, Object>) data.get("templates")).entrySet()) {
            Path dir = MEDIA.resolve(folder.getKey());
            List<?> clips = (List<?>) folder.getValue();
            for (int i = 0; i < clips.size(); i++) {
                String clip = (String) clips.get(i), name = clip.replace(".mp4", "");
                Path video = dir.resolve(clip);
                ffmpeg(video, "-f", "lavfi", "-i", pictures[i % 3] + "=duration=3:size=360x640:rate=25",
                        "-f", "lavfi", "-i", "sine=frequency=" + (440 + 220 * i) + ":duration=3",
                        "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest");
                ffmpeg(dir.resolve("thumbvideo/" + clip), "-i", video.toString(), "-vf", "scale=180:320",
                        "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac");
                ffmpeg(dir.resolve("thumbs/" + name + ".png"), "-ss", "1", "-i", video.toString(), "-vf", "scale=180:320", "-frames:v", "1");
                ffmpeg(dir.resolve("blend/" + name + ".png"), "-f", "lavfi", "-i", "color=c=" + colours[i % 3] + ":s=360x640,format=rgba",
                        "-frames:v", "1");
            }
        }
    }

    // Makes the file through a temporary name, so an interrupted run leaves no half-made file.
    static void ffmpeg(Path out, String... options) throws Exception {
        if (Files.exists(out)) {
            return;
        }
        Files.createDirectories(out.getParent());
        Path part = out.resolveSibling("part-" + out.getFileName());
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-y", "-v", "error"));
        command.addAll(List.of(options));
        command.add(part.toString());
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IOException("ffmpeg failed: " + command);
        }
        Files.move(part, out);
        System.out.println("made " + MEDIA.relativize(out));
    }

    // Just enough JSON for data.json (objects, arrays, strings; escapes \" \\ \/ only) and the answers.
    static class Json {
        final String s;
        int p;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            while (Character.isWhitespace(s.charAt(p))) p++;
            char c = s.charAt(p++);
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (char d; (d = s.charAt(p++)) != '"'; ) {
                    b.append(d == '\\' ? s.charAt(p++) : d);
                }
                return b.toString();
            }
            boolean object = c == '{';
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            while (true) {
                while (Character.isWhitespace(s.charAt(p)) || s.charAt(p) == ',') p++;
                if (s.charAt(p) == '}' || s.charAt(p) == ']') {
                    p++;
                    return object ? map : list;
                }
                if (object) {
                    String key = (String) value();
                    while (s.charAt(p) != ':') p++;
                    p++;
                    map.put(key, value());
                } else {
                    list.add(value());
                }
            }
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            if (o instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(b.length() == 0 ? "{" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return b.length() == 0 ? "{}" : b.append('}').toString();
            }
            if (o instanceof List) {
                for (Object e : (List<?>) o) {
                    b.append(b.length() == 0 ? "[" : ",").append(write(e));
                }
                return b.length() == 0 ? "[]" : b.append(']').toString();
            }
            for (char c : o.toString().toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return "\"" + b + "\"";
        }
    }
}
