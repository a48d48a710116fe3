package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Pull tokenizer for WML and (X)HTML pages. PageLoader drives it to sniff the document type, then
 * hands it, still on the root tag, to BaseElementHandler, which parses the page with it.
 * <p>
 * Token types are the XmlPullParser numbers: 0 start of document, 1 end of document, 2 start tag,
 * 3 end tag, 4 text, 5 CDATA section, 8 processing instruction, 9 comment, 10 document type
 * declaration; 998 is an &lt;?xml ...?&gt; declaration, reported with its pseudo-attributes.
 * <p>
 * Real-world HTML is repaired so that every start tag is followed by its own end tag: an empty
 * element (br, img, ...) or a tag written as &lt;x/&gt; gets its end tag at once; an end tag also ends
 * the elements still open inside it, and one with no open element is dropped; a new p, li,
 * option, tr, td, ... ends the one still open; whatever is open at the end of input is ended
 * before the end of document. Attribute names are lowercased, an attribute without a value gets
 * its name as value, and unquoted values are read up to the next space. Script and style
 * content is one raw text token. Elsewhere entities are decoded and, in text, every run of white
 * space becomes one space.
 * <p>
 * Bytes are decoded here one character at a time, so reset() can switch the charset partway
 * through the document without losing buffered input.
 */
public final class WmlAttributes
{
	/** Type of the current token. */
	public int tokenType = 0;
	/** Lowercase name of the current start or end tag, or the target of a processing instruction. */
	public String tagName = null;
	/** Number of attributes of the current start tag or xml declaration. */
	public int attrCount = 0;
	/** The current start tag ends by itself: the next token is its end tag. */
	public boolean selfClosing = false;
	/** Charset the callers know the document to be in; null when none is known. */
	public String encoding = null;
	/** The stream given to load(). */
	public InputStream input = null;

	private String text = null;
	private String[] attrNames = new String[8];
	private String[] attrValues = new String[8];

	/** Lowercase names of the open elements, outermost first. */
	private Vector stack = new Vector();
	/** End tags are emitted until the stack has this many elements; -1 when none are due. */
	private int closeTo = -1;
	/** A start tag read from the input but emitted only after the end tags it causes. */
	private String pendingName = null;
	/**
	 * The pending tag's attributes stay in attrNames and attrValues. No other tag is read before
	 * it is emitted, so they are not overwritten meanwhile.
	 */
	private int pendingCount = 0;
	private boolean pendingSelf = false;
	/** The last attribute list ended with "/&gt;". */
	private boolean slash = false;
	/** Name of the open script or style element whose content is read as raw text. */
	private String rawTag = null;
	/** A '&lt;' that starts markup has been read already. */
	private boolean markupPending = false;

	/**
	 * decode() never needs more than 4 bytes past pos, and fill() moves the rest to the front
	 * first, so 512 bytes always suffice.
	 */
	private byte[] buf = new byte[512];
	private int pos = 0;
	private int end = 0;
	private boolean eof = false;
	/** 0 UTF-8, 1 one byte per character (ISO-8859-1), 2 any other charset. */
	private int decoder = 0;
	private String charset = null;
	/** The character read ahead, or -2. */
	private int next = -2;
	/** Second half of a UTF-8 character outside the BMP, or -1. */
	private int lowSurrogate = -1;

	/**
	 * Each name is padded with spaces so that indexOf(" " + name + " ") matches only whole names:
	 * " b " is not found in this list, though "base", "br" and "basefont" are.
	 */
	private static final String VOID_TAGS = " area base br col embed hr img input link meta param source wbr frame basefont isindex keygen track ";
	private static final String RAW_TAGS = " script style ";
	// Row r: a start tag named in OPENERS[r] ends the nearest open element named in ENDED[r], unless
	// an element named in SCOPES[r] is open inside it.
	private static final String[] OPENERS = {
			" p div ul ol dl h1 h2 h3 h4 h5 h6 form hr pre blockquote center address li dt dd ",
			" li ", " dt dd ", " option optgroup ", " tr ", " td th " };
	private static final String[] ENDED = { " p ", " li ", " dt dd ", " option ", " tr ", " td th " };
	private static final String[] SCOPES = { " table td th button ", " ul ol ", " dl ", " select ", " table ",
			" tr table " };
	private static final String[] ENTITY_NAMES = { "amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg",
			"trade", "middot", "bull", "hellip", "mdash", "ndash", "lsquo", "rsquo", "ldquo", "rdquo", "laquo",
			"raquo", "times", "divide", "deg", "plusmn", "yen", "euro" };
	private static final String ENTITY_CHARS = "&<>\"'\u00a0\u00a9\u00ae\u2122\u00b7\u2022\u2026\u2014\u2013\u2018"
			+ "\u2019\u201c\u201d\u00ab\u00bb\u00d7\u00f7\u00b0\u00b1\u00a5\u20ac";

	/**
	 * Starts reading a document from the stream. A null charset means UTF-8 until reset() says
	 * otherwise; encoding keeps the charset as given.
	 */
	public void load(InputStream in, String charset) throws UnsupportedEncodingException
	{
		// Runs first, so an unsupported charset throws before any state of the previous document
		// changes.
		setCharset(charset);
		input = in;
		encoding = charset;
		pos = 0;
		end = 0;
		eof = false;
		next = -2;
		lowSurrogate = -1;
		stack.removeAllElements();
		closeTo = -1;
		pendingName = null;
		rawTag = null;
		markupPending = false;
		tokenType = 0;
		tagName = null;
		text = null;
		attrCount = 0;
		selfClosing = false;
		// A UTF-8 byte order mark is not text.
		if (decoder == 0)
		{
			// Short input may give fewer than 3 bytes; then nothing is skipped.
			fill(3);
			if (end - pos >= 3 && (buf[pos] & 0xFF) == 0xEF && (buf[pos + 1] & 0xFF) == 0xBB
					&& (buf[pos + 2] & 0xFF) == 0xBF)
			{
				pos += 3;
			}
		}
	}

	/**
	 * Goes on reading from the stream with another charset: the bytes not yet decoded are decoded
	 * with it. The callers set encoding themselves.
	 */
	public void reset(InputStream in, String charset) throws UnsupportedEncodingException
	{
		// Buffered bytes and the read position are kept. A character already read ahead stays as
		// the old charset decoded it.
		setCharset(charset);
		input = in;
	}

	/** Sets the token type the next advance() goes on from; the callers pass the current one. */
	public void setMode(int mode)
	{
		// Type 1 makes advance() return at once, once no end tags or pending start tag are due.
		tokenType = mode;
	}

	/** Debug output; prints nothing in this build. */
	public static void debugLog(String message)
	{
	}

	public String getText()
	{
		return text;
	}

	public String getAttrName(int index)
	{
		return attrNames[index];
	}

	public String getAttrValue(int index)
	{
		return attrValues[index];
	}

	public void close()
	{
		try
		{
			if (input != null)
			{
				input.close();
			}
		}
		catch (IOException e)
		{
		}
		input = null;
		pos = 0;
		end = 0;
		// With eof set, fill() never touches the released stream.
		eof = true;
		next = -2;
		stack.removeAllElements();
		closeTo = -1;
		pendingName = null;
		rawTag = null;
	}

	/** Moves to the next token. A read error ends the input. */
	public void advance()
	{
		// End tags carry no text and no attributes; a pending start tag sets attrCount again
		// below.
		text = null;
		attrCount = 0;
		while (true)
		{
			// A self-closing tag was never pushed, so its end tag is produced here without
			// touching the stack.
			if (tokenType == 2 && selfClosing)
			{
				selfClosing = false;
				tokenType = 3;
				return;
			}
			selfClosing = false;
			// One end tag per call, innermost first, until the stack is down to closeTo elements.
			if (closeTo >= 0 && stack.size() > closeTo)
			{
				tagName = (String) stack.lastElement();
				stack.removeElementAt(stack.size() - 1);
				tokenType = 3;
				return;
			}
			closeTo = -1;
			if (pendingName != null)
			{
				tagName = pendingName;
				pendingName = null;
				attrCount = pendingCount;
				tokenType = 2;
				// Void elements are never pushed, so a stray end tag such as </br> finds nothing
				// open and is dropped.
				if (pendingSelf || VOID_TAGS.indexOf(" " + tagName + " ") != -1)
				{
					selfClosing = true;
				}
				else
				{
					stack.addElement(tagName);
					if (RAW_TAGS.indexOf(" " + tagName + " ") != -1)
					{
						rawTag = tagName;
					}
				}
				return;
			}
			// The end of document repeats on every later call.
			if (tokenType == 1)
			{
				return;
			}
			// False means end tags or a start tag were queued; the next pass emits them.
			if (readToken())
			{
				return;
			}
		}
	}

	/** Reads one construct; false when it gave no token of its own. */
	private boolean readToken()
	{
		if (rawTag != null)
		{
			return readRawText();
		}
		int c;
		if (markupPending)
		{
			markupPending = false;
			c = '<';
		}
		else
		{
			c = read();
		}
		if (c == -1)
		{
			if (stack.size() > 0)
			{
				// Ends every open element first; the next read gives -1 again, because the input
				// stays at its end.
				closeTo = 0;
				return false;
			}
			tagName = null;
			tokenType = 1;
			return true;
		}
		// A '<' followed by anything else (space, digit, end of input) is text.
		if (c == '<')
		{
			int d = peek();
			if (d == '/')
			{
				read();
				readEndTag();
				return false;
			}
			if (d == '!')
			{
				read();
				return readDeclaration();
			}
			if (d == '?')
			{
				read();
				readInstruction();
				return true;
			}
			if (isLetter(d))
			{
				readStartTag();
				return false;
			}
		}
		readText(c);
		return true;
	}

	private void readStartTag()
	{
		String name = readName().toLowerCase();
		pendingCount = readAttributes(false);
		pendingSelf = slash;
		pendingName = name;
		// The start tag may end elements that it cannot sit in.
		String key = " " + name + " ";
		for (int r = 0; r < OPENERS.length; r++)
		{
			if (OPENERS[r].indexOf(key) == -1)
			{
				continue;
			}
			for (int i = stack.size() - 1; i >= 0; i--)
			{
				String open = " " + stack.elementAt(i) + " ";
				if (ENDED[r].indexOf(open) != -1)
				{
					// The lowest index wins across all rows. With [ul, li, p] open, a new li gets
					// 2 from row 0 and 1 from row 1, so both p and li are ended before it.
					if (closeTo == -1 || i < closeTo)
					{
						closeTo = i;
					}
					break;
				}
				if (SCOPES[r].indexOf(open) != -1)
				{
					break;
				}
			}
		}
	}

	private void readEndTag()
	{
		// "</" not followed by a letter is skipped up to '>' and gives no token.
		if (!isLetter(peek()))
		{
			skipTo('>');
			return;
		}
		String name = readName().toLowerCase();
		skipTo('>');
		// Searches from the innermost element: with [div, p, b] open, </div> sets 0 and ends b, p
		// and div.
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			if (name.equals(stack.elementAt(i)))
			{
				closeTo = i;
				return;
			}
		}
	}

	/** After "&lt;!": a comment, a CDATA section or a declaration such as the doctype. */
	private boolean readDeclaration()
	{
		int c = peek();
		// "<!-" without a second '-' is skipped up to '>'.
		if (c == '-')
		{
			read();
			if (peek() == '-')
			{
				read();
				text = readUntil("-->");
				tagName = null;
				tokenType = 9;
				return true;
			}
			skipTo('>');
			return false;
		}
		if (c == '[')
		{
			read();
			StringBuffer word = new StringBuffer();
			// At most 5 letters are read; the test of "CDATA" is case-sensitive.
			while (word.length() < 5 && isLetter(peek()))
			{
				word.append((char) read());
			}
			if ("CDATA".equals(word.toString()) && peek() == '[')
			{
				read();
				text = readUntil("]]>");
				tagName = null;
				tokenType = 5;
				return true;
			}
			skipTo('>');
			return false;
		}
		// Everything up to the closing '>', brackets of an internal subset and quotes included.
		StringBuffer sb = new StringBuffer();
		// A '>' inside brackets or quotes does not end the declaration. The text starts after "<!"
		// and leaves out the final '>', e.g. "DOCTYPE html".
		int depth = 0;
		int quote = 0;
		for (c = read(); c != -1; c = read())
		{
			if (quote != 0)
			{
				if (c == quote)
				{
					quote = 0;
				}
			}
			else if (c == '"' || c == '\'')
			{
				quote = c;
			}
			else if (c == '[')
			{
				depth++;
			}
			else if (c == ']')
			{
				depth--;
			}
			else if (c == '>' && depth <= 0)
			{
				break;
			}
			sb.append((char) c);
		}
		text = sb.toString();
		tagName = null;
		tokenType = 10;
		return true;
	}

	/** After "&lt;?": the xml declaration (998) or another processing instruction (8). */
	private void readInstruction()
	{
		// The target keeps its case; only the test against "xml" ignores it.
		tagName = readName();
		if ("xml".equals(tagName.toLowerCase()))
		{
			attrCount = readAttributes(true);
			tokenType = 998;
		}
		else
		{
			text = readUntil("?>");
			tokenType = 8;
		}
	}

	/** Reads attributes up to and including the '&gt;' that ends the tag (or "?&gt;" for a declaration). */
	private int readAttributes(boolean decl)
	{
		int count = 0;
		slash = false;
		while (true)
		{
			int c = peek();
			// End of input inside a tag ends the attribute list.
			if (c == -1)
			{
				break;
			}
			read();
			if (c == '>')
			{
				break;
			}
			// A '/' not followed by '>' is skipped. In a declaration, "?>" ends the list and slash
			// stays false.
			if (c == '/' || (decl && c == '?'))
			{
				if (peek() == '>')
				{
					read();
					slash = c == '/';
					break;
				}
				continue;
			}
			// Stray '=' signs are ignored.
			if (isSpace(c) || c == '=')
			{
				continue;
			}
			StringBuffer sb = new StringBuffer();
			sb.append((char) c);
			for (c = peek(); c != -1 && c != '=' && c != '>' && c != '/' && !isSpace(c) && !(decl && c == '?'); c = peek())
			{
				sb.append((char) read());
			}
			String name = sb.toString().toLowerCase();
			// An attribute without a value gets its name: <option selected> gives
			// selected="selected".
			String value = name;
			skipSpaces();
			if (peek() == '=')
			{
				read();
				skipSpaces();
				value = readValue(decl);
			}
			// Doubles when full: 8, then 16, then 32.
			if (count == attrNames.length)
			{
				String[] names = new String[count * 2];
				String[] values = new String[count * 2];
				System.arraycopy(attrNames, 0, names, 0, count);
				System.arraycopy(attrValues, 0, values, 0, count);
				attrNames = names;
				attrValues = values;
			}
			attrNames[count] = name;
			attrValues[count] = value;
			count++;
		}
		return count;
	}

	private String readValue(boolean decl)
	{
		StringBuffer sb = new StringBuffer();
		int quote = peek();
		if (quote == '"' || quote == '\'')
		{
			read();
			for (int c = read(); c != quote && c != -1; c = read())
			{
				if (c == '&')
				{
					appendEntity(sb);
				}
				else
				{
					sb.append((char) c);
				}
			}
		}
		else
		{
			for (int c = peek(); c != -1 && c != '>' && !isSpace(c) && !(decl && c == '?'); c = peek())
			{
				read();
				if (c == '&')
				{
					appendEntity(sb);
				}
				else
				{
					sb.append((char) c);
				}
			}
		}
		return sb.toString();
	}

	private void readText(int c)
	{
		StringBuffer sb = new StringBuffer();
		// Runs of white space collapse: "a \n\t b" gives "a b"; a leading run is kept as one
		// space.
		boolean space = false;
		for (; c != -1; c = read())
		{
			if (c == '<')
			{
				int d = peek();
				if (d == '/' || d == '!' || d == '?' || isLetter(d))
				{
					// The '<' has already been read, so the flag hands it to the next readToken().
					// "a < b" keeps its '<' as text.
					markupPending = true;
					break;
				}
				sb.append('<');
				space = false;
			}
			else if (c == '&')
			{
				appendEntity(sb);
				space = false;
			}
			else if (isSpace(c))
			{
				if (!space)
				{
					sb.append(' ');
				}
				space = true;
			}
			else
			{
				sb.append((char) c);
				space = false;
			}
		}
		text = sb.toString();
		tagName = null;
		tokenType = 4;
	}

	/** Script or style content, up to its end tag, which is then emitted. */
	private boolean readRawText()
	{
		String close = "</" + rawTag;
		StringBuffer sb = new StringBuffer();
		for (int c = read(); c != -1; c = read())
		{
			sb.append((char) c);
			// Matched case-insensitively, and only when '>', '/', a space or the end follows, so
			// "</scripts" inside the content does not end it.
			if (endsWith(sb, close))
			{
				int d = peek();
				if (d == -1 || d == '>' || d == '/' || isSpace(d))
				{
					sb.setLength(sb.length() - close.length());
					skipTo('>');
					break;
				}
			}
		}
		rawTag = null;
		// Ends the raw element itself, also when the input ran out first. Empty content gives only
		// the end tag.
		closeTo = stack.size() - 1;
		if (sb.length() == 0)
		{
			return false;
		}
		text = sb.toString();
		tagName = null;
		tokenType = 4;
		return true;
	}

	/** After '&amp;': appends the character the entity stands for, or the text as it was. */
	private void appendEntity(StringBuffer sb)
	{
		StringBuffer name = new StringBuffer();
		int c = peek();
		// At most 10 characters are read. 'x' counts as a letter, so "#x20AC" is read whole.
		while (name.length() < 10 && (isLetter(c) || (c >= '0' && c <= '9') || c == '#'))
		{
			name.append((char) read());
			c = peek();
		}
		String s = name.toString();
		int ch = -1;
		// Only a name ended by ';' is decoded: "AT&T" and "&amp" stay as written.
		if (c == ';')
		{
			if (s.startsWith("#"))
			{
				try
				{
					if (s.startsWith("#x") || s.startsWith("#X"))
					{
						ch = Integer.parseInt(s.substring(2), 16);
					}
					else
					{
						ch = Integer.parseInt(s.substring(1));
					}
				}
				catch (NumberFormatException e)
				{
				}
				// "#" or "#x" with no digits fails to parse. Like 0 and values above 0x10FFFF, it
				// leaves the text as written, its ';' included, since the ';' is read only on
				// success.
				if (ch <= 0 || ch > 0x10FFFF)
				{
					ch = -1;
				}
			}
			else
			{
				for (int i = 0; i < ENTITY_NAMES.length; i++)
				{
					if (ENTITY_NAMES[i].equals(s))
					{
						ch = ENTITY_CHARS.charAt(i);
						break;
					}
				}
			}
		}
		if (ch == -1)
		{
			sb.append('&').append(s);
			return;
		}
		read();
		// Outside the BMP a surrogate pair is written: 0x1F600 minus 0x10000 is 0xF600, giving
		// 0xD83D then 0xDE00.
		if (ch > 0xFFFF)
		{
			ch -= 0x10000;
			sb.append((char) (0xD800 | (ch >> 10)));
			ch = 0xDC00 | (ch & 0x3FF);
		}
		sb.append((char) ch);
	}

	/** Reads a name up to a space, '/', '?', '&gt;' or the end of input. */
	private String readName()
	{
		StringBuffer sb = new StringBuffer();
		for (int c = peek(); c != -1 && c != '/' && c != '>' && c != '?' && !isSpace(c); c = peek())
		{
			sb.append((char) read());
		}
		return sb.toString();
	}

	/** Reads up to and including the terminator; returns what came before it. */
	private String readUntil(String terminator)
	{
		StringBuffer sb = new StringBuffer();
		// Without the terminator, the rest of the input is returned.
		for (int c = read(); c != -1; c = read())
		{
			sb.append((char) c);
			if (endsWith(sb, terminator))
			{
				sb.setLength(sb.length() - terminator.length());
				break;
			}
		}
		return sb.toString();
	}

	private void skipTo(int ch)
	{
		for (int c = read(); c != -1 && c != ch; c = read())
		{
		}
	}

	private void skipSpaces()
	{
		while (isSpace(peek()))
		{
			read();
		}
	}

	/** Case-insensitive test of the end of sb. */
	private static boolean endsWith(StringBuffer sb, String s)
	{
		int off = sb.length() - s.length();
		if (off < 0)
		{
			return false;
		}
		for (int i = 0; i < s.length(); i++)
		{
			if (Character.toLowerCase(sb.charAt(off + i)) != Character.toLowerCase(s.charAt(i)))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean isLetter(int c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	private static boolean isSpace(int c)
	{
		return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
	}

	private int peek()
	{
		if (next == -2)
		{
			next = decode();
		}
		return next;
	}

	private int read()
	{
		int c = peek();
		next = -2;
		return c;
	}

	private void setCharset(String name) throws UnsupportedEncodingException
	{
		// US-ASCII also decodes one byte per character, so bytes from 0x80 up become U+0080 to
		// U+00FF.
		String cs = name == null ? "" : name.trim().toLowerCase();
		if (cs.length() == 0 || "utf-8".equals(cs) || "utf8".equals(cs))
		{
			decoder = 0;
		}
		else if ("iso-8859-1".equals(cs) || "us-ascii".equals(cs))
		{
			decoder = 1;
		}
		else
		{
			// Throws UnsupportedEncodingException for a charset the platform lacks.
			new String(new byte[] { 32 }, 0, 1, name.trim());
			decoder = 2;
			charset = name.trim();
		}
	}

	/** Decodes the next character; -1 at the end of input. */
	private int decode()
	{
		if (lowSurrogate != -1)
		{
			int c = lowSurrogate;
			lowSurrogate = -1;
			return c;
		}
		fill(1);
		if (pos >= end)
		{
			return -1;
		}
		int b = buf[pos] & 0xFF;
		if (b < 0x80 || decoder == 1)
		{
			pos++;
			return b;
		}
		if (decoder == 0)
		{
			// The length comes from the lead byte. A lone continuation byte (0x80 to 0xBF) gets n
			// = 1 and gives U+FFFD. Example: E2 82 AC gives 2, then 0x82, then 0x20AC.
			int n = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : b >= 0xC0 ? 2 : 1;
			fill(n);
			int c = b & (0x7F >> n);
			int i = 1;
			// Stops at the first byte that is not a continuation byte; that byte is not consumed
			// and is decoded next. A cut-short sequence gives U+FFFD.
			while (i < n && pos + i < end && (buf[pos + i] & 0xC0) == 0x80)
			{
				c = (c << 6) | (buf[pos + i] & 0x3F);
				i++;
			}
			pos += i;
			if (n == 1 || i < n)
			{
				return 0xFFFD;
			}
			if (c > 0xFFFF)
			{
				c -= 0x10000;
				lowSurrogate = 0xDC00 | (c & 0x3FF);
				return 0xD800 | (c >> 10);
			}
			return c;
		}
		// Other charsets keep ASCII as it is; the shortest run of bytes that gives one
		// character is taken.
		fill(4);
		// If no run of 1 to 4 bytes gives exactly one character other than U+FFFD, one byte is
		// dropped as U+FFFD.
		for (int n = 1; n <= 4 && pos + n <= end; n++)
		{
			try
			{
				String s = new String(buf, pos, n, charset);
				if (s.length() == 1 && s.charAt(0) != 0xFFFD)
				{
					pos += n;
					return s.charAt(0);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				break;
			}
		}
		pos++;
		return 0xFFFD;
	}

	/** Makes at least n bytes available unless the input ends first. */
	private void fill(int n)
	{
		if (end - pos >= n || eof)
		{
			return;
		}
		// Moves the unread bytes to the front so that the whole buffer is free for reading.
		if (pos > 0)
		{
			System.arraycopy(buf, pos, buf, 0, end - pos);
			end -= pos;
			pos = 0;
		}
		try
		{
			while (end < n)
			{
				int r = input.read(buf, end, buf.length - end);
				// A read of 0 bytes is taken as the end of input, just like -1 or an IOException.
				if (r <= 0)
				{
					eof = true;
					break;
				}
				end += r;
			}
		}
		catch (IOException e)
		{
			eof = true;
		}
	}
}
