package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Forms, WML tasks and variables, and page styles on directly loaded pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormTest {
    /** What the form server received: "GET query" or "POST body". */
    static final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
        Class<?> settings = appClass("unnamed.SettingsStore");
        settings.getField("proxyMode").setByte(null, (byte) 1);
        // logins (a form with one password) are not offered for remembering: that question is another job
        settings.getField("historyMode").setInt(null, 2);
        site.createContext("/got", exchange -> {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestMethod() + " " + ("GET".equals(exchange.getRequestMethod())
                    ? exchange.getRequestURI().getRawQuery() : body));
            byte[] page = "<html><body><p>Received.</p></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    static String form(String method) {
        return "<html><body><p>Form " + method + "</p><form action=\"got\" method=\"" + method + "\">"
                + "<input type=\"text\" name=\"t\" value=\"old\"/><br/>"
                + "<input type=\"password\" name=\"p\"/><br/>"
                + "<textarea name=\"a\">x</textarea><br/>"
                + "<input type=\"radio\" name=\"r\" value=\"r1\" checked=\"checked\"/>"
                + "<input type=\"radio\" name=\"r\" value=\"r2\"/><br/>"
                + "<input type=\"checkbox\" name=\"c\" value=\"on\"/><br/>"
                + "<input type=\"hidden\" name=\"h\" value=\"hid\"/>"
                + "<select name=\"s\"><option value=\"s1\">One</option><option value=\"s2\">Two</option></select><br/>"
                + "<input type=\"submit\" value=\"Send\"/></form></body></html>";
    }

    /** Moves the focus down to the next record of the type. */
    static void focus(Object page, int type) throws Throwable {
        for (int i = 0; i < 12; i++) {
            press(-2);
            byte[] focused = (byte[]) call(page, page.getClass(), "cursorBytes", new Class<?>[0]);
            if (focused != null && focused[0] == type) {
                return;
            }
        }
        throw new AssertionError("no record of type " + type);
    }

    /** Opens the form, types into its fields, ticks the second radio and the checkbox, sends it and returns what the server got. */
    static String fillAndSend(String method) throws Throwable {
        serve("/form-" + method + ".html", "text/html", form(method));
        Object app = app();
        call(app, app.getClass(), "openUrl", new Class<?>[]{String.class, int.class}, base + "form-" + method + ".html", 0);
        Object page = waitForPage(base + "form-" + method + ".html", "Form " + method);
        // the text field and the password are edited inline over the field; Select ends the editing
        focus(page, 7);
        press(-5);
        type("new");
        press(-5);
        focus(page, 7);
        press(-5);
        type("pw");
        press(-5);
        // a textarea opens the native editor (GT); its OK command goes to the app, its listener
        focus(page, 7);
        press(-5);
        Object gt = Display.getDisplay(midlet).getCurrent();
        assertEquals("BY.belsalor.midlet.GT", gt.getClass().getName());
        onEventThread(() -> {
            try {
                call(gt, gt.getClass(), "setString", new Class<?>[]{String.class}, "two words");
                call(app, app.getClass(), "commandAction", new Class<?>[]{Command.class, Displayable.class},
                        get(app, "okCommand"), gt);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        for (int i = 0; i < 50 && Display.getDisplay(midlet).getCurrent() != app; i++) {
            Thread.sleep(100);
        }
        focus(page, 5);
        focus(page, 5);
        press(-5);
        focus(page, 4);
        press(-5);
        focus(page, 13);
        press(-5);
        return received.poll(10, TimeUnit.SECONDS);
    }

    /** Text typed into a text field, a password and a textarea is sent with the radio, checkbox, hidden and select values. */
    @Test
    public void a_typedTextIsSentByGet() throws Throwable {
        assertEquals("GET t=oldnew&p=pw&a=two+words&r=r2&c=on&h=hid&s=s1", fillAndSend("get"));
    }

    /** The same form sent by POST: the values go in the body. */
    @Test
    public void b_typedTextIsSentByPost() throws Throwable {
        assertEquals("POST t=oldnew&p=pw&a=two+words&r=r2&c=on&h=hid&s=s1", fillAndSend("post"));
    }
}
