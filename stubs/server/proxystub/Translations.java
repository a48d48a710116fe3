package proxystub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the translation page that the translator form (BY.belsalor.midlet.GT) reads, at
 * /m?hl=ru&sl=FROM&tl=TO&ie=UTF-8&prev=_m&q=TEXT (the client's Translate-Url setting points GT at
 * this server). It does NOT translate: the answer is the text of q as it came, marked with the
 * languages asked for, "[FROM-TO] TEXT", in the markup GT reads: a UTF-8 page whose first
 * "charset=" names its encoding and whose result sits in the first div dir="ltr" class="t0".
 */
final class Translations {
    private Translations() {
    }

    static void register(ProxyServer proxy) {
        proxy.register("/m", Translations::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String result = "[" + query.get("sl") + "-" + query.get("tl") + "] "
                + query.getOrDefault("q", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        System.out.println("translation: " + result);
        String page = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>"
                + "<div dir=\"ltr\" class=\"t0\">" + result + "</div></body></html>";
        ProxyServer.reply(exchange, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
