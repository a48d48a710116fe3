package proxystub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the server's bookmark page "u:bsc" (the bookmark list's Add button and its Options
 * row 5; ProxyServer serves "u:NAME" from its path /NAME). The client sends its list with the
 * request, as BookmarkPage.serializeBookmarks writes it (parameters "favorec": rows
 * "id|parent|name|url|direct" ending in '`', the first row a header), and this service keeps it.
 * A client that sends no rows (a new phone) gets the kept list back. Either way the page answers
 * with the page command favorec (ProxyServer: header X-Page-Command), the list gzip-compressed,
 * one byte per char, as BookmarkPage.importData reads it.
 */
final class BookmarkBackup {
    static final String PATH = "/bsc";

    /** The rows kept, the header first. */
    private String kept = "";

    static void register(ProxyServer proxy) {
        proxy.register(PATH, new BookmarkBackup()::page);
    }

    private void page(HttpExchange exchange) throws IOException {
        StringBuilder sent = new StringBuilder();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("favorec=")) {
                    sent.append(URLDecoder.decode(pair.substring(8), "UTF-8"));
                }
            }
        }
        String list;
        synchronized (this) {
            if (rows(sent.toString()) > 0) {
                kept = sent.toString();
            }
            list = kept;
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
            gzip.write(list.getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().add("X-Page-Command",
                "favorec=" + URLEncoder.encode(new String(packed.toByteArray(), StandardCharsets.ISO_8859_1), "ISO-8859-1"));
        String html = "<html><head><title>Bookmarks</title></head><body><p>" + rows(list)
                + " bookmarks and folders are kept on the server.</p></body></html>";
        ProxyServer.reply(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        System.out.println("bookmarks: " + rows(list) + " rows kept");
    }

    /** The rows of a list, its header not counted. */
    private static int rows(String list) {
        int rows = 0;
        for (String row : list.split("`")) {
            if (!row.isEmpty() && Character.isDigit(row.charAt(0))) {
                rows++;
            }
        }
        return rows;
    }
}
