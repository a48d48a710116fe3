package proxystub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the cloud ("offline") download service of the download manager (DownloadScreen's
 * worker, kind-1 items). The client posts "UCLX", version 2, type 1, ten zero bytes and the gzip
 * of a message of repeated tasks [1] {[1] id, [2] type, [3] name (the server's task key), [4] url,
 * [5] cookie, [6] referer, [7] file name, [8] size, [9] size on the phone, [10] state, [11] count}
 * (Config.wrapRecord and the new*Record builders). Types: 1 list, 2 add, 3 remove (state 1: the
 * stored file too), 4 fetch again, 5 stop the fetch, 6 rename.
 *
 * The service keeps the task list and fetches each added URL over HTTP (with the task's cookie
 * and referer) into its folder; GET FILE_PATH?key=K gives a stored file back, so "download to
 * phone" and "play" of a finished task fetch it from here.
 *
 * The answer (read by DownloadScreen.parseResponse against Config.readRoot): "UCLX", 2, 1, ten
 * zero bytes, then the message framed as XorCipher.verify expects (109 57 48 1, 4 seed bytes,
 * the XORed message, 2 checksum bytes): [1] list {[1] repeated item {[1] key, [2] state (0 done,
 * 1 waiting, 2 fetching, 3 failed), [3] error code, [4] file path, [5] url, [6] cookie,
 * [7] referer, [8] file name, [9] size, [10] start time (s), [11] seconds left, [12] play state,
 * [13] percent done, [16] size as text}}, [2] repeated result {[2] code (0), [3] task id, [5] task
 * count}.
 */
final class CloudDownloads implements ProxyServer.FrameHandler {
    /** The path the stored files are served under. */
    static final String FILE_PATH = "/cloud/file";
    /** The page where a URL is added: the cloud tab links to it (the list's [3] {[1] text, [2] address}). */
    static final String ADD_PATH = "/cloud/add";

    /** One task of the list. */
    private static final class Task {
        final String key;
        String url;
        String cookie;
        String referer;
        String fileName;
        int state = 1;
        int error;
        long size;
        long done;
        long startTime;
        int secondsLeft;
        int playState;
        volatile Thread fetcher;
        File file;

        Task(String key) {
            this.key = key;
        }
    }

    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final File folder;
    private final int port;
    private int nextKey = 1;

    CloudDownloads(File folder, int port) {
        this.folder = folder;
        this.port = port;
        folder.mkdirs();
    }

    /**
     * Answers "UCLX/1" frames posted to the proxy address and serves the stored files. The folder
     * is the system property cloud.dir (default: cloud-files in the temporary folder).
     */
    static void register(ProxyServer proxy) {
        CloudDownloads cloud = new CloudDownloads(new File(System.getProperty("cloud.dir",
                new File(System.getProperty("java.io.tmpdir"), "cloud-files").getPath())), proxy.port);
        proxy.registerFrame("UCLX/1", cloud);
        proxy.register(FILE_PATH, cloud::serveFile);
        proxy.register(ADD_PATH, cloud::addPage);
    }

    @Override
    public Object[] handle(byte[] body, HttpExchange exchange) throws IOException {
        Proto results = new Proto();
        List<Object> requests = Proto.parse(ProxyServer.message(body)).get(1);
        synchronized (tasks) {
            if (requests != null) {
                for (Object r : requests) {
                    Map<Integer, List<Object>> request = Proto.parse((byte[]) r);
                    String id = Proto.string(request, 1);
                    int type = (int) Proto.number(request, 2, 0);
                    run(type, request);
                    System.out.println("cloud: task " + id + " type " + type);
                    results.putMessage(2, new Proto().putInt(2, 0).putString(3, id).putInt(5, tasks.size()));
                }
            }
            // The empty next-page URL keeps the list message non-empty, so the client also
            // takes an empty list as the whole list.
            Proto list = new Proto().putString(2, "");
            for (Task task : tasks.values()) {
                list.putMessage(1, item(task));
            }
            list.putMessage(3, new Proto().putString(1, "Add a download").putString(2, "http://127.0.0.1:" + port + ADD_PATH));
            Proto answer = new Proto().putMessage(1, list);
            byte[] message = concat(answer.toByteArray(), results.toByteArray());
            byte[] header = new byte[16];
            System.arraycopy("UCLX".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 4);
            header[4] = 2;
            header[5] = 1;
            return new Object[]{"application/octet-stream", concat(header, frame(message))};
        }
    }

    private void run(int type, Map<Integer, List<Object>> request) {
        String key = Proto.string(request, 3);
        Task task = key == null ? null : tasks.get(key);
        switch (type) {
            case 2: {
                task = new Task(Integer.toString(nextKey++));
                task.url = Proto.string(request, 4);
                task.cookie = Proto.string(request, 5);
                task.referer = Proto.string(request, 6);
                task.fileName = Proto.string(request, 7);
                task.size = Proto.number(request, 8, 0);
                task.playState = (int) Proto.number(request, 10, 0);
                tasks.put(task.key, task);
                fetch(task);
                break;
            }
            case 3:
                if (task != null) {
                    tasks.remove(task.key);
                    stop(task);
                    if (Proto.number(request, 10, 0) == 1 && task.file != null) {
                        task.file.delete();
                    }
                }
                break;
            case 4:
                if (task != null) {
                    stop(task);
                    fetch(task);
                }
                break;
            case 5:
                if (task != null && task.state != 0) {
                    stop(task);
                    task.state = 3;
                }
                break;
            case 6:
                if (task != null) {
                    task.fileName = Proto.string(request, 7);
                }
                break;
            default:
                break;
        }
    }

    private Proto item(Task task) {
        int percent = task.size > 0 ? (int) (task.done * 100 / task.size) : 0;
        return new Proto().putString(1, task.key).putInt(2, task.state).putInt(3, task.error)
                .putString(4, task.file == null ? null : task.file.getPath())
                .putString(5, task.state == 0 ? fileUrl(task) : task.url)
                .putString(6, task.cookie).putString(7, task.referer).putString(8, task.fileName)
                .putInt(9, task.size).putInt(10, task.startTime / 1000).putInt(11, task.secondsLeft)
                .putInt(12, task.playState).putInt(13, percent).putString(16, Long.toString(task.done));
    }

    /** Where the client fetches a finished task from; the client appends "&play_code=..." to it. */
    private String fileUrl(Task task) {
        try {
            return "http://127.0.0.1:" + port + FILE_PATH + "?key=" + URLEncoder.encode(task.key, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void fetch(Task task) {
        task.state = 1;
        task.error = 0;
        task.done = 0;
        task.startTime = System.currentTimeMillis();
        Thread t = new Thread(() -> download(task), "cloud-" + task.key);
        task.fetcher = t;
        t.setDaemon(true);
        t.start();
    }

    private static void stop(Task task) {
        Thread t = task.fetcher;
        task.fetcher = null;
        if (t != null) {
            t.interrupt();
        }
    }

    /** Fetches the task's URL into the folder, keeping size, progress and time left current. */
    private void download(Task task) {
        Thread self = Thread.currentThread();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(task.url).openConnection();
            c.setInstanceFollowRedirects(true);
            if (task.cookie != null && !task.cookie.isEmpty()) {
                c.setRequestProperty("Cookie", task.cookie);
            }
            if (task.referer != null && !task.referer.isEmpty()) {
                c.setRequestProperty("Referer", task.referer);
            }
            int code = c.getResponseCode();
            if (code != 200) {
                finish(task, self, 3, code);
                return;
            }
            synchronized (tasks) {
                if (task.fetcher != self) {
                    return;
                }
                if (c.getContentLengthLong() > 0) {
                    task.size = c.getContentLengthLong();
                }
                if (task.fileName == null || task.fileName.isEmpty()) {
                    String path = c.getURL().getPath();
                    task.fileName = path.substring(path.lastIndexOf('/') + 1);
                }
                task.file = new File(folder, task.key + "-" + safeName(task.fileName));
                task.state = 2;
            }
            long started = System.currentTimeMillis();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(task.file)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (task.fetcher != self) {
                        return;
                    }
                    out.write(buf, 0, n);
                    synchronized (tasks) {
                        task.done += n;
                        long elapsed = Math.max(1, System.currentTimeMillis() - started);
                        task.secondsLeft = task.size > task.done
                                ? (int) ((task.size - task.done) * elapsed / task.done / 1000) : 0;
                    }
                }
            }
            synchronized (tasks) {
                if (task.size <= 0) {
                    task.size = task.done;
                }
            }
            finish(task, self, 0, 0);
        } catch (IOException e) {
            finish(task, self, 3, 1);
        }
    }

    private void finish(Task task, Thread self, int state, int error) {
        synchronized (tasks) {
            if (task.fetcher == self) {
                task.state = state;
                task.error = error;
                task.secondsLeft = 0;
                task.fetcher = null;
                System.out.println("cloud: task " + task.key + (state == 0 ? " fetched " + task.done + " bytes" : " failed " + error));
            }
        }
    }

    /**
     * GET ADD_PATH: a form asking for the URL; GET ADD_PATH?url=U[&file=F&cookie=C&referer=R]: a
     * page with the link the client adds the task from (DownloadScreen.addFromLink):
     * "ext:dwo_new:name|url|file name|size|cookie|referer", the name and file name from the URL
     * when not given.
     */
    private void addPage(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String url = query.get("url");
        String html;
        if (url == null || url.trim().isEmpty()) {
            html = "<html><head><title>Cloud download</title></head><body><form action=\"" + ADD_PATH + "\" method=\"get\">"
                    + "<p>Address:</p><input type=\"text\" name=\"url\" value=\"http://\"/><input type=\"submit\" value=\"Add\"/></form></body></html>";
        } else {
            url = url.trim();
            String file = query.get("file");
            if (file == null || file.isEmpty()) {
                String path = new URL(url).getPath();
                file = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
            }
            file = safeName(file);
            String link = "ext:dwo_new:" + encode(file) + "|" + encode(url) + "|" + file + "|0|"
                    + encode(query.get("cookie")) + "|" + encode(query.get("referer"));
            html = "<html><head><title>Cloud download</title></head><body><p>" + escape(file) + "</p><p><a href=\""
                    + escape(link) + "\">Download in the cloud</a></p></body></html>";
        }
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        ProxyServer.reply(exchange, 200, "text/html; charset=utf-8", body);
    }

    /**
     * The add page for the download list's "download in the cloud" row, whose address (opened
     * through the proxy) is "ext:dl_by_netdisk:url|file name|cookie|referer".
     */
    static String addUrl(int port, String address) throws IOException {
        String[] f = address.substring(address.indexOf(':', 4) + 1).split("\\|", -1);
        String[] names = {"url", "file", "cookie", "referer"};
        StringBuilder sb = new StringBuilder("http://127.0.0.1:" + port + ADD_PATH);
        for (int i = 0; i < names.length && i < f.length; i++) {
            sb.append(i == 0 ? '?' : '&').append(names[i]).append('=').append(encode(f[i]));
        }
        return sb.toString();
    }

    private static String encode(String s) throws IOException {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** GET FILE_PATH?key=K: the stored file of a finished task. */
    private void serveFile(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String key = null;
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("key=")) {
                    key = URLDecoder.decode(pair.substring(4), "UTF-8");
                }
            }
        }
        Task task;
        synchronized (tasks) {
            task = key == null ? null : tasks.get(key);
        }
        if (task == null || task.state != 0 || task.file == null || !task.file.isFile()) {
            ProxyServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + task.fileName + "\"");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, task.file.length() == 0 ? -1 : task.file.length());
        try (InputStream in = new FileInputStream(task.file); OutputStream out = exchange.getResponseBody()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    private static String safeName(String name) {
        String s = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        return s.isEmpty() ? "file" : s;
    }

    /**
     * The frame XorCipher.verify checks (with the client's key table, all zeros): 109 57 48 1,
     * four seed bytes, the data XORed with a key that steps every 8 bytes, then the XOR of all
     * data bytes under the first two key bytes.
     */
    static byte[] frame(byte[] data) {
        int[] work = new int[8];
        byte[] seed = new byte[8];
        int s = new Random().nextInt();
        seed[0] = (byte) (s >> 24);
        seed[1] = (byte) (s >> 16);
        seed[2] = (byte) (s >> 8);
        seed[3] = (byte) s;
        seed[4] = (byte) ((seed[0] + 87) % 256);
        seed[5] = (byte) ((seed[1] + 29) % 256);
        seed[6] = (byte) ((seed[2] + 171) % 256);
        seed[7] = (byte) ((seed[3] + 148) % 256);
        byte[] out = new byte[data.length + 10];
        out[0] = 109;
        out[1] = 57;
        out[2] = 48;
        out[3] = 1;
        System.arraycopy(seed, 0, out, 4, 4);
        int checksum = 0;
        for (int i = 0; i < data.length; i++) {
            if (i % 8 == 0) {
                for (int k = 0; k < 8; k++) {
                    work[k] = (work[k] + seed[k]) % 256;
                }
            }
            int b = data[i] & 0xff;
            out[i + 8] = (byte) (b ^ work[i % 8]);
            checksum ^= b;
        }
        out[data.length + 8] = (byte) (checksum ^ work[0]);
        out[data.length + 9] = (byte) (checksum ^ work[1]);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
