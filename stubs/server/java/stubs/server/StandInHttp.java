/*
 * Serves each path registered through on(), which merges the URL query and, for POST, the form
 * body into one field map and keeps the last 100 POSTs per path for posts(). It answers 200 with
 * the Answer's text, 404 when that text is null, and 500 when the Answer throws. Paths match by
 * prefix, as HttpServer contexts do.
 */
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the management server's HTTP interface (http://&lt;commuip&gt;/): the endpoints the
 * player calls, answered from the data folder, and /standin/ endpoints for a person to publish a
 * command and read what the player published.
 */
class StandInHttp {

    interface Answer {
        String answer(Map<String, String> fields) throws Exception;
    }

    private final ServerStandIn s;
    private HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, List<Map<String, String>>> posts = new ConcurrentHashMap<>();

    StandInHttp(ServerStandIn s) {
        this.s = s;
    }

    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(ServerStandIn.HOST, s.httpPort), 0);
        on("/admin/open/shinemission/getservernowtime", f -> ServerStandIn.now());
        on("/admin/open/shinemission/updatepublishmission", f -> s.publishList());
        on("/admin/open/shinemission/getmissioncontent", f -> s.missionContent(f.get("id")));
        on("/admin/open/shinedevice/getrealtimemonitoring", f -> "1");
        on("/interface/xmlparam/uploadspaceuse.php", f -> "1");
        on("/interface/meet/config/index.php", s::meeting);
        on("/manage/servers/playerURL.php", f -> s.liveUrl(f.get("programid")));
        on("/interface/terminalplugin/", f -> s.weather(f.get("mid")));
        on("/standin/command", f -> s.publishCommand(f.get("mac"), f.get("eventNO"), f.get("id"), f.get("msg")));
        on("/standin/published", f -> JSON.toJSONString(s.published(f.get("mac"))));
        server.setExecutor(pool);
        server.start();
    }

    void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    List<Map<String, String>> posts(String path) {
        List<Map<String, String>> l = posts.get(path);
        synchronized (posts) {
            return l == null ? new ArrayList<>() : new ArrayList<>(l);
        }
    }

    private void on(String path, Answer answer) {
        server.createContext(path, ex -> {
            int code = 500;
            byte[] body = new byte[0];
            try {
                Map<String, String> fields = new LinkedHashMap<>();
                decode(ex.getRequestURI().getRawQuery(), fields);
                if ("POST".equals(ex.getRequestMethod())) {
                    decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
                    synchronized (posts) {
                        List<Map<String, String>> l = posts.computeIfAbsent(path, k -> new ArrayList<>());
                        l.add(fields);
                        if (l.size() > 100) l.remove(0);
                    }
                }
                ServerStandIn.log("HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + fields);
                String a = answer.answer(fields);
                code = a == null ? 404 : 200;
                body = a == null ? body : a.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                ServerStandIn.log("HTTP " + ex.getRequestURI() + " failed: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    private static void decode(String form, Map<String, String> fields) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }
}
