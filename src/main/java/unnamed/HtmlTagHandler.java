/*
 * Converts a stream of parsed HTML tags and text into calls on the page model. onOpenTag and
 * onCloseTag dispatch on each tag's hash code, and handleText routes character data according to
 * flags those tags set. Open tags set per-element state such as the option, textarea, script,
 * style and title flags, formId, the list stack and rawData for anchors. Later text and the
 * matching close tag read and clear that state, so tags, their text and their close tags must
 * arrive in document order. parse must run first: it records the base URL, builds extra CSS rules
 * and hands sheets and tag tables to the base class before parsing. writeMultipart is a standalone
 * static helper that encodes form fields and files as a multipart/form-data body.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

/**
 * HTML tag handler. Turns parsed tags and text into page content such as
 * links, images, tables, lists and form fields.
 */
public final class HtmlTagHandler extends BaseElementHandler {
    /**
     * True from <select> to </select>. While it is set, handleText adds no visible text, so text
     * inside options only fills the option fields.
     */
    private boolean inSelectBox;
    /**
     * Set in handleSelect from the multiple attribute: "multiple" or "true", compared in lower
     * case.
     */
    private boolean multiple;
    /**
     * Options of the current select. Each entry is an Object[] of {label String, value bytes,
     * Boolean selected}. The vector is created at the first </option> and dropped at </select> and
     * in reset.
     */
    private Vector options;
    /**
     * True from <option> to </option>. Any text seen meanwhile replaces optionLabel, so the last
     * text chunk wins.
     */
    private boolean inOption;
    private String optionLabel;
    /**
     * Taken from the value attribute. When it is still null at </option>, the label is used as the
     * value.
     */
    private String optionValue;
    private boolean optionSelected;
    /**
     * Collects text shown inside an anchor that has an href, that is, while rawData is non-null.
     * It is emptied at </a>.
     */
    private StringBuffer anchorText;
    /**
     * The URL passed to parse. Only the <img> code reads it, when a <base> href is present.
     */
    private String baseUrl;
    /**
     * Id returned by page.addForm for the open <form>. Every field added afterwards passes it to
     * the page. It is 0 outside a form.
     */
    private int formId;
    /**
     * Set between <textarea> and </textarea>. The text in between is kept in selectValue, and the
     * field is added only at the close tag.
     */
    private boolean inSelectElement;
    private String selectValue;
    private String selectName;
    /**
     * Set inside <title>. Text there goes to the page title instead of the body.
     */
    private boolean skipText;
    /**
     * Set inside <style>. Text there is parsed as CSS through recordEntry.
     */
    private boolean inStyle;
    /**
     * Set inside <script>. Both tag handlers ignore every tag but script while it is set, and
     * handleText drops the text.
     */
    private boolean inScript;
    /**
     * Marks that the next text in an ordered list item gets the item number. It is cleared once
     * used.
     */
    private boolean inListItem;
    /**
     * Starts empty and becomes null after reset. The <img> code treats both the same way, as no
     * base.
     */
    private String baseHref; // base URL from <base href="...">

    // Refresh entries collected from <meta http-equiv="refresh">
    public Vector cssEntries;

    /**
     * Built-in rules shared by every instance. They are parsed once, by the first constructor, and
     * passed to init in parse as the starting sheet.
     */
    private static CssStyleSheet defaultStyle;

    // html, meta, style, link, script, head, br, title
    private static int[] cssTagHashes = {3213227, 3347973, 109780401, 3321850, -907685685, 3198432, 3152, 110371416};

    // body, p, div, center, table, td, th, tr, h1 - h6
    private static int[] inlineTagHashes = {3029410, 112, 99473, -1364013995, 110115790, 3696, 3700, 110326868, 3710,
            3273, 3274, 3275, 3276, 3277, 3278};

    /**
     * Creates a new HtmlTagHandler.
     *
     * @param page       the page model
     * @param network    the network loader
     * @param attrs      the attributes
     * @param pageLoader the page loader
     */
    public HtmlTagHandler(Page page, Network network, WmlAttributes attrs, PageLoader pageLoader) {
        // Every field is reset to its empty state here so a new handler starts outside any form,
        // select, list or anchor.
        super(page, network, attrs, pageLoader);
        this.inSelectBox = false;
        this.multiple = false;
        this.options = null;
        this.inOption = false;
        this.optionLabel = null;
        this.optionValue = null;
        this.optionSelected = false;
        this.anchorText = new StringBuffer();
        this.formId = 0;
        this.inSelectElement = false;
        this.selectValue = null;
        this.selectName = null;
        this.skipText = false;
        this.inStyle = false;
        this.inScript = false;
        this.inListItem = false;
        this.baseHref = "";
        this.cssEntries = null;

        // Initialize the static default stylesheet on first use
        if (defaultStyle == null) {
            // The rules are built only while defaultStyle is null, so later instances reuse the
            // already parsed sheet. The rules are joined without separators into one string.
            StringBuffer defaultCss = new StringBuffer();
            defaultCss.append("body {line-height:1.2}");
            defaultCss.append("p {margin: 5px 0px}");
            defaultCss.append("del {text-decoration:line-through}");
            defaultCss.append("u {text-decoration:underline}");
            defaultCss.append("b,strong,h1,h2,h3,h4,h5,h6 {font-weight:bold}");
            defaultCss.append("big {font-size:large}");
            defaultCss.append("small {font-size:small}");
            defaultCss.append("input[type=\"button\"] {width:auto}");
            defaultCss.append("h1,h2 {font-size:large}");
            defaultCss.append("h3,h4 {font-size:medium}");
            defaultCss.append("h5,h6 {font-size:small}");
            defaultCss.append("hr {width:100%}");
            defaultCss.append("td {background:inherit;display:table-cell}");
            defaultCss.append("input,select,textarea {margin:2px 1px}");
            defaultStyle = new CssStyleSheet();
            // The sheet is parsed with no URL and 0 as the sheet index. recordEntry otherwise
            // takes that index from idCounter.
            defaultStyle.parseSheet(null, defaultCss.toString(), 0);
        }
    }

    /**
     * Handles an opening HTML tag.
     *
     * @param tagName the tag name (lowercase)
     * @param hash    the tag hash code
     */
    public final void onOpenTag(String tagName, int hash) {
        // Inside a script, every tag but script is ignored, so markup in script text builds
        // nothing. The test uses the tag name, not the hash.
        if (inScript && !"script".equals(tagName)) {
            return;
        }
        // Each case label equals String.hashCode of the lowercase tag name in its comment. For
        // example, "br" gives 98*31+114 = 3152 and "p" gives 112. Tags with no case, and cases
        // that only break, change nothing here.
        switch (hash) {
            case -1377687758: // <button>
                // <button> is built like an <input> from the same attributes. handleText drops any
                // text whose current tag has the button hash.
                handleInput();
                break;

            case -1364013995: // <center>
                // Block tags (center, p, div, body, headings, form) apply the current style and
                // then open a block. Their close tags call endBlock, so opens and closes must
                // pair.
                page.setStyle(currentStyle);
                page.beginBlock();
                break;

            case -1178781136:
                break;

            case -1010136971: // <option>
                inOption = true;
                if (hasAttribute("value")) {
                    optionValue = getAttribute("value");
                }
                // The option counts as selected only when the attribute equals "selected". Any
                // other value leaves it unselected.
                optionSelected = getAttribute("selected").equals("selected");
                break;

            case -1003243718: // <textarea>
                inSelectElement = true;
                // The name is read now because the field is only created at the close tag, once
                // the text is known.
                selectName = getAttribute("name");
                break;

            case -907685685: // <script>
                inScript = true;
                break;

            case -906021636: // <select>
                handleSelect();
                break;

            case 97: { // <a>
                // The href is resolved against the page's URL parts and base URL. Only a non-empty
                // result opens a link node.
                String href = "";
                if (hasAttribute("href")) {
                    href = StringUtil.resolveUrl(page.urlParts, page.baseUrl, getAttribute("href"));
                }

                String name = getAttribute("name");
                String id = getAttribute("id");
                String confirm = getAttribute("confirm");

                // The id and the name are each passed to page.addScript, whether or not a link
                // follows.
                page.addScript(id);
                page.addScript(name);

                if (StringUtil.isNotEmpty(href)) {
                    page.openAnchor(href, confirm);
                    // rawData holds the new anchor node's bytes. While it is non-null, text is
                    // also copied to anchorText and images are not wrapped in their own anchor.
                    // </a> clears it.
                    rawData = page.lastNodeBytes();
                }
                break;
            }

            case 98: // <b>
                break;

            case 105: // <i>
                break;

            case 112: // <p>
                page.setStyle(currentStyle);
                page.beginBlock();
                break;

            case 117: // <u>
                break;

            case 3152: // <br>
                page.newLine();
                break;

            case 3240: // <em>
                break;

            case 3273:
            case 3274:
            case 3275:
            case 3276:
            case 3277:
            case 3278: // <h1> - <h6>
                // Headings open a block the same way as <p> and <div>. Each of </h1> to </h6> ends
                // it.
                startBlock();
                break;

            case 3338: // <hr>
                page.setStyle(currentStyle);
                // <hr> takes the current style and adds a placeholder. It opens no block, so </hr>
                // does nothing.
                page.addPlaceholder();
                break;

            case 3453: { // <li>
                inListItem = true;
                // This branch runs only when the innermost list is unordered (type 0). A boxed
                // item opens a block that </li> ends; otherwise a close marker is added and the
                // counter advanced. Ordered items get their number in handleText instead.
                if (isListLevel(0)) {
                    if (currentStyle.requiresBox()) {
                        page.setStyle(currentStyle);
                        page.beginBlock();
                    } else {
                        page.addCloseMarker();
                        incrementListItem();
                    }
                }
                break;
            }

            case 3549: // <ol>
                // An ordered list starts on a new line and pushes a level of type 1, whose counter
                // starts at 1.
                page.newLine();
                pushListLevel(1);
                break;

            case 3696: { // <td>
                // Both spans go through StringUtil.parseInt and are passed as they come to
                // openSpanningCell.
                int colSpan = StringUtil.parseInt(getAttribute("colspan"));
                int rowSpan = StringUtil.parseInt(getAttribute("rowspan"));
                page.setStyle(currentStyle);
                page.openSpanningCell(colSpan, rowSpan);
                break;
            }

            case 3700: // <th>
                page.setStyle(currentStyle);
                // <th> opens a plain cell without reading any span attributes.
                page.openTableCell();
                break;

            case 3710: // <tr>
                page.setStyle(currentStyle);
                page.openTableRow();
                break;

            case 3735: // <ul>
                beginList();
                break;

            case 97536: // <big>
                break;

            case 99339: // <del>
                break;

            case 99473: // <div>
                page.setStyle(currentStyle);
                page.beginBlock();
                break;

            case 104387: { // <img>
                // An <img> with no attributes at all adds nothing.
                if (getAttributeCount() <= 0) {
                    break;
                }

                String imgUrl = "";
                String imgPath = "";
                if (hasAttribute("src")) {
                    String src = getAttribute("src");
                    if (baseHref != null && baseHref.length() > 0) {
                        String base = baseUrl;
                        if (!baseHref.startsWith("http://") && !baseHref.startsWith("https://")) {
                            int lastSlash = base.lastIndexOf('/');
                            // When lastSlash is not above 0, base stays as baseUrl.
                            if (lastSlash > 0) {
                                String prefix = base.substring(0, lastSlash + 1);
                                String tail = base.substring(lastSlash + 1, base.length());
                                base = new StringBuffer().append(prefix).append(baseHref).append(tail).toString();
                            }
                        } else {
                            base = baseHref;
                        }
                        imgUrl = StringUtil.resolveUrl(base, src);
                        imgPath = imgUrl;
                    } else {
                        // Without a base, the fetch URL (imgUrl) and the stored path (imgPath) can
                        // differ. The stored path is made absolute against page.baseUrl.
                        imgUrl = StringUtil.resolveRelative(page.urlParts, src);
                        imgPath = StringUtil.toAbsolute(page.baseUrl, imgUrl);
                    }
                }

                // A missing src, or one that resolves to blank, adds no image.
                if (StringUtil.isBlank(imgUrl)) {
                    break;
                }

                String altText = getAttribute("alt");
                boolean noSelect = "true".equals(getAttribute("noselect"));
                String id = getAttribute("id");
                page.addScript(id);

                int imageIndex;
                // Inside an open link, or with noselect="true", the image is added as it is.
                // Otherwise it is wrapped in its own anchor with "img" as its target.
                if (noSelect || rawData != null) {
                    page.setStyle(currentStyle);
                    imageIndex = page.addLink(StringUtil.toBytes(imgPath), StringUtil.toBytes(altText), null);
                } else {
                    page.openAnchor("img", null);
                    page.setStyle(currentStyle);
                    imageIndex = page.addLink(StringUtil.toBytes(imgPath), StringUtil.toBytes(altText), null);
                    page.closeAnchor();
                }

                // The request pairs code 1 with the index addLink returned, which identifies this
                // image. No fetch is made for a cached page, for an "ext:" URL or without a
                // network.
                if (!page.isCached() && !imgUrl.toLowerCase().startsWith("ext:") && network != null) {
                    network.dispatch(new Object[]{new int[]{1, imageIndex}, imgUrl}, this, true);
                }
                break;
            }

            case 115608: // <ucf> fold command
                // Builds a type/value command from the tag and hands it to the loader.
                handleFoldCommand();
                break;

            case 3016401: { // <base>
                // The latest <base> wins. It only affects <img>; anchors, forms and image inputs
                // resolve against page.baseUrl.
                baseHref = getAttribute("href");
                break;
            }

            case 3029410: // <body>
                page.setStyle(currentStyle);
                page.beginBlock();
                break;

            case 3148879: // <font>
                break;

            case 3148996: { // <form>
                String action = "";
                if (hasAttribute("action")) {
                    action = StringUtil.resolveUrl(page.urlParts, page.baseUrl, getAttribute("action"));
                }

                // method is 1 for "post" in any case, and 0 otherwise.
                int method = StringUtil.equalsIgnoreCase("post", getAttribute("method")) ? 1 : 0;

                String charset;
                String acceptCharset = getAttribute("accept-charset");
                // UTF-8 is chosen when it appears anywhere in accept-charset; otherwise the first
                // entry is used. "GBK, UTF-8" gives "UTF-8"; "GBK,ISO-8859-1" gives "GBK". Without
                // the attribute, the tokenizer's current encoding is used.
                if (StringUtil.isNotEmpty(acceptCharset)) {
                    if (StringUtil.indexOf(acceptCharset, "UTF-8", 0) != -1) {
                        charset = "UTF-8";
                    } else {
                        charset = StringUtil.split(acceptCharset, ",")[0];
                    }
                } else {
                    charset = tokenizer.encoding;
                }

                // enctype stays -1 unless the attribute is exactly one of the two known types.
                int enctype = -1;
                String encType = getAttribute("enctype");
                if ("application/x-www-form-urlencoded".equals(encType)) {
                    enctype = 0;
                } else if ("multipart/form-data".equals(encType)) {
                    enctype = 1;
                }

                String confirm = getAttribute("confirm");
                page.setStyle(currentStyle);
                page.beginBlock();
                // The form opens a block that </form> ends. formId stays set until then.
                formId = page.addForm(action, method, enctype, charset, confirm);
                break;
            }

            case 3213227: // <html>
                break;

            case 3321850: { // <link>
                String cssHref = "";
                if (hasAttribute("href")) {
                    cssHref = StringUtil.resolveRelative(page.urlParts, getAttribute("href"));
                }
                String rel = getAttribute("rel");
                String contentType = getAttribute("type");
                String media = getAttribute("media");

                // Only a link with rel="stylesheet" and a non-empty resolved href is processed.
                if (!StringUtil.isNotEmpty(cssHref) || !StringUtil.equalsIgnoreCase("stylesheet", rel)) {
                    break;
                }

                try {
                    // The special skin href takes its CSS from settings instead of the network and
                    // parses it at once under the page URL.
                    if ("ext:uc_skin_css".equals(cssHref)) {
                        // Built-in skin stylesheet is taken from the settings
                        String skinCss = SettingsStore.extractLocaleValue("skin_css");
                        if (StringUtil.isNotEmpty(skinCss)) {
                            skinCss = StringUtil.bytesToString(StringUtil.toBytes(skinCss.toCharArray()));
                            recordEntry(page.url, skinCss);
                        }
                    } else if (StringUtil.equalsIgnoreCase("text/css", contentType)
                            || StringUtil.equalsIgnoreCase("screen", media)) {
                        // A download starts only for type text/css or media screen. If dispatch
                        // returns true, the thread waits while holding this object's monitor and
                        // resumes only when notified. If it returns false, parsing goes on at
                        // once. All errors here are swallowed.
                        synchronized (this) {
                            if (network.dispatch(new Object[]{new int[]{2}, cssHref}, this, true)) {
                                // Wait for the CSS download to finish before continuing
                                this.wait();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Ignore CSS loading errors
                }
                break;
            }

            case 3347973: { // <meta>
                String httpEquiv = getAttribute("http-equiv");
                String content = getAttribute("content");

                // A refresh meta is parsed into cssEntries, and nothing else is done with it.
                if (StringUtil.isNotEmpty(httpEquiv) && "refresh".equals(httpEquiv.toLowerCase())) {
                    addCssEntry(httpEquiv, content);
                    break;
                }

                // A content-type meta matters only while the tokenizer has no encoding and the
                // charset (element 1 from splitContentType) contains "gb". The tokenizer is then
                // reset over the same input with that charset, and with gb2312 if that charset is
                // unsupported.
                if (StringUtil.isNotEmpty(httpEquiv)
                        && "content-type".equals(httpEquiv.toLowerCase())
                        && content != null
                        && StringUtil.isBlank(tokenizer.encoding)) {
                    String[] parts = StringUtil.splitContentType(content);
                    String mimeType = parts[1];
                    if (!StringUtil.isBlank(mimeType)
                            && StringUtil.indexOf(mimeType, "gb", 0) != -1) {
                        try {
                            tokenizer.reset(tokenizer.input, mimeType);
                            tokenizer.encoding = mimeType;
                        } catch (UnsupportedEncodingException e) {
                            try {
                                tokenizer.reset(tokenizer.input, "gb2312");
                            } catch (UnsupportedEncodingException ignored) {
                            }
                        }
                    }
                }
                break;
            }

            case 3536714: // <span>
                break;

            case 96620249: { // <embed>
                String videoUrl = "";
                if (hasAttribute("src")) {
                    videoUrl = StringUtil.resolveUrl(page.urlParts, page.baseUrl, getAttribute("src"));
                }
                if (StringUtil.isNotEmpty(videoUrl)) {
                    // The embed gets a fresh CssStyle instead of currentStyle. It places the
                    // resolved src bytes as an object in its own section and ends the block at
                    // once, so </embed> has nothing to do.
                    CssStyle videoStyle = new CssStyle();
                    videoStyle.set(16, 8, (byte) 16);
                    page.setStyle(videoStyle);
                    page.openSection();
                    byte[] videoData = StringUtil.toBytes(videoUrl);
                    page.addObject(videoData);
                    page.endBlock();
                }
                break;
            }

            case 100358090: // <input>
                handleInput();
                break;

            case 109548807: // <small>
                break;

            case 109780401: // <style>
                inStyle = true;
                break;

            case 110115790: // <table>
                page.setStyle(currentStyle);
                page.openTable();
                break;

            case 110371416: // <title>
                // From here until </title>, text becomes the page title.
                skipText = true;
                break;

            default:
                break;
        }
    }

    /**
     * Handles a closing HTML tag.
     *
     * @param tagName the tag name (lowercase)
     * @param hash    the tag hash code
     */
    public final void onCloseTag(String tagName, int hash) {
        // Same script rule as onOpenTag, so only </script> ends script mode.
        if (inScript && !"script".equals(tagName)) {
            return;
        }

        switch (hash) {
            case -1377687758: // </button>
                break;

            case -1364013995: // </center>
                page.endBlock();
                break;

            case -1178781136:
                break;

            case -1010136971: { // </option>
                if (options == null) {
                    options = new Vector();
                }
                // For example, <option>Red</option> without a value stores label "Red" and value
                // "Red".
                if (optionValue == null && optionLabel != null) {
                    optionValue = optionLabel;
                }
                // The option is recorded twice: in the local options vector, and on the page under
                // the current formId.
                Object[] entry = {optionLabel, StringUtil.toBytes(optionValue), new Boolean(optionSelected)};
                options.addElement(entry);
                page.addOption(formId, StringUtil.toBytes(optionLabel), StringUtil.toBytes(optionValue), null,
                        optionSelected);
                // Clearing the value and label keeps one option's data out of the next.
                // optionSelected is set afresh at each <option>.
                inOption = false;
                optionValue = null;
                optionLabel = null;
                break;
            }

            case -1003243718: { // </textarea>
                // The text seen inside the textarea, or null when there was none, becomes the
                // field's value. The numeric arguments differ from those used for a single-line
                // input.
                if (inSelectElement) {
                    String defaultDisplay = null;
                    if (hasAttribute("uc_default_display")) {
                        defaultDisplay = getAttribute("uc_default_display");
                    }
                    page.setStyle(currentStyle);
                    page.addInputText(formId, selectName, null, selectValue, defaultDisplay, page.fontStyle, 3, 1024,
                            -1, 2, 1, false);
                }
                inSelectElement = false;
                selectValue = null;
                selectName = null;
                break;
            }

            case -907685685: // </script>
                inScript = false;
                break;

            case -906021636: // </select>
                if (inSelectBox) {
                    inSelectBox = false;
                    options = null;
                    page.closeSelect(formId);
                }
                break;

            case 97: // </a>
                if (rawData != null && anchorText.length() > 0) {
                    anchorText.setLength(0);
                }
                // rawData is cleared and closeAnchor is called whether or not the <a> opened a
                // link.
                rawData = null;
                page.closeAnchor();
                break;

            case 98: // </b>
                break;

            case 105: // </i>
                break;

            case 112: // </p>
                page.endBlock();
                break;

            case 117: // </u>
                break;

            case 3152: // </br>
                break;

            case 3240: // </em>
                break;

            case 3273: // </h1>
                page.endBlock();
                break;

            case 3274:
                page.endBlock();
                break;

            case 3275:
                page.endBlock();
                break;

            case 3276:
                page.endBlock();
                break;

            case 3277:
                page.endBlock();
                break;

            case 3278:
                page.endBlock();
                break;

            case 3338: // </hr>
                break;

            case 3453: { // </li>
                // This must mirror <li>. A boxed item in an unordered list opened a block, so it
                // is ended here; any other item ends with a new line.
                if (isListLevel(0) && currentStyle.requiresBox()) {
                    page.endBlock();
                } else {
                    page.newLine();
                }
                break;
            }

            case 3549: // </ol>
                popListLevel();
                break;

            case 3696: // </td>
                page.endBlock();
                break;

            case 3700: // </th>
                page.endBlock();
                break;

            case 3710: // </tr>
                page.endBlock();
                break;

            case 3735: // </ul>
                popListLevel();
                break;

            case 97536: // </big>
                break;

            case 99339: // </del>
                break;

            case 99473: // </div>
                page.endBlock();
                break;

            case 104387: // </img>
                break;

            case 115608:
                break;

            case 3016401: // </base>
                break;

            case 3029410: // </body>
                page.endBlock();
                break;

            case 3148879: // </font>
                break;

            case 3148996: // </form>
                // Fields that follow </form> are added with form 0.
                formId = 0;
                page.endBlock();
                break;

            case 3213227: // </html>
                break;

            case 3321850: // </link>
                break;

            case 3347973: // </meta>
                break;

            case 3536714: // </span>
                break;

            case 96620249: // </embed>
                break;

            case 100358090: // </input>
                break;

            case 109548807: // </small>
                break;

            case 109780401: // </style>
                inStyle = false;
                break;

            case 110115790: // </table>
                page.endBlock();
                break;

            case 110371416: // </title>
                skipText = false;
                break;

            default:
                break;
        }
    }

    /**
     * Starts a styled block (used for headings).
     */
    private void startBlock() {
        // The block is ended by the heading's close tag.
        page.setStyle(currentStyle);
        page.beginBlock();
    }

    /**
     * Handles an input-like element (input, button).
     */
    private void handleInput() {
        // Defaults apply for missing attributes: type "text", size -1, and maxLength 0 with
        // hasMaxLength false.
        String value = null;
        String defaultDisplay = null;
        String type = "text";
        int size = -1;
        int maxLength = 0;
        boolean checked = false;
        boolean disabled = false;
        boolean hasMaxLength = false;
        String name = getAttribute("name");
        if (hasAttribute("value")) {
            value = getAttribute("value");
        }
        if (hasAttribute("type")) {
            type = getAttribute("type");
        }
        if (hasAttribute("size")) {
            size = StringUtil.parseInt(getAttribute("size"));
        }
        if (hasAttribute("maxlength")) {
            maxLength = StringUtil.parseInt(getAttribute("maxlength"));
            hasMaxLength = true;
        }
        // disabled needs the exact value "true", and checked the exact value "checked".
        if ("true".equals(getAttribute("disabled"))) {
            disabled = true;
        }
        if ("checked".equals(getAttribute("checked"))) {
            checked = true;
        }
        if (hasAttribute("uc_default_display")) {
            defaultDisplay = getAttribute("uc_default_display");
        }
        String id = getAttribute("id");
        String src = getAttribute("src");
        String alt = getAttribute("alt");
        boolean cameraMode = "cameramodel".equals(getAttribute("extend"));
        String fileType = getAttribute("file_type");

        // A value remembered from an earlier visit replaces the page's value
        String savedValue = FormParams.lookup(page.bytecodeTable.formId, name);
        if (StringUtil.isNotEmpty(savedValue)) {
            value = savedValue;
        }
        byte[] nameBytes = StringUtil.toBytes(name);
        // When there is no id, the name serves as the id.
        byte[] idBytes = id == null ? nameBytes : StringUtil.toBytes(id);
        byte[] valueBytes = StringUtil.toBytes(value);
        page.setStyle(currentStyle);

        // The type decides the branch. checkbox and radio are handled at the end, reset, submit
        // and button become buttons, and file, hidden and image have their own branches. Every
        // other type becomes a text field.
        if (!"checkbox".equals(type) && !"radio".equals(type)) {
            if (!"reset".equals(type) && !"submit".equals(type) && !"button".equals(type)) {
                if ("file".equals(type)) {
                    // With a camera and no extend="cameramodel", fileFlags is 24 and captureMode
                    // 1. With cameramodel it is 16 and captureMode 0. Without a camera it is 8.
                    // disabled adds 1, so 24 becomes 25.
                    int captureMode = 0;
                    int fileFlags;
                    if (DeviceProfile.hasCamera() && cameraMode) {
                        fileFlags = 16;
                    } else {
                        fileFlags = 8;
                        if (DeviceProfile.hasCamera()) {
                            fileFlags = 24;
                            captureMode = 1;
                        }
                    }
                    if (disabled) {
                        fileFlags |= 1;
                    }
                    // maxLength is passed only when the attribute was given; otherwise -1 is
                    // passed.
                    page.addMediaText(formId, name, id, value, fileType, hasMaxLength ? maxLength : -1,
                            page.fontStyle, captureMode, fileFlags);
                    return;
                }
                if ("hidden".equals(type)) {
                    page.addHidden(nameBytes, idBytes, valueBytes, formId);
                    return;
                }
                if ("image".equals(type)) {
                    // src is resolved as for <img> without a base, and the image is fetched with
                    // the same {1, index} request.
                    String imageUrl = StringUtil.resolveRelative(page.urlParts, src);
                    String imagePath = StringUtil.toAbsolute(page.baseUrl, imageUrl);
                    int imageIndex = page.addActionField(formId, nameBytes, idBytes, StringUtil.toBytes(imagePath),
                            StringUtil.toBytes(alt), disabled);
                    if (imageUrl != null && imageUrl.length() != 0 && network != null) {
                        network.dispatch(new Object[]{new int[]{1, imageIndex}, imageUrl}, this, true);
                    }
                    return;
                }
                // password uses input mode 3; every other text type uses 0.
                int inputMode = 0;
                if ("password".equals(type)) {
                    inputMode = 3;
                }
                page.addInputText(formId, name, id, value, defaultDisplay, page.fontStyle, 1, maxLength, size, 1,
                        inputMode, disabled);
                // A non-password field restored from a saved value links the new node's bytes to a
                // key "<table formId>:<name hash>:<formId>". For example, name "q" (hashCode 113)
                // in form 2 gives "...:113:2".
                if (!"password".equals(type) && StringUtil.isNotEmpty(savedValue)) {
                    page.bytecodeTable.putKeyValue(page.lastNodeBytes(),
                            new StringBuffer().append(page.bytecodeTable.formId).append(":").append(name.hashCode())
                                    .append(":").append(formId).toString());
                }
                return;
            }
            // reset is button type 2; submit and button are type 1.
            int buttonType = "reset".equals(type) ? 2 : 1;
            int width = 0;
            // The width is measured on the text the button shows: its value, or for a blank value
            // resource string 29 or 439 by type. The height is one font line.
            if (StringUtil.isBlank(value)) {
                if (buttonType == 1) {
                    width = StringUtil.textWidth(page.fontStyle, ResourceCache.getString(29));
                } else if (buttonType == 2) {
                    width = StringUtil.textWidth(page.fontStyle, ResourceCache.getString(439));
                }
            } else {
                width = StringUtil.textWidth(page.fontStyle, value);
            }
            int height = StringUtil.fontHeight(page.fontStyle);
            // Only a null value is replaced by the default label.
            if (value == null) {
                if (buttonType == 1) {
                    value = ResourceCache.getString(29);
                } else if (buttonType == 2) {
                    value = ResourceCache.getString(439);
                }
            }
            page.addSizedButton(formId, width, height, name, id, value, buttonType, disabled);
            return;
        }
        if ("checkbox".equals(type)) {
            // Checkboxes and radios use a fixed 18 by 18 size.
            page.addCheckbox(formId, nameBytes, idBytes, valueBytes, 18, 18, checked, disabled, false, false);
            return;
        }
        page.addRadio(formId, nameBytes, idBytes, valueBytes, 18, 18, checked, disabled, false, false);
    }

    /**
     * Parses a refresh directive ("delay; url=...") and stores it as
     * "equiv|delay;url".
     */
    private void addCssEntry(String equiv, String content) {
        if (cssEntries == null) {
            cssEntries = new Vector();
        }
        try {
            String delay = null;
            String url = null;
            String separator = "|";
            // The steps are: skip leading spaces, take the delay up to the first ',', ';' or
            // space, skip spaces, then skip an optional "url"/"URL" and "=". For example, "5;
            // url=/next" gives delay "5" and target "/next".
            if (StringUtil.isNotEmpty(content)) {
                int pos = 0;
                int length = content.length();
                for (; pos != length && content.charAt(pos) == ' '; pos++) {
                }
                for (; pos != length && content.charAt(pos) != ',' && content.charAt(pos) != ';'
                        && content.charAt(pos) != ' '; pos++) {
                }
                // With no separator, the whole content is the delay: "10" gives delay "10" and no
                // URL.
                if (pos == length) {
                    delay = content.trim();
                } else {
                    delay = content.substring(0, pos).trim();
                    while (++pos != length && content.charAt(pos) == ' ') {
                    }
                    int start = pos;
                    if (content.startsWith("url", pos) || content.startsWith("URL", pos)) {
                        start += 3;
                        for (; start != length && content.charAt(start) == ' '; start++) {
                        }
                        // If "url" is not followed by "=", start goes back to pos, so the word
                        // stays part of the target.
                        if (content.charAt(start) == '=') {
                            while (++start != length && content.charAt(start) == ' ') {
                            }
                        } else {
                            start = pos;
                        }
                    }
                    // For "'a.html'", the loop below walks end back to the last matching quote,
                    // dropping both quotes. If there is none, end meets start and is set back to
                    // length.
                    int end = length;
                    // Strip surrounding quotes from the URL
                    if (start < end && (content.charAt(start) == '"' || content.charAt(start) == '\'')) {
                        char quote = content.charAt(start);
                        start++;
                        do {
                            if (end <= start) {
                                break;
                            }
                            end--;
                        } while (content.charAt(end) != quote);
                    }
                    if (end == start) {
                        end = length;
                    }
                    if (start < length) {
                        String target = content.substring(start, end).trim();
                        url = StringUtil.resolveRelative(page.urlParts, target);
                    }
                }
            }
            // A blank delay becomes "0" and a missing URL becomes network.currentUrl, so every
            // entry reads equiv|delay;url, for example "refresh|5;<resolved /next>". Any exception
            // drops the entry.
            String entry = StringUtil.concat(equiv, separator, StringUtil.concat(
                    StringUtil.isBlank(delay) ? "0" : delay, ";",
                    StringUtil.isBlank(url) ? network.currentUrl : url));
            cssEntries.addElement(entry);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Handles a select element start.
     */
    private void handleSelect() {
        // inSelectBox stays set until </select>, which closes the select on the page only if it is
        // set.
        inSelectBox = true;
        boolean multiple = false;
        String name = getAttribute("name");
        if (hasAttribute("multiple")) {
            String val = getAttribute("multiple").toLowerCase();
            multiple = "multiple".equals(val) || "true".equals(val);
        }
        // The select's label is its name, or empty when it has none.
        String label = "";
        if (name != null) {
            label = name;
        }
        this.multiple = multiple;
        page.setStyle(currentStyle);
        page.addSelectText(formId, label, page.fontStyle, this.multiple);
    }

    /**
     * Handles UC fold commands.
     */
    private void handleFoldCommand() {
        String type = getAttribute("type");
        String value = getAttribute("value");
        // For "foldstart", the value becomes "value,img_front,img_back", joined with commas.
        // Commands without a type are ignored.
        if ("foldstart".equals(type)) {
            value = StringUtil.concat(value, ",",
                    getAttribute("img_front"), ",",
                    getAttribute("img_back"));
        }
        if (StringUtil.isNotEmpty(type)) {
            loader.handleCommand(type, value);
        }
    }

    /**
     * Begins an unordered list.
     */
    private void beginList() {
        // Push list level - list state is tracked via listStack
        pushListLevel(0);
        // Unlike <ol>, the level is pushed before the new line.
        page.newLine();
    }

    // ---- List level stack tracking ----

    private Stack listStack;
    /**
     * Counts UCAD directives that reach the limit check in onData.
     */
    private byte ucadCount;

    /**
     * Each level is an int[2]: [0] is the next item number, starting at 1, and [1] is the list
     * type, 0 for <ul> and 1 for <ol>. Nested lists stack, so the innermost one decides.
     */
    private void pushListLevel(int type) {
        if (listStack == null) {
            listStack = new Stack();
        }
        int[] entry = new int[2];
        entry[0] = 1; // counter
        entry[1] = type;
        listStack.push(entry);
    }

    /**
     * A missing or empty stack is ignored, so a stray </ul> or </ol> changes nothing.
     */
    private void popListLevel() {
        if (listStack != null && !listStack.isEmpty()) {
            listStack.pop();
        }
    }

    private void incrementListItem() {
        if (listStack != null && !listStack.isEmpty()) {
            int[] peek = (int[]) listStack.peek();
            peek[0]++;
        }
    }

    /**
     * With no open list, every type test is false. So an <li> outside a list opens nothing and its
     * text gets no number.
     */
    private boolean isListLevel(int type) {
        if (listStack != null && !listStack.isEmpty()) {
            int[] peek = (int[]) listStack.peek();
            return peek[1] == type;
        }
        return false;
    }

    /**
     * Adds a stylesheet (from style, link or the skin) to this page's own sheet.
     *
     * @param url  the URL
     * @param data the CSS text
     */
    public final void recordEntry(String url, String data) {
        // A sheet is added only while the base class's active flag is set. Each sheet takes the
        // next idCounter value, and parse errors are swallowed.
        try {
            if (active) {
                rootNode.parseSheet(url, data, idCounter++);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Handles text content data.
     *
     * @param text the text content
     * @param hash the hash of the current tag
     */
    public final void handleText(String text, int hash) {
        try {
            if (StringUtil.isBlank(text)) {
                return;
            }
            // Text under the button hash is dropped; the button's label comes from its value.
            if (-1377687758 == hash) {
                return;
            }

            // The order of these tests matters: style and title text are routed before the script,
            // option and textarea flags are checked.
            if (inStyle) {
                recordEntry(page.url, text);
                return;
            }

            if (skipText) {
                // Title text with control characters raises UnsupportedEncodingException. The
                // catch below passes it to the caller unchanged, as an undeclared checked
                // exception.
                if (StringUtil.hasControlChars(text)) {
                    throw new UnsupportedEncodingException();
                }
                page.setTitleText(text);
                return;
            }

            if (inScript) {
                return;
            }

            if (inOption) {
                optionLabel = text;
                return;
            }

            if (inSelectElement) {
                selectValue = text;
                return;
            }

            // Inside a select, text outside an option is dropped.
            if (!inSelectBox) {
                // Apply list item number if in an ordered list
                if (isListLevel(1) && inListItem) {
                    // For <ol><li>Apple<li>Pear the output is "1.Apple", then "2.Pear". The
                    // counter rises once per item because inListItem is cleared after the item's
                    // first text.
                    int itemNum = 1;
                    if (listStack != null && !listStack.isEmpty()) {
                        int[] peek = (int[]) listStack.peek();
                        itemNum = peek[0];
                    }
                    StringBuffer sb = new StringBuffer();
                    sb.append(itemNum).append(".").append(text);
                    text = sb.toString();
                    incrementListItem();
                    inListItem = false;
                }

                if (rawData != null) {
                    anchorText.append(text);
                }

                page.setStyle(currentStyle);
                page.addText(text);
            }
        } catch (Throwable thrown) {
            // Every throwable leaves through rethrow with its original type.
            throw rethrow(thrown);
        }
    }

    /**
     * Handles a UCAD (Ad) command embedded in the page.
     *
     * @param text the UCAD directive text
     */
    public final void onData(String text) {
        text = text.trim();
        // The || chain short-circuits. ucadCount rises only for text starting with "UCAD[" while
        // Config.ucadMarker is set, and directives are skipped once the count before the increment
        // reaches Config.ucadLimit.
        if (!text.startsWith("UCAD[")
                || !StringUtil.isNotEmpty(Config.ucadMarker)
                || ucadCount++ >= Config.ucadLimit) {
            return;
        }
        // Length 7 leaves at least one character once the five-character prefix and the last
        // character are removed.
        if (text.length() < 7) {
            return;
        }

        int endIdx = text.length() - 1;
        // "UCAD[v=1;ad=x]" becomes "v=1;ad=x".
        text = text.substring(5, endIdx).trim();

        String version = null;
        String ad = null;
        boolean valid = false;

        try {
            String[] parts = StringUtil.split(text, ";");
            // Keys are matched in lower case, and a value is everything after the first '='. A
            // later duplicate key overwrites an earlier one.
            for (int i = 0; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq != -1) {
                    if ("v".equals(parts[i].substring(0, eq).toLowerCase())) {
                        version = parts[i].substring(eq + 1, parts[i].length());
                    }
                    if ("ad".equals(parts[i].substring(0, eq).toLowerCase())) {
                        ad = parts[i].substring(eq + 1, parts[i].length());
                    }
                }
            }
            // Only versions "1" and "3" are sent on.
            if ("1".equals(version) || "3".equals(version)) {
                valid = true;
            }
        } catch (Exception e) {
            // ignore
        }

        if (valid) {
            StringBuffer msg = new StringBuffer();
            // Version "1" with ad "x" gives "1;x". A missing ad gives "1;null".
            msg.append(version).append(";").append(ad);

            try {
                // Here wait is entered whatever dispatch returns, and the thread holds this
                // object's monitor until it is notified.
                synchronized (this) {
                    Object[] data = {
                            new int[]{4},
                            msg.toString()
                    };
                    network.dispatch(data, this, false);
                    this.wait();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Resets the tag handler for a new page.
     */
    public final void reset() {
        // Clears state left by the previous page. baseHref becomes null, which the <img> code
        // treats like empty.
        super.reset();
        baseHref = null;
        selectName = null;
        selectValue = null;
        options = null;
        optionValue = null;
        optionLabel = null;
        cssEntries = null;
        anchorText = new StringBuffer();
        rawData = null;
        if (listStack != null) {
            listStack.removeAllElements();
        }
    }

    /**
     * Parses the HTML content from the given input stream.
     *
     * @param in      the input stream
     * @param baseUrl the base URL
     */
    public final void parse(InputStream in, String baseUrl) {
        this.baseUrl = baseUrl;

        // retryLoad runs only with a network and with loader flag 1 unset. startLoading runs only
        // when page state bit 7 is clear.
        if (network != null && !StringUtil.hasFlag(loader.flags, 1)) {
            network.retryLoad();
        }
        if (!page.hasStateBit(7)) {
            page.startLoading();
        }
        if (network != null) {
            page.stringTable = network.stringTable;
        }

        // Apply default CSS and inline tag hashes
        StringBuffer inlineCss = new StringBuffer();
        inlineCss.append("body {font-size:");

        // With state bit 14 set, the body font size follows the default font: size 16 gives large,
        // 0 gives medium and anything else small. Without the bit it is small.
        if (page.hasStateBit(14)) {
            int size = StringUtil.getFont(StringUtil.defaultFontStyle()).getSize();
            if (size == 16) {
                inlineCss.append("large");
            } else if (size == 0) {
                inlineCss.append("medium");
            } else {
                inlineCss.append("small");
            }
        } else {
            inlineCss.append("small");
        }
        inlineCss.append("}");

        inlineCss.append("a {color:#");
        // OR-ing 0x1000000 forces seven hex digits, so substring(1) keeps six with leading zeros:
        // 0x50B4 gives "10050b4", then "0050b4". Because & binds before |, only the low 24 bits of
        // the colour are kept.
        inlineCss.append(Integer.toHexString(0x1000000 | (SettingsStore.isModeOne() ? 0x50B4 : SettingsStore.colorTable[142]) & 0xFFFFFF).substring(1));
        inlineCss.append("}");

        // init must come before parse(in): it gives the base class the default sheet, the tag hash
        // table and these extra rules before any tag arrives.
        init(defaultStyle, cssTagHashes, inlineCss.toString());

        targetIds = inlineTagHashes;

        // This one-argument parse is inherited, and it is what calls the tag and text handlers
        // above.
        parse(in);
    }

    /**
     * Writes a multipart form.
     *
     * @param names        the field names
     * @param values       the field values
     * @param contentType  the charset used to encode text
     * @param out          the output stream
     * @param pageBrowser  the page browser
     * @param networkFetch the network fetcher
     * @return an empty array
     */
    public static final byte[] writeMultipart(String[] names, String[] values,
                                              String contentType, OutputStream out,
                                              Page pageBrowser, Network networkFetch) {
        // The same fixed boundary marker is used in every part header and in the final terminator.
        String boundary = "FlPm4LpSXsE";
        try {
            // The first pass only counts file fields, so FileBrowser.copyToStream can be given
            // each file's position and the total. A file field has an absolute path not ending in
            // "/", or one of the two special prefixes.
            int fileCount = 0;
            for (int i = 0; i < names.length; i++) {
                // Both passes stop once networkFetch stops running; the closing boundary is still
                // written.
                if (!networkFetch.isRunning()) {
                    break;
                }
                String name = names[i];
                String value = values[i];
                if (StringUtil.isBlank(name)) {
                    continue;
                }
                if (value == null) {
                    continue;
                }
                if ((!value.startsWith("/") || value.endsWith("/"))
                        && !value.startsWith("photo://UC_Photo_") && !value.startsWith("ext:screenshot:")) {
                    continue;
                }
                fileCount++;
            }

            int fileIndex = 0;
            for (int i = 0; i < names.length; i++) {
                if (!networkFetch.isRunning()) {
                    break;
                }
                String name = names[i];
                String value = values[i];
                String fileName;

                if (StringUtil.isBlank(name)) {
                    continue;
                }
                // In this pass a null value becomes an empty text part instead of being skipped.
                // "clientAction" is never sent.
                if (value == null) {
                    value = "";
                }
                if ("clientAction".equals(name)) {
                    continue;
                }
                // This is the same file test as the first pass. Values that fail it fall through
                // to the plain text part below.
                if (value == null
                        || (!value.startsWith("/") || value.endsWith("/"))
                        && !value.startsWith("photo://UC_Photo_")
                        && !value.startsWith("ext:screenshot:")) {
                    // no-op
                } else {
                    fileName = value;
                    int htmlFlag = 0;
                    // fileIndex advances only for file fields, matching the first pass's count.
                    int itemIndex = fileIndex++;
                    if (!StringUtil.isBlank(fileName)) {
                        boolean isUIO = false;
                        if (fileName.startsWith("photo://UC_Photo_")) {
                            isUIO = true;
                            htmlFlag = 1;
                        }
                        StringBuffer header = new StringBuffer();
                        header.append("--" + boundary + "\r\n");
                        header.append("Content-Disposition: form-data; name=\"").append(name).append("\";");
                        String filename = null;
                        if (isUIO) {
                            filename = fileName.substring(8);
                        } else {
                            filename = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length());
                        }
                        header.append(" filename=\"").append(filename).append("\"\r\n");
                        // Content-Type comes from the extension, checked in lower case. Anything
                        // other than jpg, jpeg, png, gif or bmp is sent as
                        // application/octet-stream.
                        if (fileName.toLowerCase().endsWith(".jpg")
                                || fileName.toLowerCase().endsWith(".jpeg")) {
                            header.append("Content-Type: image/jpeg\r\n");
                        } else if (fileName.toLowerCase().endsWith(".png")) {
                            header.append("Content-Type: image/png\r\n");
                        } else if (fileName.toLowerCase().endsWith(".gif")) {
                            header.append("Content-Type: image/gif\r\n");
                        } else if (fileName.toLowerCase().endsWith(".bmp")) {
                            header.append("Content-Type: image/bmp\r\n");
                        } else {
                            header.append("Content-Type: application/octet-stream\r\n");
                        }
                        header.append("\r\n");
                        // The header is encoded in the form charset, then the file bytes are
                        // copied straight to out, followed by CRLF.
                        out.write(StringUtil.encode(header.toString(), contentType));
                        FileBrowser.copyToStream(fileName, out, networkFetch, pageBrowser, itemIndex, fileCount, htmlFlag);
                        out.write("\r\n".getBytes());
                    }
                    continue;
                }
                fileName = value;
                // The text part is built in memory and written in one call. For name "q" and value
                // "hi" it is "--boundary", a form-data name="q" line, a blank line, then "hi" and
                // CRLF.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                StringBuffer header = new StringBuffer();
                header.append("--" + boundary + "\r\n");
                header.append("Content-Disposition: form-data; name=\"").append(name).append("\"");
                header.append("\r\n\r\n");
                bos.write(header.toString().getBytes());
                bos.write(StringUtil.encode(fileName, contentType));
                bos.write("\r\n".getBytes());
                out.write(bos.toByteArray());
            }
            // The body ends with "--", the boundary and "--\r\n".
            out.write("--".getBytes());
            out.write(boundary.getBytes());
            out.write("--\r\n".getBytes());
        } catch (IOException e) {
            throw rethrow(e);
        }
        // The result is always an empty array; the body goes only to out.
        return new byte[0];
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is.
        // Callers write "throw rethrow(e)" so the compiler treats the call as ending the method.
        throw (T) thrown;
    }
}
