package proxystub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the chunked upload service of form file fields (Uploader). The address reaches the
 * client in the page command set_para ("upload_href|sn|127.0.0.1,port,/upload"), and each chunk
 * is a POST to /upload?sn=SN&session=ID&boundary=B&seq=N&end=0|1. The first chunk starts with
 * CRLF B CRLF, a u16 length (counting itself) and the block {1, UTF "filename", UTF name}; the
 * last ends with CRLF B CRLF; the rest is file data. The data is written to the upload folder
 * (system property upload.dir, default: uploads in the temporary folder) as "ID-name", and every
 * chunk taken is answered with the header upload_rst: 0 (1 for a chunk out of order). A chunk
 * sent again after a lost answer is answered 0 and not written twice.
 */
final class ChunkUploads {
    /** An upload in progress: its file and the seq expected next. */
    private static final class Upload {
        OutputStream out;
        File file;
        int nextSeq;
        long bytes;
    }

    private final Map<String, Upload> uploads = new HashMap<>();
    private final File folder;

    ChunkUploads(File folder) {
        this.folder = folder;
        folder.mkdirs();
    }

    static void register(ProxyServer proxy) {
        ChunkUploads uploads = new ChunkUploads(new File(System.getProperty("upload.dir",
                new File(System.getProperty("java.io.tmpdir"), "uploads").getPath())));
        proxy.uploads = uploads;
        proxy.register("/upload", uploads::handle);
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = ProxyServer.readAll(exchange.getRequestBody());
        String result = take(query.get("sn") + ":" + query.get("session"), query.get("session"),
                query.get("boundary"), parseInt(query.get("seq")), "1".equals(query.get("end")), body);
        exchange.getResponseHeaders().set("upload_rst", result);
        ProxyServer.reply(exchange, 200, "text/plain", new byte[0]);
    }

    private synchronized String take(String key, String session, String boundary, int seq, boolean end, byte[] body)
            throws IOException {
        Upload upload = uploads.get(key);
        if (upload != null && seq < upload.nextSeq) {
            return "0";
        }
        if (seq != (upload == null ? 0 : upload.nextSeq)) {
            return "1";
        }
        byte[] mark = ("\r\n" + boundary + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        int from = 0;
        int to = body.length;
        if (upload == null) {
            if (!startsWith(body, 0, mark)) {
                return "1";
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body, mark.length, body.length - mark.length));
            int length = in.readUnsignedShort();
            in.readByte();
            in.readUTF();
            String name = new File(in.readUTF()).getName().replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
            from = mark.length + length;
            upload = new Upload();
            upload.file = new File(folder, session + "-" + (name.isEmpty() ? "file" : name));
            upload.out = new FileOutputStream(upload.file);
            uploads.put(key, upload);
        }
        if (end && startsWith(body, body.length - mark.length, mark)) {
            to = body.length - mark.length;
        }
        upload.out.write(body, from, to - from);
        upload.bytes += to - from;
        upload.nextSeq++;
        if (end) {
            upload.out.close();
            uploads.remove(key);
            System.out.println("upload: " + upload.file + " (" + upload.bytes + " bytes)");
        }
        return "0";
    }

    /** The finished upload of the session (the file id of the client's "file|upload://SN:ID:0"), or null. */
    File find(String session) {
        File[] files = folder.listFiles((dir, name) -> name.startsWith(session + "-"));
        return files == null || files.length == 0 ? null : files[0];
    }

    private static boolean startsWith(byte[] data, int at, byte[] prefix) {
        return at >= 0 && data.length - at >= prefix.length
                && Arrays.equals(Arrays.copyOfRange(data, at, at + prefix.length), prefix);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
