package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A form with a file field (enctype multipart/form-data), with JSR-75 on a temp folder: the field
 * opens the file picker, the picked file is sent direct as multipart, or through the proxy
 * stand-in in chunks to its upload service first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest {
    /**
     * 45000 bytes filled from a fixed seed (18), so every run sends the same data.
     */
    private static final byte[] DATA = new byte[45000];
    private static File root;
    private static File uploads;
    /**
     * Written by the server's handler thread and polled from the test thread, hence volatile.
     */
    private static volatile byte[] posted;
    private static volatile String postedType;

    @BeforeClass
    public static void start() throws Exception {
        new java.util.Random(18).nextBytes(DATA);
        root = Files.createTempDirectory("fsroot").toFile();
        // The file sits in folder e under the file-system root, the folder pick enters.
        new File(root, "e").mkdir();
        Files.write(new File(root, "e/data.bin").toPath(), DATA);
        uploads = Files.createTempDirectory("uploads").toFile();
        // ChunkUploads reads upload.dir only once, when it registers, so this is set before the
        // phone starts.
        System.setProperty("upload.dir", uploads.getPath());
        Phone.start(root.getAbsolutePath());
        serve("/form.html", "text/html", "<html><head><title>Upload</title></head><body>"
                + "<form action=\"post\" method=\"post\" enctype=\"multipart/form-data\">"
                + "<input type=\"text\" name=\"t\" value=\"hi\"/><br/><input type=\"file\" name=\"f1\"/><br/>"
                + "<input type=\"submit\" value=\"Send\"/></form></body></html>");
        site.createContext("/post", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            postedType = exchange.getRequestHeaders().getFirst("Content-Type");
            posted = body;
            byte[] page = "<html><body><p>Form sent.</p></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    @Before
    public void clear() {
        // Each test waits for posted to be non-null, so a body left by the test before must not
        // count.
        posted = null;
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read gives -1 at the end; with an 8192-byte buffer it never gives 0.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The record type of the focused element, or -1. */
    private static int focused() throws Throwable {
        Object page = currentPage();
        byte[] data = (byte[]) call(page, page.getClass(), "cursorBytes", new Class<?>[0]);
        // The first byte of the cursor's data is the element's record type; no data means nothing
        // is focused.
        return data == null ? -1 : data[0];
    }

    /** Opens the form page in the mode (0 proxy, 1 direct) and moves the focus to the element type. */
    private static void openForm(int proxyMode) throws Throwable {
        // Set before openUrl, so this load and the form's submission both go the chosen way.
        appClass("unnamed.SettingsStore").getField("proxyMode").setByte(null, (byte) proxyMode);
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "form.html", 0);
        waitForPage(base + "form.html", "");
        Thread.sleep(500);
    }

    private static void focus(int type) throws Throwable {
        // At most 8 presses of -2, each moving the focus on; the assert then fails if the type was
        // never reached.
        for (int i = 0; i < 8 && focused() != type; i++) {
            press(-2);
        }
        assertEquals(type, focused());
    }

    /** Select on the file field opens the picker; in it, the folder e and then the file are selected. */
    private static void pick(String file) throws Throwable {
        focus(6);
        press(-5);
        Object browser = waitForList();
        if (get(app(), "dialog") != null) {
            press(-5);  // the picker's hint
        }
        // Only at the root is folder e entered first; a picker that opens elsewhere must already
        // list the file.
        if ("/".equals(get(browser, "text"))) {
            choose(browser, "e");
            browser = waitForList();
        }
        choose(browser, file);
    }

    private static Object waitForList() throws Throwable {
        for (int i = 0; i < 50; i++) {
            Object page = frontPage();
            // The list counts as shown once the front page is ext:fls with a listener; after 300
            // ms the listener is read again from the front page as it is then.
            if ("ext:fls".equals(get(page, "url")) && get(page, "pageListener") != null) {
                Thread.sleep(300);
                return get(frontPage(), "pageListener");
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no file list");
    }

    private static void choose(Object browser, String row) throws Throwable {
        for (int i = 0; i < 8 && !row.equals(call(browser, browser.getClass(), "selectedName", new Class<?>[0])); i++) {
            press(-2);
        }
        assertEquals(row, call(browser, browser.getClass(), "selectedName", new Class<?>[0]));
        press(-5);
        Thread.sleep(500);
    }

    private static void submit() throws Throwable {
        // 13 and 17 are both taken as the submit element's type.
        for (int i = 0; i < 8 && focused() != 13 && focused() != 17; i++) {
            press(-2);
        }
        press(-5);
        // Up to 100 × 100 ms, 10 seconds in all, for the server to get the form.
        for (int i = 0; i < 100 && posted == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(posted);
    }

    /** The bytes of the part whose headers hold the marker, from a multipart body. */
    private static byte[] part(byte[] body, String marker) {
        // ISO-8859-1 maps each byte to one char, so indexes found in the text are byte offsets
        // into body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf(marker);
        // On failure the message is the whole body.
        assertTrue(text, at >= 0);
        int from = text.indexOf("\r\n\r\n", at) + 4;
        // The first line of a multipart body is its delimiter line, '--' included, so the part
        // ends before CRLF and that line.
        String boundary = text.substring(0, text.indexOf("\r\n"));
        int to = text.indexOf("\r\n" + boundary, from);
        return Arrays.copyOfRange(body, from, to);
    }

    /** Direct mode: the picked file's bytes reach the form's server unchanged in the multipart body. */
    @Test
    public void a_sendsThePickedFileDirect() throws Throwable {
        openForm(1);
        pick("data.bin");
        submit();
        assertTrue(postedType, postedType.startsWith("multipart/form-data"));
        assertArrayEquals(DATA, part(posted, "filename=\"data.bin\""));
        assertEquals("hi", new String(part(posted, "name=\"t\""), StandardCharsets.UTF_8));
    }

    /** Through the proxy stand-in the file goes in chunks to its upload service first. */
    @Test
    public void b_uploadsInChunksThroughTheProxy() throws Throwable {
        openForm(0);
        pick("data.bin");
        submit();
        // Test a runs first (name order) and sends direct, writing nothing here, so exactly one
        // ID-data.bin is expected.
        File[] files = uploads.listFiles((dir, name) -> name.endsWith("-data.bin"));
        assertEquals(1, files.length);
        assertArrayEquals(DATA, Files.readAllBytes(files[0].toPath()));
        // The form's server still gets the whole file in the multipart body.
        assertArrayEquals(DATA, part(posted, "filename=\"data.bin\""));
    }

    /** With no file picked the form is sent with the field empty: a plain part of no value. */
    @Test
    public void c_sendsAnEmptyFieldWithNoFile() throws Throwable {
        openForm(1);
        // No pick: the form is sent straight after it opens.
        submit();
        assertEquals("", new String(part(posted, "name=\"f1\""), StandardCharsets.UTF_8));
    }
}
