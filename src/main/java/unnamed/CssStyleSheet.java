package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CssStyleSheet {
    private Hashtable elements;
    private Hashtable pseudoClasses;
    private Vector keys;
    private StringBuffer kinds;
    private Vector children;
    private CssStyleSheet childSelector;
    private CssStyleSheet nextSelector;
    private Vector rules;
    private long parseMillis;
    private int totalLength;
    private StringBuffer sourceNames;

    public final CssStyleSheet parseSheet(String cssName, String cssText, int order) {
        long startTime = System.currentTimeMillis();
        StyleTokenizer tok = new StyleTokenizer(cssName, cssText);
        int ruleCount = 0;

        while (tok.tokenType != -1) {
            if (tok.tokenType == -3) {
                if ("media".equals(tok.tokenText)) {
                    tok.nextToken(false);
                    // Set when one of the listed media applies
                    boolean applies = false;
                    do {
                        if (tok.tokenType != 44) {
                            String mediaQuery;
                            String atRule;
                            if ((mediaQuery = tok.tokenText) == null || mediaQuery.trim().length() == 0
                                    || (atRule = mediaQuery.toLowerCase()).indexOf("all") != -1
                                    || atRule.indexOf("screen") != -1 || atRule.indexOf("handheld") != -1) {
                                applies = true;
                            }
                        }
                        tok.nextToken(false);
                    } while (tok.tokenType != 123 && tok.tokenType != -1);
                    tok.nextToken(false);

                    if (!applies) {
                        // Media block doesn't apply; skip its contents
                        int depth = 1;
                        do {
                            switch (tok.tokenType) {
                            case -1:
                                return this;
                            case 123:
                                depth++;
                                break;
                            case 125:
                                depth--;
                                break;
                            default:
                                break;
                            }
                            tok.nextToken(false);
                        } while (depth > 0);
                    }
                } else if ("import".equals(tok.tokenText)) {
                    tok.nextToken(false);
                    tok.nextToken(false);
                    // The imported sheet is read over but not loaded
                    StringBuffer importUrl = new StringBuffer();
                    while (tok.tokenType != 59 && tok.tokenType != -1) {
                        importUrl.append(tok.tokenText);
                        tok.nextToken(false);
                    }
                    tok.nextToken(false);
                    ++ruleCount;
                } else {
                    new StringBuffer().append("unsupported @").append(tok.tokenText);
                    tok.nextToken(false);
                }
            } else if (tok.tokenType == 125) {
                tok.nextToken(false);
            } else if (tok.tokenType != -19 && tok.tokenType != -20) {
                Vector selectorGroup = new Vector();

                while (true) {
                    selectorGroup.addElement(parseSelector(tok));
                    if (tok.tokenType != 44) {
                        break;
                    }
                    tok.nextToken(false);
                }

                CssStyle body = new CssStyle();

                if (tok.tokenType == 123) {
                    tok.nextToken(false);
                    body.parse(tok);
                }

                for (int selIdx = 0; selIdx < selectorGroup.size(); ++selIdx) {
                    CssStyle selector;
                    if ((selector = (CssStyle) selectorGroup.elementAt(selIdx)) != null) {
                        selector.sortTail = order * 1000 + ruleCount;
                        selector.apply(body);
                        selector.importance += body.importance;
                    }
                }

                tok.nextToken(false);
                ++ruleCount;
            } else {
                tok.nextToken(false);
            }
        }

        parseMillis += System.currentTimeMillis() - startTime;
        totalLength += cssText.length();

        if (sourceNames == null) {
            sourceNames = new StringBuffer();
        }
        sourceNames.append(cssName).append(',');

        return this;
    }

    // Parses one selector into the selector tree and returns a new rule stored
    // at its node, or null when the selector can't be handled.
    // Descendant parts continue in nextSelector, child parts ('>') in childSelector.
    // Simple parts are stored by kind: tags in elements, pseudo-classes in
    // pseudoClasses, ids, classes and attributes through findOrAddNode.
    private CssStyle parseSelector(StyleTokenizer tok) {
        // 0 = not yet failed, 1 = unrecognized token encountered
        int unrecognized = 0;
        // Accumulated specificity: ids * 10000 + classes/attrs/pseudo-classes * 100 + tags/pseudo-elements * 1
        int specPoints = 0;
        // Node that the next compound selector starts from
        CssStyleSheet nextSel = this;
        selectorLoop:
        while (true) {
            // Node of the current compound selector (e.g. div.cls#id)
            CssStyleSheet curSel = nextSel;
            while (true) {
                readNext:
                switch (tok.tokenType) {
                    case 42:
                        // Universal selector (*); no names, keep scanning
                        tok.nextToken(true);
                        continue;
                    case -2:
                        if (curSel.elements == null) {
                            curSel.elements = new Hashtable();
                        }
                        curSel = getOrCreate(curSel.elements, tok.tokenText.toLowerCase());
                        ++specPoints;
                        tok.nextToken(true);
                        continue;
                    case -6:
                        curSel = curSel.findOrAddNode('\b', "id", tok.tokenText);
                        specPoints += 10000;
                        tok.nextToken(true);
                        continue;
                    case 58:
                        tok.nextToken(false);
                        unrecognized = tok.tokenType != -2 ? 1 : 0;
                        if (curSel.pseudoClasses == null) {
                            curSel.pseudoClasses = new Hashtable();
                        }
                        curSel = getOrCreate(curSel.pseudoClasses, tok.tokenText);
                        if ("first-line".equals(tok.tokenText) || "first-letter".equals(tok.tokenText) || "before".equals(tok.tokenText) || "after".equals(tok.tokenText)) {
                            ++specPoints;
                        } else {
                            specPoints += 100;
                        }
                        tok.nextToken(true);
                        continue;
                    case 46:
                        tok.nextToken(false);
                        unrecognized = tok.tokenType != -2 ? 1 : 0;
                        curSel = curSel.findOrAddNode('\t', "class", tok.tokenText);
                        specPoints += 100;
                        tok.nextToken(true);
                        continue;
                    case 62:
                        if (curSel.childSelector == null) {
                            curSel.childSelector = new CssStyleSheet();
                        }
                        curSel = curSel.childSelector;
                        tok.nextToken(false);
                        continue;
                    case -14:
                        tok.nextToken(false);
                        if (tok.tokenType == 123 || tok.tokenType == 44 || tok.tokenType == -1) {
                            break readNext;
                        }
                        if (tok.tokenType == 62) {
                            if (curSel.childSelector == null) {
                                curSel.childSelector = new CssStyleSheet();
                            }
                            curSel = curSel.childSelector;
                            tok.nextToken(false);
                            continue;
                        }
                        if (curSel.nextSelector == null) {
                            curSel.nextSelector = new CssStyleSheet();
                        }
                        nextSel = curSel.nextSelector;
                        continue selectorLoop;
                    case 91:
                        tok.nextToken(false);
                        String attrName = tok.tokenText.toLowerCase();
                        String attrVal = null;
                        tok.nextToken(false);
                        int match;
                        if (tok.tokenType == 93) {
                            match = 7;
                        } else {
                            switch (tok.tokenType) {
                            case -18:
                                match = 10;
                                break;
                            case 61:
                                match = 8;
                                break;
                            case -17:
                                match = 9;
                                break;
                            default:
                                unrecognized = 1;
                                break readNext;
                            }
                            tok.nextToken(false);
                            if (tok.tokenType != -4) {
                                unrecognized = 1;
                                break;
                            }
                            attrVal = tok.tokenText;
                            tok.nextToken(false);
                            specPoints += 100;
                        }
                        curSel = curSel.findOrAddNode((char) match, attrName, attrVal);
                        tok.nextToken(true);
                        continue;
                    default:
                        break;
                }

                if (unrecognized == 0 && (tok.tokenType == 44 || tok.tokenType == 123)) {
                    CssStyle newRule;
                    (newRule = new CssStyle()).importance = specPoints;
                    if (curSel.rules == null) {
                        curSel.rules = new Vector();
                    }
                    curSel.rules.addElement(newRule);

                    return newRule;
                }

                while (tok.tokenType != 44 && tok.tokenType != -1 && tok.tokenType != 123) {
                    tok.nextToken(false);
                }
                return null;
            }
        }
    }

    // Find or create the CssStyleSheet node for the given kind/key/value in the
    // selector tree. Kinds: 7 = attribute present (node stored directly),
    // 8 = exact value (also ids), 9 = word in a space-separated list (also classes),
    // 10 = value equal or followed by '-'. Kind 1 maps to 8 and kind 2 to 9.
    private CssStyleSheet findOrAddNode(char kind, String key, String value) {
        boolean hasContent = value != null && value.length() > 0;

        if (kind == '\u0001' || ("id".equals(key) && hasContent)) {
            kind = '\b';
        } else if (kind == '\u0002' || "class".equals(key) && hasContent) {
            kind = '\t';
        }

        int idx = -1;
        if (this.kinds == null) {
            this.kinds = new StringBuffer();
            this.keys = new Vector();
            this.children = new Vector();
        } else {
            for (int i = 0; i < this.kinds.length(); ++i) {
                if (this.kinds.charAt(i) == kind && this.keys.elementAt(i).equals(key)) {
                    idx = i;
                }
            }
        }

        if (kind == '\u0007') {
            if (idx == -1) {
                idx = this.kinds.length();
                this.kinds.append(kind);
                this.keys.addElement(key);
                this.children.addElement(new CssStyleSheet());
            }
            return (CssStyleSheet) this.children.elementAt(idx);
        } else {
            if (idx == -1) {
                idx = this.kinds.length();
                this.kinds.append(kind);
                this.keys.addElement(key);
                this.children.addElement(new Hashtable());
            }
            return getOrCreate((Hashtable) this.children.elementAt(idx), value);
        }
    }

    private static CssStyleSheet getOrCreate(Hashtable map, String key) {
        CssStyleSheet sheet;
        if ((sheet = (CssStyleSheet) map.get(key)) == null) {
            sheet = new CssStyleSheet();
            map.put(key, sheet);
        }
        return sheet;
    }

    // Continues matching in the node stored under key in node2, if any.
    private static void matchKey(String tagName, String node, Hashtable el, Hashtable node2, String key, Vector curStyle, Vector curEl, Vector curClass) {
        CssStyleSheet sheet;
        if (key != null && node2 != null && (sheet = (CssStyleSheet) node2.get(key)) != null) {
            sheet.collectMatches(tagName, node, el, curStyle, curEl, curClass);
        }
    }

    // Collect the CSS rules matching an element.
    //   text: tag name   node: pseudo-class name   el: attribute map
    //   tag: matched rules, kept in increasing-specificity order
    //   ctx: child selector nodes ('>') still to be matched
    //   spec: descendant selector nodes still to be matched
    public final void collectMatches(String text, String node, Hashtable el, Vector tag, Vector ctx, Vector spec) {
        if (this.rules != null && tag != null) {
            for (int i = 0; i < this.rules.size(); ++i) {
                CssStyle rule = (CssStyle) this.rules.elementAt(i);
                int pos = tag.size();
                CssStyle prev;
                while (pos > 0 && (prev = (CssStyle) tag.elementAt(pos - 1)).compareTo(rule) > 0) {
                    --pos;
                    if (prev == rule) {
                        pos = -1;
                    }
                }
                if (pos != -1) {
                    tag.insertElementAt(rule, pos);
                }
            }
        }

        int lastIdx;
        if (this.kinds != null) {
            for (int i = 0; i < this.kinds.length(); ++i) {
                char first = this.kinds.charAt(i);
                String key = (String) this.keys.elementAt(i);
                String value = null;
                if (el != null) {
                    value = (String) el.get(key);
                }
                if (value != null && value.length() != 0) {
                    switch (first) {
                    case 8:
                        matchKey(text, node, el, (Hashtable) this.children.elementAt(i), value, tag, ctx, spec);
                        break;

                    case 9: {
                        Hashtable attrTable = (Hashtable) this.children.elementAt(i);
                        String[] parts = splitSpaces(value);
                        for (lastIdx = 0; lastIdx < parts.length; ++lastIdx) {
                            matchKey(text, node, el, attrTable, parts[lastIdx], tag, ctx, spec);
                        }
                        break;
                    }

                    case 10: {
                        Hashtable attrTable;
                        Enumeration keys = (attrTable = (Hashtable) this.children.elementAt(i)).keys();
                        while (keys.hasMoreElements()) {
                            String dash = (String) keys.nextElement();
                            if (value.equals(dash) || value.startsWith(new StringBuffer().append(dash).append('-').toString())) {
                                ((CssStyleSheet) attrTable.get(dash)).collectMatches(text, node, el, tag, ctx, spec);
                            }
                        }
                        break;
                    }

                    case 7:
                        ((CssStyleSheet) this.children.elementAt(i)).collectMatches(text, node, el, tag, ctx, spec);
                    }
                }
            }
        }

        if (this.elements != null) {
            matchKey(text, node, el, this.elements, text, tag, ctx, spec);
        }

        if (this.childSelector != null && ctx != null) {
            ctx.addElement(this.childSelector);
        }

        if (this.pseudoClasses != null && node != null && node.length() > 0) {
            matchKey(text, node, el, this.pseudoClasses, node, tag, ctx, spec);
        }

        if (this.nextSelector != null && spec != null) {
            spec.addElement(this.nextSelector);
        }
    }

    private static String[] splitSpaces(String value) {
        int count = 0;
        int i = 0;
        int len = value.length();
        String s = value;
        while (true) {
            int nextpos;
            if ((nextpos = s.indexOf(32, i)) == -1 || nextpos >= len) {
                break;
            }
            count++;
            i = nextpos + 1;
            s = value;
        }
        String[] parts = new String[count + 1];
        int last = 0;
        for (int j = 0; j < count; ++j) {
            int next = value.indexOf(32, last);
            parts[j] = value.substring(last, next);
            last = next + 1;
        }
        parts[count] = value.substring(last);
        return parts;
    }

    // Resolve a relative URL against a base URL:
    //   - Scheme prefix (':' at index 2..6, e.g. "http:") -> already absolute, returned as-is
    //   - "//"  -> protocol-relative (scheme taken from the base)
    //   - "/"   -> absolute path (scheme and host taken from the base)
    //   - anything else -> relative to the base's directory
    // Query string and fragment are stripped from the base first.
    // An empty or missing base returns spec.
    public static String resolveUrl(String base, String spec) {
        int colon;
        if (base != null && base.length() != 0) {
            if ((colon = spec.indexOf(':')) > 1 && colon < 7) {
                return spec;
            } else if (spec.startsWith("//")) {
                int dcol;
                return new StringBuffer().append((dcol = base.indexOf("//")) == -1 ? base : base.substring(0, dcol)).append(spec).toString();
            } else {
                int pos, qpos;
                if ((pos = base.indexOf(35)) == -1 & (qpos = base.indexOf(63)) == -1) {
                    // keep base as-is
                } else {
                    base = base.substring(0, pos != -1 && qpos != -1 ? Math.min(pos, qpos) : pos != -1 ? pos : qpos);
                }
                colon = base.indexOf(':');
                if (spec.startsWith("/")) {
                    pos = base.indexOf(47, colon + 3);
                    return new StringBuffer().append(pos == -1 ? base : base.substring(0, pos)).append(spec).toString();
                } else {
                    qpos = base.lastIndexOf(47);
                    if (qpos > colon + 2) {
                        return new StringBuffer().append(base.substring(0, qpos + 1)).append(spec).toString();
                    } else {
                        return new StringBuffer().append(base).append('/').append(spec).toString();
                    }
                }
            }
        }
        return spec;
    }
}
