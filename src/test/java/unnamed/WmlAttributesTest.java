/*
 * Checks WmlAttributes by flattening its tokens into text, one line each, and comparing that text
 * with an expected string for a messy HTML page and for a WML deck. tokens loads the page, calls
 * setMode(0), then calls advance() until tokenType is 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** Token sequences WmlAttributes gives for a messy HTML page and a WML deck. */
public class WmlAttributesTest
{
	/** Tokens as "type name [attr=value ...]" or "type 'text'", one per line. */
	private static String tokens(String page, String charset) throws Exception
	{
		WmlAttributes t = new WmlAttributes();
		// The same charset both encodes the test string and goes to load. A null charset encodes
		// as UTF-8 but still passes null.
		t.load(new ByteArrayInputStream(page.getBytes(charset == null ? "UTF-8" : charset)), charset);
		t.setMode(0);
		t.advance();
		StringBuffer sb = new StringBuffer();
		while (t.tokenType != 1)
		{
			sb.append(t.tokenType);
			// Types 2, 3 and 998 print a tag name and attributes; any other type prints its text.
			if (t.tokenType == 2 || t.tokenType == 3 || t.tokenType == 998)
			{
				sb.append(' ').append(t.tagName);
				for (int i = 0; i < t.attrCount; i++)
				{
					sb.append(" [").append(t.getAttrName(i)).append('=').append(t.getAttrValue(i)).append(']');
				}
			}
			else
			{
				sb.append(" '").append(t.getText()).append('\'');
			}
			sb.append('\n');
			// Each type-3 token switches the tokenizer to mode 3 before the next advance.
			if (t.tokenType == 3)
			{
				t.setMode(3);
			}
			t.advance();
		}
		return sb.toString();
	}

	@Test
	public void messyHtml() throws Exception
	{
		String page = "<!DOCTYPE html><HTML><head><script>if (a<b) x='</p>';</script>"
				+ "<style>p{color:red}</style></head>\n<body bgcolor=#fff><p>One &amp;\n  two<p class=x>A &lt; b"
				+ "<br>c<br/><IMG SRC=a.gif alt=\"x>y\"></b><ul><li>1<li>2</ul><!--UCAD[v=1]-->"
				+ "<select><option value=1 selected>A<option>B</select>";
		// The expected text shows tag and attribute names in lower case. The script body stays
		// raw, '</p>' included. Whitespace with "&amp;" becomes "One & two". A bare "selected"
		// takes its own name as value. Lists and options get end tokens that the source never
		// wrote.
		assertEquals("10 'DOCTYPE html'\n2 html\n2 head\n2 script\n4 'if (a<b) x='</p>';'\n3 script\n"
				+ "2 style\n4 'p{color:red}'\n3 style\n3 head\n4 ' '\n2 body [bgcolor=#fff]\n"
				+ "2 p\n4 'One & two'\n3 p\n2 p [class=x]\n4 'A < b'\n2 br\n3 br\n4 'c'\n2 br\n3 br\n"
				+ "2 img [src=a.gif] [alt=x>y]\n3 img\n3 p\n"
				+ "2 ul\n2 li\n4 '1'\n3 li\n2 li\n4 '2'\n3 li\n3 ul\n9 'UCAD[v=1]'\n"
				+ "2 select\n2 option [value=1] [selected=selected]\n4 'A'\n3 option\n2 option\n4 'B'\n3 option\n"
				+ "3 select\n3 body\n3 html\n", tokens(page, null));
	}

	@Test
	public void wmlDeck() throws Exception
	{
		String deck = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
				+ "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"wml_1.1.xml\">"
				+ "<wml><card id=\"c1\" title=\"Caf\u00e9\"><timer value=\"50\"/>"
				+ "<p>Hi $(n) caf&#233;<br/><a href=\"#c2\">next</a></p></card></wml>";
		// The expected text shows "&#233;" decoded to é while "$(n)" stays literal. The
		// self-closing timer gives both a start token and an end token.
		assertEquals("998 xml [version=1.0] [encoding=ISO-8859-1]\n"
				+ "10 'DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"wml_1.1.xml\"'\n"
				+ "2 wml\n2 card [id=c1] [title=Caf\u00e9]\n2 timer [value=50]\n3 timer\n"
				+ "2 p\n4 'Hi $(n) caf\u00e9'\n2 br\n3 br\n2 a [href=#c2]\n4 'next'\n3 a\n3 p\n3 card\n3 wml\n",
				tokens(deck, "ISO-8859-1"));
	}
}
