package proxystub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a fetched HTML page into the op stream the client's PageLoader.processOps reads: op 32
 * (page size), 39 (title), 34 (commands), 1 text, 3 line break, 33 link + 12 link text (also a WML
 * anchor: its go, or prev as "ext:back"), 2 image,
 * 35 form (its enctype as flag 1: multipart), 5 text input, 6 file field, 4 button (kind 3 submit,
 * 2 reset, 1 plain)/checkbox/radio, 36 hidden field, 7 select + 37 options, 112 end. The layout is a plain line flow at an estimated glyph size.
 * Each op is u8 code, u16 parameter bytes, then parameters (u8 key + value): 20+ byte, 60+ int,
 * 80+ u16-length bytes, 100+ short, 0xFF end. Boxes are x<<20|y and w<<20|h.
 */
final class PageOps {
    static final int LINE = 16;
    static final int CHAR = 7;

    /** An image the page uses: its id (as in op 2) and absolute URL. */
    static final class Img {
        final int id;
        final String url;
        int width;
        int height;
        Img(int id, String url) {
            this.id = id;
            this.url = url;
        }
    }

    interface ImageSizer {
        /** Fetches the image; returns {width, height} or null when it is unusable. */
        int[] size(Img image);
    }

    private final ByteArrayOutputStream ops = new ByteArrayOutputStream();
    private final int width;
    private final URL base;
    private final ImageSizer sizer;
    final List<Img> images = new ArrayList<>();
    int opCount;
    private int x;
    private int y;
    private int lineHeight = LINE;
    private int nextId = 1;
    private int link = -1;
    private int form = 0;
    private int select = -1;
    private String title;

    PageOps(int width, URL base, ImageSizer sizer) {
        this.width = width;
        this.base = base;
        this.sizer = sizer;
    }

    private static final Pattern TOKEN = Pattern.compile("<!--.*?-->|<[!?][^>]*>|<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>|([^<]+)", Pattern.DOTALL);
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?");

    /** Builds the op stream of the page; commands are name/value pairs for op 34. */
    byte[] build(String html, List<String[]> commands) throws IOException {
        // a WML deck: only the card the address's fragment names, the first when there is none
        Matcher card = Pattern.compile("(?is)<card\\b([^>]*)>.*?</card\\s*>").matcher(html);
        for (boolean first = true; card.find(); first = false) {
            if (base.getRef() == null ? first : base.getRef().equals(attr(card.group(1), "id"))) {
                html = card.group();
                break;
            }
        }
        Matcher t = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        if (t.find() || (t = Pattern.compile("(?is)<card\\b[^>]*\\btitle\\s*=\\s*[\"']([^\"']*)").matcher(html)).find()) {
            title = decode(t.group(1)).trim();
        }
        html = html.replaceAll("(?is)<(script|style|head)\\b.*?</\\1\\s*>", " ");
        Matcher m = TOKEN.matcher(html);
        StringBuilder text = new StringBuilder();
        boolean pre = false;
        boolean inTextarea = false;
        String[] textarea = null;
        boolean inOption = false;
        String[] option = null;
        while (m.find()) {
            if (m.group(4) != null) {
                if (inTextarea) {
                    textarea[1] += decode(m.group(4));
                } else if (inOption) {
                    option[0] += decode(m.group(4));
                } else {
                    text.append(decode(m.group(4)));
                }
                continue;
            }
            if (m.group(2) == null) {
                continue;
            }
            String tag = m.group(2).toLowerCase(Locale.ROOT);
            boolean end = !m.group(1).isEmpty();
            String attrs = m.group(3);
            if (tag.equals("option") || tag.equals("select") || tag.equals("textarea")) {
                if (inOption) {
                    option(option);
                    inOption = false;
                }
            }
            if (!inTextarea && !inOption) {
                flushText(text.toString(), pre);
                text.setLength(0);
            }
            switch (tag) {
                case "br":
                    newLine(true);
                    break;
                case "p": case "div": case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
                case "li": case "tr": case "table": case "ul": case "ol": case "dl": case "dt": case "dd":
                case "blockquote": case "center": case "hr":
                    newLine(false);
                    break;
                case "pre":
                    newLine(false);
                    pre = !end;
                    break;
                case "td": case "th":
                    if (!end) {
                        space();
                    }
                    break;
                case "a":
                    if (end) {
                        link = -1;
                    } else {
                        String href = attr(attrs, "href");
                        link = href == null ? -1 : linkOp(absolute(href));
                    }
                    break;
                case "anchor":
                    // a WML anchor: the task inside it, <go href> or <prev/> (the client's "ext:back")
                    if (end) {
                        link = -1;
                    } else {
                        int close = html.indexOf("</anchor>", m.end());
                        String task = html.substring(m.end(), close == -1 ? html.length() : close);
                        Matcher go = Pattern.compile("(?is)<go\\b([^>]*)>").matcher(task);
                        String href = go.find() ? attr(go.group(1), "href") : null;
                        link = href != null ? linkOp(absolute(href)) : task.contains("<prev") ? linkOp("ext:back") : -1;
                    }
                    break;
                case "img":
                    if (!end) {
                        image(attr(attrs, "src"), attr(attrs, "alt"));
                    }
                    break;
                case "form":
                    newLine(false);
                    if (end) {
                        form = 0;
                    } else {
                        form = formOp(absolute(attr(attrs, "action") == null ? "" : attr(attrs, "action")),
                                "post".equalsIgnoreCase(attr(attrs, "method")) ? 1 : 0,
                                "multipart/form-data".equalsIgnoreCase(attr(attrs, "enctype")) ? 1 : 0);
                    }
                    break;
                case "input":
                    if (!end) {
                        input(attrs);
                    }
                    break;
                case "button":
                    if (!end) {
                        String value = attr(attrs, "value");
                        control(3, attr(attrs, "name"), value == null ? "Submit" : value, false);
                    }
                    break;
                case "textarea":
                    if (end) {
                        if (textarea != null) {
                            textInput(3, textarea[0], textarea[1], 0);
                        }
                        inTextarea = false;
                    } else {
                        textarea = new String[]{attr(attrs, "name"), ""};
                        inTextarea = true;
                    }
                    break;
                case "select":
                    if (end) {
                        select = -1;
                    } else {
                        selectOp(attr(attrs, "name"), attrs.toLowerCase(Locale.ROOT).contains("multiple"));
                    }
                    break;
                case "option":
                    if (!end && select != -1) {
                        String value = attr(attrs, "value");
                        option = new String[]{"", value, attrs.toLowerCase(Locale.ROOT).contains("selected") ? "1" : "0"};
                        inOption = true;
                    }
                    break;
                default:
                    break;
            }
        }
        if (inOption) {
            option(option);
        }
        flushText(text.toString(), pre);
        newLine(false);
        byte[] body = ops.toByteArray();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        // op 32: page width and height, view height, initial viewport 0,0
        op(out, 32, p -> {
            p.i(0, box(width, y));
            p.i(2, y);
            p.i(3, 0);
        });
        if (title != null && !title.isEmpty()) {
            op(out, 39, p -> p.b(0, utf8(title)));
        }
        for (String[] c : commands) {
            op(out, 34, p -> {
                p.b(0, utf8(c[0]));
                p.b(1, utf8(c[1]));
            });
        }
        out.write(body);
        op(out, 112, p -> { });
        opCount += 2 + commands.size() + (title != null && !title.isEmpty() ? 1 : 0);
        return all.toByteArray();
    }

    // ---------------------------------------------------------------- layout

    /** Ends the line: op 3, a line break over the rest of the line (PageLoader: Page.newLine). */
    private void newLine(boolean always) {
        if (always || x > 0) {
            final int box0 = box(x, y);
            final int box1 = box(Math.max(1, width - x), lineHeight);
            emit(3, p -> {
                p.i(0, box0);
                p.i(1, box1);
            });
            y += lineHeight;
            x = 0;
            lineHeight = LINE;
        }
    }

    private void space() {
        if (x > 0) {
            x += CHAR;
        }
    }

    private int place(int w, int h) {
        if (x > 0 && x + w > width) {
            newLine(true);
        }
        int at = x;
        x += w;
        lineHeight = Math.max(lineHeight, h);
        return at;
    }

    private static int textWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += s.charAt(i) < 0x2e80 ? CHAR : 2 * CHAR;
        }
        return w;
    }

    private void flushText(String raw, boolean pre) {
        if (pre) {
            String[] lines = raw.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    newLine(true);
                }
                words(lines[i]);
            }
            return;
        }
        String s = raw.replaceAll("[\\s\\u00a0]+", " ");
        if (x == 0) {
            s = s.replaceAll("^ ", "");
        }
        if (s.trim().isEmpty()) {
            if (!s.isEmpty() && x > 0) {
                space();
            }
            return;
        }
        words(s);
    }

    /** Emits text in runs that fit the line, breaking at spaces (or anywhere in a long word). */
    private void words(String s) {
        while (!s.isEmpty()) {
            int room = Math.max(width - x, CHAR);
            int fit = 0;
            int w = 0;
            int lastSpace = -1;
            while (fit < s.length()) {
                int cw = s.charAt(fit) < 0x2e80 ? CHAR : 2 * CHAR;
                if (w + cw > room) {
                    break;
                }
                if (s.charAt(fit) == ' ') {
                    lastSpace = fit;
                }
                w += cw;
                fit++;
            }
            if (fit < s.length()) {
                if (lastSpace > 0) {
                    fit = lastSpace + 1;
                } else if (x > 0) {
                    newLine(true);
                    continue;
                } else if (fit == 0) {
                    fit = 1;
                }
            }
            String run = s.substring(0, fit);
            s = s.substring(fit);
            textOp(run);
            if (!s.isEmpty()) {
                newLine(true);
            }
        }
    }

    // ---------------------------------------------------------------- ops

    private void textOp(String run) {
        int w = textWidth(run);
        int at = place(w, LINE);
        final int box0 = box(at, y);
        final int box1 = box(w, LINE);
        final int id = link;
        emit(id == -1 ? 1 : 12, p -> {
            p.i(0, box0);
            p.i(1, box1);
            p.b(0, utf8(run));
            if (id != -1) {
                p.s(0, id);
            }
        });
    }

    private int linkOp(String href) {
        final int id = nextId++;
        emit(33, p -> {
            p.b(0, utf8(href));
            p.s(0, id);
        });
        return id;
    }

    private void image(String src, String alt) {
        if (src == null) {
            if (alt != null) {
                textOp(alt);
            }
            return;
        }
        Img img = new Img(nextId++, absolute(src));
        int[] size = sizer.size(img);
        if (size == null) {
            if (alt != null && !alt.isEmpty()) {
                textOp("[" + alt + "]");
            }
            return;
        }
        images.add(img);
        int at = place(size[0], size[1]);
        final int box0 = box(at, y);
        final int box1 = box(size[0], size[1]);
        final int linkId = link;
        emit(2, p -> {
            p.i(0, box0);
            p.i(1, box1);
            p.s(0, img.id);
            p.b(0, utf8(img.url));
            if (alt != null) {
                p.b(1, utf8(alt));
            }
            p.s(1, linkId);
        });
    }

    private int formOp(String action, int method, int multipart) {
        final int id = nextId++;
        emit(35, p -> {
            p.s(0, id);
            p.b(0, utf8(action));
            p.y(0, method);
            p.y(1, multipart);
        });
        return id;
    }

    private void input(String attrs) {
        String type = attr(attrs, "type");
        type = type == null ? "text" : type.toLowerCase(Locale.ROOT);
        String name = attr(attrs, "name");
        String value = attr(attrs, "value");
        switch (type) {
            case "hidden": {
                final int formId = form;
                emit(36, p -> {
                    p.s(0, formId);
                    p.b(0, utf8(name == null ? "" : name));
                    p.b(1, utf8(value == null ? "" : value));
                });
                break;
            }
            case "submit":
            case "image":
                control(3, name, value == null ? "Submit" : value, false);
                break;
            case "reset":
                control(2, name, value == null ? "Reset" : value, false);
                break;
            case "button":
                control(1, name, value == null ? "" : value, false);
                break;
            case "checkbox":
                control(4, name, value == null ? "on" : value, attrs.toLowerCase(Locale.ROOT).contains("checked"));
                break;
            case "radio":
                control(5, name, value == null ? "on" : value, attrs.toLowerCase(Locale.ROOT).contains("checked"));
                break;
            case "password":
                textInput(2, name, value, parse(attr(attrs, "maxlength")));
                break;
            case "file":
                fileInput(name, "cameramodel".equalsIgnoreCase(attr(attrs, "extend")), attr(attrs, "file_type"));
                break;
            default:
                textInput(1, name, value, parse(attr(attrs, "maxlength")));
                break;
        }
    }

    private void textInput(int kind, String name, String value, int maxLength) {
        int w = Math.min(width, 20 * CHAR);
        int h = kind == 3 ? 3 * LINE : LINE + 4;
        int at = place(w, h);
        final int box0 = box(at, y);
        final int box1 = box(w, h);
        final int id = nextId++;
        final int formId = form;
        emit(5, p -> {
            p.i(0, box0);
            p.i(1, box1);
            p.y(0, kind);
            p.s(0, id);
            p.b(0, utf8(name == null ? "" : name));
            p.b(1, utf8(value == null ? "" : decode(value)));
            p.s(1, formId);
            p.s(2, maxLength);
        });
    }

    /**
     * Op 6, a file field: name, "cameraModel" for a camera field (extend="cameraModel"), the
     * accepted types (file_type) and byte 0 set to 1 (0 would add the keypad row).
     */
    private void fileInput(String name, boolean camera, String types) {
        int w = Math.min(width, 20 * CHAR);
        int h = LINE + 4;
        int at = place(w, h);
        final int box0 = box(at, y);
        final int box1 = box(w, h);
        final int id = nextId++;
        final int formId = form;
        emit(6, p -> {
            p.i(0, box0);
            p.i(1, box1);
            p.y(0, 1);
            p.s(0, id);
            p.b(0, utf8(name == null ? "" : name));
            if (camera) {
                p.b(2, utf8("cameraModel"));
            }
            if (types != null) {
                p.b(4, utf8(types));
            }
            p.s(1, formId);
        });
    }

    private void control(int kind, String name, String value, boolean checked) {
        int w = kind >= 4 ? 16 : textWidth(decode(value)) + 12;
        int h = LINE + 4;
        int at = place(w, h);
        final int box0 = box(at, y);
        final int box1 = box(w, h);
        final int id = nextId++;
        final int formId = form;
        emit(4, p -> {
            p.i(0, box0);
            p.i(1, box1);
            p.y(0, kind);
            p.s(0, id);
            p.b(0, utf8(name == null ? "" : name));
            p.b(1, utf8(decode(value)));
            p.s(1, formId);
            p.y(1, checked ? 1 : 0);
        });
    }

    private void selectOp(String name, boolean multiple) {
        int w = Math.min(width, 16 * CHAR);
        int at = place(w, LINE + 4);
        final int box0 = box(at, y);
        final int box1 = box(w, LINE + 4);
        final int id = nextId++;
        final int formId = form;
        select = id;
        emit(7, p -> {
            p.i(0, box0);
            p.i(1, box1);
            p.s(0, id);
            p.y(0, multiple ? 1 : 0);
            p.b(0, utf8(name == null ? "" : name));
            p.s(2, formId);
        });
    }

    private void option(String[] option) {
        String label = option[0].trim();
        String value = option[1] == null ? label : option[1];
        emit(37, p -> {
            p.y(0, "1".equals(option[2]) ? 1 : 0);
            p.b(0, utf8(label));
            p.b(1, utf8(value));
        });
    }

    // ---------------------------------------------------------------- encoding

    interface Params {
        void put(ParamWriter p) throws IOException;
    }

    static final class ParamWriter {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        void y(int index, int value) throws IOException {
            out.writeByte(20 + index);
            out.writeByte(value);
        }

        void i(int index, int value) throws IOException {
            out.writeByte(60 + index);
            out.writeInt(value);
        }

        void b(int index, byte[] value) throws IOException {
            out.writeByte(80 + index);
            out.writeShort(value.length);
            out.write(value);
        }

        void s(int index, int value) throws IOException {
            out.writeByte(100 + index);
            out.writeShort(value);
        }
    }

    private void emit(int code, Params params) {
        try {
            op(new DataOutputStream(ops), code, params);
            opCount++;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void op(DataOutputStream out, int code, Params params) throws IOException {
        ParamWriter p = new ParamWriter();
        params.put(p);
        p.out.writeByte(0xff);
        out.writeByte(code);
        out.writeShort(p.bytes.size());
        p.bytes.writeTo(out);
    }

    static int box(int a, int b) {
        return Math.min(a, 0xfff) << 20 | Math.min(b, 0xfffff);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private String absolute(String href) {
        try {
            return new URL(base, decode(href.trim())).toString();
        } catch (Exception e) {
            return href;
        }
    }

    private static int parse(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String attr(String attrs, String name) {
        Matcher m = ATTR.matcher(attrs);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(name)) {
                String v = m.group(2);
                if (v == null) {
                    return "";
                }
                if (v.startsWith("\"") || v.startsWith("'")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    static String decode(String s) {
        if (s.indexOf('&') == -1) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);").matcher(s);
        int last = 0;
        while (m.find()) {
            sb.append(s, last, m.start());
            String e = m.group(1);
            String r;
            if (e.startsWith("#x") || e.startsWith("#X")) {
                r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
            } else if (e.startsWith("#")) {
                r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
            } else {
                switch (e) {
                    case "amp": r = "&"; break;
                    case "lt": r = "<"; break;
                    case "gt": r = ">"; break;
                    case "quot": r = "\""; break;
                    case "apos": r = "'"; break;
                    case "nbsp": r = "\u00a0"; break;
                    case "copy": r = "\u00a9"; break;
                    default: r = m.group(); break;
                }
            }
            sb.append(r);
            last = m.end();
        }
        sb.append(s.substring(last));
        return sb.toString();
    }
}
