package proxystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

/**
 * A small stand-in for the browser's proxy server, for local runs and tests. It listens on
 * 127.0.0.1 at the port given as the first argument; the optional second argument is its
 * settings file (java.util.Properties, see proxy.properties).
 *
 * Requests are routed by path (register), and requests to "/" (the client's proxy address) also
 * by their frame: "UCLX" version, type ("UCLX/2" page, "UCLX/1" cloud download) or the first
 * byte of a 16-byte config header ("91" config sync, "97" speed-dial icons).
 * - page: the requested URL is fetched over HTTP and the page turned into the record stream of
 *   PageLoader.readResponse: record 20011 (page: i32 length, UTF media, i32 op count, op stream),
 *   one 10010 record per image (i32 length, UTF image id, bytes; none when the request's field
 *   12 is 0, images off), then -1. A form posted with a field that names a file uploaded to
 *   /upload goes to the site as multipart/form-data.
 * - config sync: an answer of kind 92 built from the settings file.
 * - /stat and /report take the client's statistics and status reports and log them.
 */
public final class ProxyServer {
    /** Handles one request frame; returns the answer body, content type first. */
    public interface FrameHandler {
        Object[] handle(byte[] body, HttpExchange exchange) throws IOException;
    }

    private final HttpServer server;
    private final Properties settings = new Properties();
    private final Map<String, FrameHandler> frames = new HashMap<>();
    final int port;

    public ProxyServer(int port, File settingsFile) throws IOException {
        if (settingsFile != null) {
            try (Reader in = new InputStreamReader(new FileInputStream(settingsFile), StandardCharsets.UTF_8)) {
                settings.load(in);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // requests are served side by side: a page of this server itself (u:NAME, the cloud add
        // page) is fetched while its page request waits
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        this.port = server.getAddress().getPort();
        registerFrame("UCLX/2", this::page);
        registerFrame("91", this::configSync);
        registerFrame("97", this::icons);
        CloudDownloads.register(this); ChunkUploads.register(this); Translations.register(this);
        BookmarkBackup.register(this);
        register("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            FrameHandler handler = frames.get(frameKey(body));
            if (handler == null) {
                reply(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            Object[] answer = handler.handle(body, exchange);
            reply(exchange, 200, (String) answer[0], (byte[]) answer[1]);
        });
        register("/stat", exchange -> {
            logStats(readAll(exchange.getRequestBody()));
            reply(exchange, 200, "text/plain", new byte[0]);
        });
        register("/report", exchange -> {
            System.out.println("report: " + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            reply(exchange, 200, "text/plain", new byte[0]);
        });
    }

    /** Adds a handler for a path (and the paths below it). */
    public void register(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    /** Adds a handler for a request frame posted to "/": "UCLX/type" or the config kind. */
    public void registerFrame(String key, FrameHandler handler) {
        frames.put(key, handler);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ProxyServer proxy = new ProxyServer(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        proxy.start();
        System.out.println("proxy stand-in on 127.0.0.1:" + proxy.port);
    }

    // ---------------------------------------------------------------- frames

    static String frameKey(byte[] body) {
        if (body.length >= 16 && body[0] == 'U' && body[1] == 'C' && body[2] == 'L' && body[3] == 'X') {
            return "UCLX/" + body[5];
        }
        return body.length >= 16 ? String.valueOf(body[0] & 0xff) : "";
    }

    /** The message after the 16-byte header, unpacked when it is gzip or zlib. */
    static byte[] message(byte[] body) throws IOException {
        int length = body.length - 16;
        InputStream in = new ByteArrayInputStream(body, 16, length);
        if (length >= 2 && (body[16] & 0xff) == 0x1f && (body[17] & 0xff) == 0x8b) {
            in = new GZIPInputStream(in);
        } else if (length >= 2 && (body[16] & 0x0f) == 8 && ((body[16] & 0xff) << 8 | body[17] & 0xff) % 31 == 0) {
            in = new InflaterInputStream(in);
        }
        return readAll(in);
    }

    /** The page request: see Network.loadThroughProxy. */
    private Object[] page(byte[] body, HttpExchange exchange) throws IOException {
        Map<Integer, List<Object>> request = Proto.parse(message(body));
        String url = Proto.string(request, 1);
        if (url.startsWith("ext:dl_by_netdisk:")) {
            url = CloudDownloads.addUrl(port, url);
        }
        if (url.startsWith("u:")) {
            // a page of this server itself (BookmarkBackup): "u:NAME" is its path /NAME
            url = "http://127.0.0.1:" + port + "/" + url.substring(2);
        }
        boolean post = Proto.number(request, 2, 0) == 1;
        int width = (int) Proto.number(request, 5, 240);
        boolean images = Proto.number(request, 12, 1) != 0;
        StringBuilder query = new StringBuilder();
        List<String[]> fields = new ArrayList<>();
        boolean files = false;
        List<Object> params = request.get(3);
        if (params != null) {
            for (Object p : params) {
                Map<Integer, List<Object>> param = Proto.parse((byte[]) p);
                String name = nullToEmpty(Proto.string(param, 1));
                String value = nullToEmpty(Proto.string(param, 2));
                // clientAction names the control the user pressed, for this server only.
                if (name.equals("clientAction")) {
                    continue;
                }
                fields.add(new String[]{name, value});
                files |= value.startsWith(UPLOADED);
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        if (!post && query.length() > 0) {
            url += (url.indexOf('?') == -1 ? "?" : "&") + query;
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(true);
        String referer = Proto.string(request, 4);
        if (referer != null) {
            c.setRequestProperty("Referer", referer);
        }
        String agent = Proto.string(request, 9);
        if (agent != null && !agent.isEmpty()) {
            c.setRequestProperty("User-Agent", agent);
        }
        if (post && files) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            try (OutputStream out = c.getOutputStream()) {
                out.write(multipart(fields));
            }
        } else if (post) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(query.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        URL finalUrl = c.getURL();
        List<String[]> commands = new ArrayList<>();
        commands.add(new String[]{"set_para", "upload_href|1|127.0.0.1," + port + ",/upload"});
        // a page of this server adds a page command in the header X-Page-Command: name=value (URL-encoded, Latin-1)
        String own = c.getHeaderField("X-Page-Command");
        if (own != null) {
            String[] command = own.split("=", 2);
            commands.add(new String[]{command[0], URLDecoder.decode(command[1], "ISO-8859-1")});
        }
        String html;
        if (code < 400 && !isPage(c.getContentType())) {
            // A file, not a page: its body is left unread and the page commands start the
            // client's own download of it.
            html = download(c, referer, post && finalUrl.toString().equals(url) ? query.toString() : null, commands);
            c.disconnect();
        } else {
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] data = in == null ? new byte[0] : readAll(in);
            html = data.length == 0 && code >= 400 ? "<p>" + code + " " + escape(c.getResponseMessage()) + "</p>"
                    : new String(data, charset(c.getContentType(), data));
        }
        List<Image> fetched = new ArrayList<>();
        PageOps ops = new PageOps(width, finalUrl, image -> {
            byte[] bytes = images ? fetchImage(image, width) : null;
            if (bytes == null) {
                return null;
            }
            fetched.add(new Image(image, bytes));
            return new int[]{image.width, image.height};
        });
        byte[] stream = ops.build(html, commands);

        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(answer);
        out.writeInt(20011);
        out.writeInt(stream.length);
        out.writeUTF(String.valueOf(c.getContentType()).contains("wml") ? "media:wml" : "media:xhtml");
        out.writeInt(ops.opCount);
        out.write(stream);
        for (Image image : fetched) {
            out.writeInt(10010);
            out.writeInt(image.bytes.length);
            out.writeUTF(Integer.toString(image.img.id));
            out.write(image.bytes);
        }
        out.writeInt(-1);
        System.out.println("page " + finalUrl + " -> " + ops.opCount + " ops, " + fetched.size() + " images");
        return new Object[]{"application/octet-stream", answer.toByteArray()};
    }

    /** A file field's value once its file is uploaded (Uploader.registerFile): the prefix of "file|upload://SN:ID:0". */
    private static final String UPLOADED = "file|upload://";
    private static final String BOUNDARY = "StandInFormBoundary";
    /** The chunked uploads (set by ChunkUploads.register). */
    ChunkUploads uploads;

    /** The form as multipart/form-data; a field naming an uploaded file carries that file's name and bytes. */
    private byte[] multipart(List<String[]> fields) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] field : fields) {
            File file = null;
            if (field[1].startsWith(UPLOADED)) {
                String[] parts = field[1].substring(UPLOADED.length()).split(":");
                file = parts.length > 1 && uploads != null ? uploads.find(parts[1]) : null;
            }
            String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"";
            if (file != null) {
                head += "; filename=\"" + file.getName().substring(file.getName().indexOf('-') + 1)
                        + "\"\r\nContent-Type: application/octet-stream";
            }
            body.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file != null ? java.nio.file.Files.readAllBytes(file.toPath()) : field[1].getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    /** Whether the content type is one the page parser takes (none given: the page is tried). */
    private static boolean isPage(String type) {
        type = type == null ? "" : type.toLowerCase(Locale.ROOT);
        return type.isEmpty() || type.startsWith("text/") || type.contains("html") || type.contains("wml") || type.contains("xml");
    }

    /**
     * The answer for a file: the download commands PageLoader reads (download_type, dwurl,
     * dwreferer, dwfilename, dl_method, dl_bodydata and dl_headers for a form post, then dwcookie,
     * which starts the download), taken from the fetched answer; the page names the file, its
     * size and type.
     */
    private static String download(HttpURLConnection c, String referer, String postBody, List<String[]> commands) {
        String name = c.getHeaderField("Content-Disposition");
        Matcher m = Pattern.compile("(?i)filename=\"?([^\";]+)").matcher(name == null ? "" : name);
        if (m.find()) {
            name = m.group(1).trim();
        } else {
            String path = c.getURL().getPath();
            try {
                name = java.net.URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
            } catch (Exception e) {
                name = path.substring(path.lastIndexOf('/') + 1);
            }
        }
        StringBuilder cookie = new StringBuilder();
        List<String> cookies = c.getHeaderFields().get("Set-Cookie");
        if (cookies != null) {
            for (String s : cookies) {
                cookie.append(cookie.length() > 0 ? "; " : "").append(s.split(";", 2)[0].trim());
            }
        }
        commands.add(new String[]{"download_type", "download_by_ucweb"});
        commands.add(new String[]{"dwurl", c.getURL().toString()});
        commands.add(new String[]{"dwreferer", nullToEmpty(referer)});
        commands.add(new String[]{"dwfilename", name});
        commands.add(new String[]{"dl_method", postBody != null ? "post" : "get"});
        if (postBody != null) {
            commands.add(new String[]{"dl_bodydata", postBody});
            commands.add(new String[]{"dl_headers", "Content-Type: application/x-www-form-urlencoded\r\n"});
        }
        commands.add(new String[]{"dwcookie", cookie.toString()});
        long size = c.getContentLengthLong();
        System.out.println("download " + c.getURL() + ": " + name + ", " + size + " bytes, " + c.getContentType());
        return "<html><head><title>" + escape(name) + "</title></head><body><p>" + escape(name) + "</p><p>"
                + (size >= 0 ? size + " bytes, " : "") + escape(String.valueOf(c.getContentType())) + "</p></body></html>";
    }

    private static String escape(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static final class Image {
        final PageOps.Img img;
        final byte[] bytes;
        Image(PageOps.Img img, byte[] bytes) {
            this.img = img;
            this.bytes = bytes;
        }
    }

    /** The image as PNG, scaled down to the page width; null when it cannot be read. */
    private static byte[] fetchImage(PageOps.Img img, int width) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(img.url).openConnection();
            if (c.getResponseCode() != 200) {
                return null;
            }
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(readAll(c.getInputStream())));
            if (image == null) {
                return null;
            }
            int w = image.getWidth();
            int h = image.getHeight();
            if (w > width) {
                h = Math.max(1, h * width / w);
                w = width;
                BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                scaled.getGraphics().drawImage(image.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
                image = scaled;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            img.width = w;
            img.height = h;
            return png.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static Charset charset(String contentType, byte[] data) {
        String name = null;
        Matcher m;
        if (contentType != null && (m = Pattern.compile("(?i)charset=\"?([-\\w.:]+)").matcher(contentType)).find()) {
            name = m.group(1);
        } else if ((m = Pattern.compile("(?i)<meta[^>]+charset=\"?([-\\w.:]+)").matcher(
                new String(data, 0, Math.min(data.length, 2048), StandardCharsets.ISO_8859_1))).find()) {
            name = m.group(1);
        }
        try {
            return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * The config-sync answer: header 92, 0, 0, 200 and twelve zero bytes, then the message of
     * Config.getRecords from the settings file: entry.NAME = data (a text entry), server_tag,
     * session_url, home_url, report_url, stat_url, priority, option.KEY = value (see value).
     */
    private Object[] configSync(byte[] body, HttpExchange exchange) throws IOException {
        Map<Integer, List<Object>> request = Proto.parse(message(body));
        System.out.println("config sync from client " + Proto.string(request, 1));
        Proto answer = new Proto();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("entry.")) {
                byte[] data = value(key).getBytes(StandardCharsets.UTF_8);
                answer.putMessage(1, new Proto().putString(1, key.substring(6)).putString(2, version(data))
                        .putInt(3, 86400).putInt(4, 0).putInt(5, 0).putInt(6, 0).putBytes(8, data));
            }
        }
        answer.putString(2, value("server_tag")).putString(3, value("session_url")).putString(4, value("home_url"))
                .putString(5, value("report_url")).putString(6, value("stat_url"));
        if (value("priority") != null) {
            answer.putInt(7, Integer.parseInt(value("priority")));
        }
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("option.")) {
                answer.putMessage(9, new Proto().putString(1, key.substring(7)).putString(2, value(key)));
            }
        }
        return new Object[]{"application/octet-stream", concat(header(92), answer.toByteArray())};
    }

    /** The speed-dial icon answer (kind 98): one entry per name asked for, without an icon. */
    private Object[] icons(byte[] body, HttpExchange exchange) throws IOException {
        Map<Integer, List<Object>> request = Proto.parse(message(body));
        Proto answer = new Proto();
        List<Object> entries = request.get(1);
        if (entries != null) {
            for (Object e : entries) {
                String name = Proto.string(Proto.parse((byte[]) e), 4);
                answer.putMessage(1, new Proto().putString(3, "").putString(4, name).putBytes(5, new byte[0]));
            }
        }
        return new Object[]{"application/octet-stream", concat(header(98), answer.toByteArray())};
    }

    /** A setting; "${port}" is this server's port, "${site}" the local site (system property "site"). */
    private String value(String key) {
        String v = settings.getProperty(key);
        return v == null ? null : v.replace("${port}", Integer.toString(port)).replace("${site}", System.getProperty("site", "127.0.0.1:8080"));
    }

    private static String version(byte[] data) {
        return String.format("%08x", java.util.Arrays.hashCode(data));
    }

    private static byte[] header(int kind) {
        byte[] header = new byte[16];
        header[0] = (byte) kind;
        header[3] = (byte) 200;
        return header;
    }

    /** Statistics: i16 n + n×i64 counters, then the two tables (see Network.sendStats). */
    private static void logStats(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        Map<Integer, Long> counters = new LinkedHashMap<>();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            long v = in.readLong();
            if (v != 0) {
                counters.put(100 + i, v);
            }
        }
        System.out.println("statistics: " + counters);
    }

    // ---------------------------------------------------------------- plumbing

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
