package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stands in for the player's management server: its MQTT broker ({@code ssl://<commuip>:1883}),
 * its HTTP interface ({@code http://<commuip>/}) and its FTP server ({@code <ftpip>:<ftpport>}),
 * served by moquette, the JDK's HTTP server and Apache FtpServer on 127.0.0.1 only. Everything it
 * answers is computed from a data folder the user fills (layout in stubs/server/README.md).
 * Start it with {@link #main} or, in a test, {@code new ServerStandIn(dir).start()}.
 */
public class ServerStandIn {

    public static final String HOST = "127.0.0.1";
    /** The topic the player subscribes to for its commands (behind the licence). */
    public static final String SUB_TOPIC = "/0001/0001/shinemds/%s/sub";

    public final File data;
    public int httpPort = 80;
    public int mqttPort = 1883;
    public int ftpPort = 2121;
    public String ftpUser = "ftpuser";
    public String ftpPassword = "ftppass";
    /** FTP download rate in bytes per second, 0 for no limit (lets a test watch a download's progress). */
    public int ftpRate;
    /** What MQTTManager sets as userName and password. */
    public String mqttUser = "shine";
    public String mqttPassword = "<MQTT_PASSWORD>";
    public File tls = new File("stubs/server/tls");

    private StandInHttp http;
    private StandInBroker broker;
    private FtpServer ftp;

    public ServerStandIn(File data) {
        this.data = data;
    }

    /** Arguments: the data folder, then optional key=value: http, mqtt, ftp, ftpuser, ftppass, ftprate, tls. */
    public static void main(String[] args) throws Exception {
        ServerStandIn s = new ServerStandIn(new File(args.length > 0 ? args[0] : "stubs/server/example"));
        for (String arg : Arrays.asList(args).subList(Math.min(1, args.length), args.length)) {
            String[] kv = arg.split("=", 2);
            switch (kv[0]) {
                case "http": s.httpPort = Integer.parseInt(kv[1]); break;
                case "mqtt": s.mqttPort = Integer.parseInt(kv[1]); break;
                case "ftp": s.ftpPort = Integer.parseInt(kv[1]); break;
                case "ftpuser": s.ftpUser = kv[1]; break;
                case "ftppass": s.ftpPassword = kv[1]; break;
                case "ftprate": s.ftpRate = Integer.parseInt(kv[1]); break;
                case "tls": s.tls = new File(kv[1]); break;
                default: throw new IllegalArgumentException("unknown argument " + arg);
            }
        }
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    public ServerStandIn start() throws Exception {
        broker = new StandInBroker(this);
        broker.start();
        http = new StandInHttp(this);
        http.start();
        startFtp();
        log("serving " + data.getAbsolutePath() + " on " + HOST + ": http " + httpPort + ", mqtt (TLS) " + mqttPort
                + ", ftp " + ftpPort + " (" + ftpUser + "/" + ftpPassword + ")");
        return this;
    }

    public void stop() {
        if (http != null) http.stop();
        if (broker != null) broker.stop();
        if (ftp != null) ftp.stop();
        http = null;
        broker = null;
        ftp = null;
    }

    private void startFtp() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(ftpPort);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName(ftpUser);
        user.setPassword(ftpPassword);
        user.setHomeDirectory(data.getAbsolutePath());
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new TransferRatePermission(ftpRate, 0)));
        userManager.save(user);
        factory.setUserManager(userManager);
        ftp = factory.createServer();
        ftp.start();
    }

    // ---- API for tests (the HTTP endpoints under /standin/ call the same) ----

    /** A fresh copy of stubs/server/example in a temporary folder, for a test to serve and change. */
    public static File exampleCopy() throws IOException {
        Path from = Paths.get("stubs/server/example");
        Path to = Files.createTempDirectory("stand-in");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to.toFile();
    }

    /**
     * Publishes a command on the player's sub topic in the shape MQTTManager parses (MQTTInfoBean).
     * A null msg is computed from the folder by {@link #commandMessage}. Returns the JSON sent.
     */
    public String publishCommand(String mac, String eventNO, String id, String msg) throws IOException {
        mac = mac.replace(":", "").toUpperCase();
        JSONObject bean = new JSONObject(true);
        bean.put("eventNO", eventNO);
        bean.put("id", id);
        bean.put("mac", mac);
        bean.put("msg", msg != null ? msg : commandMessage(eventNO, id));
        String json = bean.toJSONString();
        broker.publish(String.format(SUB_TOPIC, mac), json);
        return json;
    }

    /**
     * The msg of a command as receiveMessage takes it: 3001 the task (Base64 of gzip), 3101 the
     * text XML, 5049 the manager info XML, 3500 "3500|" and the time; otherwise "".
     */
    public String commandMessage(String eventNO, String id) throws IOException {
        switch (eventNO) {
            case "3001": return gzipBase64(content(1, id));
            case "3101": return content(2, id);
            case "5049": return content(3, id);
            case "3500": return "3500|" + now();
            default: return "";
        }
    }

    /** What the player published on /0102/0001/shinemds/&lt;MAC&gt;/pub (acknowledgements, reports) and /0002/0001/… (disk report). */
    public List<String> published(String mac) {
        return broker.published(mac.replace(":", "").toUpperCase());
    }

    /** Waits up to timeoutMs for a publication of that MAC containing part; null if none came. */
    public String awaitPublished(String mac, String part, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String p : published(mac)) {
                if (p.contains(part)) return p;
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The form fields of the last POSTs (up to 100) to an HTTP path, e.g. "/interface/xmlparam/uploadspaceuse.php". */
    public List<Map<String, String>> posts(String path) {
        return http.posts(path);
    }

    /** Client ids connected to the broker now. */
    public List<String> connectedClients() {
        return broker.clients();
    }

    // ---- answers computed from the data folder ----

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** updatepublishmission: every task (type 1), text (2) and the manager info (3) of the folder. */
    String publishList() throws IOException {
        JSONArray lists = new JSONArray();
        for (int type = 1; type <= 3; type++) {
            JSONArray list = new JSONArray();
            for (String id : ids(type)) {
                JSONObject task = new JSONObject(true);
                task.put("id", id);
                task.put("status", new File(dir(type), id + ".stop").exists() ? "0" : "1");
                task.put("md5", storedMd5(type, id));
                list.add(task);
            }
            lists.add(new JSONObject(true).fluentPut("type", type).fluentPut("list", list));
        }
        return lists.toJSONString();
    }

    /** getmissioncontent: the asked ids of each type with their content as Base64 of gzip. */
    String missionContent(String asked) throws IOException {
        JSONArray lists = new JSONArray();
        for (Object o : JSON.parseArray(asked)) {
            JSONObject l = (JSONObject) o;
            int type = l.getIntValue("type");
            JSONArray list = new JSONArray();
            for (Object t : l.getJSONArray("list")) {
                String id = ((JSONObject) t).getString("id");
                String content = content(type, id);
                list.add(new JSONObject(true).fluentPut("id", id).fluentPut("content",
                        content == null ? "" : gzipBase64(content)));
            }
            lists.add(new JSONObject(true).fluentPut("type", type).fluentPut("list", list));
        }
        return lists.toJSONString();
    }

    private File dir(int type) {
        return type == 1 ? new File(data, "tasks") : type == 2 ? new File(data, "texts") : data;
    }

    private List<String> ids(int type) {
        List<String> ids = new ArrayList<>();
        if (type == 3) {
            if (new File(data, "managerinfo.xml").isFile()) ids.add("1");
            return ids;
        }
        String[] names = dir(type).list();
        if (names != null) {
            Arrays.sort(names);
            for (String n : names) {
                if (n.endsWith(".xml")) ids.add(n.substring(0, n.length() - 4));
            }
        }
        return ids;
    }

    /**
     * The XML of a task, text or the manager info as the player is sent it; null if missing. A
     * task is cut from its first '<' to its last '>' and gets the md5 of each file it names.
     */
    String content(int type, String id) throws IOException {
        File f = type == 3 ? new File(data, "managerinfo.xml") : new File(dir(type), new File(id).getName() + ".xml");
        if (!f.isFile()) return null;
        String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        if (type == 2) return xml;
        xml = xml.substring(xml.indexOf('<'), xml.lastIndexOf('>') + 1);
        return type == 1 ? withMd5s(xml) : xml;
    }

    /** The md5 of the file the player keeps for it (a task is stored with each '&' as "&amp;"). */
    private String storedMd5(int type, String id) throws IOException {
        String xml = content(type, id);
        return md5((type == 1 ? xml.replace("&", "&amp;") : xml).getBytes(StandardCharsets.UTF_8));
    }

    private static final Pattern TAG = Pattern.compile("<(element|downloader|template)\\s[^>]*>");

    private String withMd5s(String xml) throws IOException {
        Matcher m = TAG.matcher(xml);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String tag = m.group();
            if (m.group(1).equals("template")) {
                tag = withMd5(withMd5(tag, "background", "bgmd5"), "logo_image", "logomd5");
            } else {
                tag = withMd5(tag, "src", "md5");
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(tag));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String withMd5(String tag, String srcAttr, String md5Attr) throws IOException {
        Matcher src = Pattern.compile("\\s" + srcAttr + "=\"([^\"]*)\"").matcher(tag);
        if (!src.find()) return tag;
        File f = new File(data, src.group(1));
        if (!f.isFile()) return tag;
        tag = tag.replaceAll("\\s" + md5Attr + "=\"[^\"]*\"", "");
        int end = tag.endsWith("/>") ? tag.length() - 2 : tag.length() - 1;
        return tag.substring(0, end) + " " + md5Attr + "=\"" + md5(Files.readAllBytes(f.toPath())) + "\"" + tag.substring(end);
    }

    /** interface/meet/config/index.php: template, submitdata, deletedata on meetings.json. */
    synchronized String meeting(Map<String, String> f) throws IOException {
        File file = new File(data, "meetings.json");
        JSONObject m = file.isFile() ? JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                : new JSONObject(true);
        JSONArray regions = m.getJSONArray("regions");
        JSONArray meetings = m.getJSONArray("meetings");
        if (meetings == null) m.put("meetings", meetings = new JSONArray());
        String answer;
        switch (String.valueOf(f.get("action"))) {
            case "template":
                return regions == null || regions.isEmpty() ? "0" : new JSONObject().fluentPut("regions", regions).toJSONString();
            case "submitdata":
                // ids are numbered on from the last one handed out, so a deleted id is not given again
                int next = m.getIntValue("lastId") + 1;
                for (Object o : meetings) next = Math.max(next, ((JSONObject) o).getIntValue("id") + 1);
                m.put("lastId", next);
                meetings.add(new JSONObject(true).fluentPut("id", next).fluentPut("mac", f.get("mac"))
                        .fluentPut("time", now()).fluentPut("MeetingData", f.get("MeetingData")));
                answer = String.valueOf(next);
                break;
            case "deletedata":
                // The player sends the task id, the meeting id plus 1500000000.
                long id = Long.parseLong(f.get("id"));
                answer = meetings.removeIf(o -> ((JSONObject) o).getLongValue("id") == id % 1500000000L) ? "1" : "0";
                break;
            default:
                return null;
        }
        Files.write(file.toPath(), JSON.toJSONString(m, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        return answer;
    }

    /** manage/servers/playerURL.php: the stream URL in live/&lt;programid&gt;.txt. */
    String liveUrl(String programId) throws IOException {
        File f = new File(data, "live/" + new File(String.valueOf(programId)).getName() + ".txt");
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : null;
    }

    /** The weather plugin's datasrc: weather/&lt;mid&gt;.xml, else weather/weather.xml. */
    String weather(String mid) throws IOException {
        File f = new File(data, "weather/" + new File(String.valueOf(mid)).getName() + ".xml");
        if (!f.isFile()) f = new File(data, "weather/weather.xml");
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    static String gzipBase64(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(s.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void log(String s) {
        System.out.println("[server stand-in] " + s);
    }
}
