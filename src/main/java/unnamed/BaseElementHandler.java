/*
 * Walks a token stream depth-first, with one recursion level per open element, and reports tags,
 * joined text and data tokens through hooks that subclasses can override (onOpenTag, onCloseTag,
 * handleText, onData). Once init has run, each element whose id is not in skipIds also gets a
 * cascaded CssStyle. That style is pushed as a frame on styleStack and popped at the element's end
 * tag, so handleText sees the style of the enclosing element. When a built style is non-empty and
 * its property 5 is 0, nestingDepth starts counting, and every hook is suppressed until that
 * element closes. reset releases the parse state and the style state.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * 基本的元素控制类
 */
public class BaseElementHandler
{
	/**
	 * 基本标签属性类
	 */
	public WmlAttributes tokenizer = null;
	public Network network = null;
	public PageLoader loader = null;
	public Page page = null;
	/**
	 * 属性表
	 */
	private Hashtable attributes;
	private StringBuffer textBuffer = null;
	public boolean stopped = false;
	/**
	 * Post-incremented by each init that parses CSS text, so each sheet parsed by this handler
	 * gets the next id, starting at 1.
	 */
	byte idCounter = 1;
	/**
	 * 当前样式
	 */
	public CssStyle currentStyle = null;
	/**
	 * 存放样式的容器
	 */
	private Vector pendingStyles = null;
	/**
	 * 存放样式表节点的容器
	 */
	private Vector pendingBoxes = null;
	private CssStyle baseStyle = null;
	private Vector ancestors = null;
	private Vector children = null;
	private Stack styleStack = null;
	CssStyleSheet rootNode = null;
	private CssStyleSheet parentNode = null;
	boolean active = false;
	/**
	 * Element ids for which no style frame is built or popped; set by init, and null means none
	 * are skipped.
	 */
	private int[] skipIds = null;
	/**
	 * When non-null, only text directly inside elements with one of these ids gets a fresh scaled
	 * copy of the enclosing style; other allowed text sees the enclosing style itself.
	 */
	public int[] targetIds = null;
	/**
	 * -1 in normal mode; 0 or more while inside a suppressed element, counting the open tags
	 * nested below it.
	 */
	private int nestingDepth = -1;
	public byte[] rawData = null;

	/**
	 * 元素控制类的构造函数
	 * 
	 * @param aContext
	 *            页面信息
	 * @param aSink
	 *            网络
	 * @param parser
	 *            标签属性
	 * @param loader
	 *            页面载入者
	 */
	public BaseElementHandler(Page aContext, Network aSink,
			WmlAttributes parser, PageLoader loader)
	{
		page = aContext;
		network = aSink;
		tokenizer = parser;
		this.loader = loader;
	}

	/**
	 * 解析标记数据输入流
	 * 
	 * @param reader
	 *            数据输入流
	 */
	public final void parse(final InputStream reader)
	{
		try
		{
			attributes = new Hashtable();
			textBuffer = new StringBuffer();
			// A tokenizer given to the constructor is used from its current position and the
			// stream is not read; only when none was given is one built over the stream, using the
			// network's encoding.
			if (tokenizer == null)
			{
				tokenizer = new WmlAttributes();
				tokenizer.load(reader, network == null ? null : network.encoding);
				tokenizer.setMode(0);
				tokenizer.advance();
			}
			// -1 marks the document level, which has no enclosing element id.
			processTokens(-1);
		}
		catch (Throwable e)
		{
			// 编码异常与运行时异常继续抛出，其余异常忽略
			if (e instanceof UnsupportedEncodingException)
			{
				// rethrowUnchecked lets this checked exception escape even though parse declares
				// none.
				throw rethrowUnchecked(e);
			}
			if (e instanceof RuntimeException)
			{
				throw (RuntimeException) e;
			}
		}
	}

	/**
	 * Consumes tokens until the end tag that closes this level (type 3), the end of input (type
	 * 1), or a network that has stopped running; nodeOpcode is the hashed name of the enclosing
	 * element, or -1. Text tokens are buffered and flushed as one addText call before the next
	 * start tag or at the closing end tag, so adjacent pieces arrive joined.
	 */
	private void processTokens(final int nodeOpcode)
	{
		boolean done = false;
		textBuffer.setLength(0);
		do
			try
			{
				if (network != null && (!network.isRunning()))
				{
					// The buffer is dropped; the null checks before each flush keep outer levels
					// from touching it as they unwind.
					textBuffer = null;
					return;
				}

				switch (tokenizer.tokenType)
				{
				// End of input; stopped also ends the loop of every outer level.
				case 1:
					done = true;
					stopped = true;
					break;

				case 2:
				{
					if (textBuffer != null && textBuffer.length() > 0)
					{
						addText(textBuffer.toString(), nodeOpcode);
						textBuffer.setLength(0);
					}
					String name = tokenizer.tagName.toLowerCase();
					int i = StringUtil.hashName(name);
					// The attributes and style for this element are set up before the tokenizer
					// moves past the start tag.
					doElementOpening(name, i);
					WmlAttributes t = null;
					if (tokenizer.tokenType != 2)
					{
						WmlAttributes.debugLog("");
					}
					t = tokenizer;
					if (t.selfClosing)
					{
						tokenizer.advance();
					}
					else
					{
						tokenizer.advance();
						// Content runs one level deeper with this element's id; that level returns
						// without advancing, leaving its end token for the advance below.
						processTokens(i);
					}
					processTagEnd(name, i);

					// Skipped once the input has ended, since there is nothing left to advance
					// over.
					if (!stopped)
					{
						tokenizer.setMode(3);
						tokenizer.advance();
					}
					break;
				}

				case 3:
					if (textBuffer != null && textBuffer.length() > 0)
					{
						String temp = textBuffer.toString();
						textBuffer.setLength(0);
						addText(temp, nodeOpcode);
					}
					done = true;
					break;

				// Tokens of type 998 are passed over with no effect.
				case 998:
					tokenizer.advance();
					break;

				default:
				{
					int type = tokenizer.tokenType;
					String temp = tokenizer.getText();
					if (StringUtil.isNotEmpty(temp))
					{
						// Types 4 and 5, and type 6 when a tag name is set, count as text; type 9
						// goes to onData at once; other types, and empty text of any type, are
						// dropped.
						if (type == 4 || type == 5
								|| (type == 6 && tokenizer.tagName != null))
						{
							textBuffer.append(temp);
						}
						else if (type == 9)
						{
							onData(temp);
						}
					}
					tokenizer.advance();
					break;
				}

				}// end switch
			}
			catch (OutOfMemoryError mem_error)
			{
				// The memory error is absorbed: a refresh of the current page is requested, and
				// the loop goes on with the same tokenizer state.
				App.getInstance().tryRefreshCurrent();
			}
		while (!done && !stopped);

	}

	/**
	 * Mirrors doElementOpening. In normal mode the close hook fires and the frame is popped. At
	 * depth 0 the suppressing element itself closes, so normal mode resumes and its frame is
	 * popped without onCloseTag. At deeper levels only the counter drops.
	 */
	private void processTagEnd(String aTagName, int nodeOpcode)
	{
		if (nestingDepth == -1)
		{
			onCloseTag(aTagName, nodeOpcode);
			popStyle(nodeOpcode);
		}
		else if (nestingDepth == 0)
		{
			nestingDepth = -1;
			popStyle(nodeOpcode);
		}
		else
		{
			nestingDepth--;
		}
	}

	/**
	 * Pops only for ids that pushed a frame in doBuildStyle. The frame's lists are emptied in
	 * place, so ancestors, children, pendingStyles or pendingBoxes still pointing at them also
	 * become empty. After the last frame is popped, currentStyle keeps the popped style.
	 */
	private void popStyle(int aId)
	{
		if (isIdAllowed(aId) && styleStack != null && !styleStack.empty())
		{
			Object[] internalArray = (Object[]) styleStack.peek();
			((Vector) internalArray[1]).removeAllElements();
			internalArray[1] = null;
			((Vector) internalArray[2]).removeAllElements();
			internalArray[2] = null;
			styleStack.pop();
			if (styleStack.size() > 0)
			{
				currentStyle = (CssStyle) ((Object[]) styleStack.peek())[0];
			}
		}
	}

	public void onOpenTag(String aTagName, int aTagOpcode)
	{
	}

	public void onCloseTag(String aTagName, int aTagOpcode)
	{
	}

	/**
	 * Text inside a suppressed element is dropped. For an allowed id, handleText sees the
	 * enclosing frame's style, or a rescaled copy inheriting from it when the id passes targetIds.
	 * For a skipped id, handleText sees currentStyle unchanged.
	 */
	private void addText(String text, int nodeOpcode)
	{
		if (nestingDepth != -1)
		{
			return;
		}
		// currentStyle is swapped only for the handleText call and restored afterwards.
		CssStyle savedStyle = currentStyle;
		if (isIdAllowed(nodeOpcode))
		{
			loadTopStyle();
			currentStyle = baseStyle;
			boolean found = true;
			if (targetIds != null)
			{
				found = false;
				for (int i = 0; i < targetIds.length; i++)
				{
					if (targetIds[i] == nodeOpcode)
					{
						found = true;
						break;
					}
				}
			}
			// With an empty stack the base is null, so this text is handled with a null
			// currentStyle.
			if (found && baseStyle != null)
			{
				CssStyle s = new CssStyle();
				s.inherit(baseStyle);
				scaleStyle(baseStyle, s);
				currentStyle = s;
			}
		}
		handleText(text, nodeOpcode);
		currentStyle = savedStyle;
	}

	public void handleText(String aText, int aNodeOpcode)
	{
	}

	public void onData(String aText)
	{
	}

	/**
	 * The attribute table is refilled from the tokenizer only in normal mode; later put calls
	 * replace duplicate names. Inside a suppressed element the table keeps the suppressing
	 * element's attributes and only the depth grows. If doBuildStyle has just switched to
	 * suppression, onOpenTag is not called for this element either.
	 */
	protected void doElementOpening(String aTagName, int aTagOpcode)
	{
		if (nestingDepth == -1)
		{
			if (attributes == null)
			{
				attributes = new Hashtable();
			}
			attributes.clear();
			for (int i = 0; i < tokenizer.attrCount; i++)
			{
				attributes.put(tokenizer.getAttrName(i),
						tokenizer.getAttrValue(i));
			}
			if (isIdAllowed(aTagOpcode))
			{
				doBuildStyle(aTagName, aTagOpcode);
			}
			if (nestingDepth == -1)
			{
				onOpenTag(aTagName, aTagOpcode);
			}
		}
		else
		{
			nestingDepth++;
		}
	}

	/**
	 * Returns an empty string, never null, for a missing or blank attribute, so callers test it
	 * with isNotEmpty rather than against null.
	 */
	public final String getAttribute(String aName)
	{
		if (attributes == null)
		{
			return "";
		}

		final String value = (String) attributes.get(aName);
		return (StringUtil.isBlank(value)) ? "" : value;
	}

	public final int getAttributeCount()
	{
		if (attributes == null)
		{
			return 0;
		}
		return attributes.size();
	}

	public final boolean hasAttribute(String aName)
	{
		if (attributes == null)
		{
			return false;
		}
		return attributes.containsKey(aName);
	}

	/**
	 * Closes and drops the tokenizer, so a later parse builds a new one from its stream; it also
	 * releases the style stack and every sheet list.
	 */
	public void reset()
	{
		if (tokenizer != null)
		{
			tokenizer.close();
			tokenizer = null;
		}
		textBuffer = null;
		loader = null;
		if (styleStack != null)
		{
			styleStack.removeAllElements();
			styleStack = null;
		}
		if (ancestors != null)
		{
			ancestors.removeAllElements();
			ancestors = null;
		}
		if (children != null)
		{
			children.removeAllElements();
			children = null;
		}
		if (pendingStyles != null)
		{
			pendingStyles.removeAllElements();
			pendingStyles = null;
		}
		if (pendingBoxes != null)
		{
			pendingBoxes.removeAllElements();
			pendingBoxes = null;
		}
		rootNode = null;
		baseStyle = null;
		currentStyle = null;
		skipIds = null;
	}

	/**
	 * Must run before parse for styles to be built, since it turns on active and sets the sheets
	 * that seed the bottom frame. parentSheet is used as given; cssText, when non-empty, is parsed
	 * into the new root sheet with the next idCounter value.
	 */
	public final void init(CssStyleSheet parentSheet, int[] skipIds,
			String cssText)
	{
		parentNode = parentSheet;
		rootNode = new CssStyleSheet();
		if (StringUtil.isNotEmpty(cssText))
		{
			rootNode.parseSheet(null, cssText, idCounter++);
		}
		this.active = true;
		this.skipIds = skipIds;
	}

	/**
	 * Cascade order for the new element: styles matched through the parent frame's candidates and
	 * sheet nodes, applied in list order; then the inline style attribute; then inheritance from
	 * the parent style; then presentational attributes (align or halign, width, height, bgcolor,
	 * and color and size on font). The result is pushed as a new frame whose lists are the ones
	 * collectMatches filled, so child elements match against them.
	 */
	private final void doBuildStyle(String aTagName, int aTagOpcode)
	{
		loadTopStyle();
		CssStyle local = new CssStyle();
		Vector matchedStyles = new Vector();
		Vector inlineStyles = new Vector();
		Vector styleNodes = new Vector();
		int match;
		int mchLen;
		for (match = 0, mchLen = ancestors.size(); match < mchLen; match++)
		{
			((CssStyleSheet) ancestors.elementAt(match)).collectMatches(
					aTagName, null, attributes, matchedStyles, inlineStyles,
					styleNodes);
		}
		for (match = 0, mchLen = children.size(); match < mchLen; match++)
		{
			CssStyleSheet child = (CssStyleSheet) children
					.elementAt(match);
			// Each parent node is carried into the new frame's node list as well as being matched,
			// so these sheets stay visible to deeper elements.
			styleNodes.addElement(child);
			child.collectMatches(aTagName, null, attributes, matchedStyles,
					inlineStyles, styleNodes);
		}
		for (match = 0, mchLen = matchedStyles.size(); match < mchLen; match++)
		{
			CssStyle mergeStyle = (CssStyle) matchedStyles.elementAt(match);
			local.apply(mergeStyle);
		}
		String v = getAttribute("style");
		if (StringUtil.isNotEmpty(v))
		{
			local.parse(page.url, v);
		}
		if (baseStyle != null)
		{
			local.inherit(baseStyle);
		}
		// halign is read only when align is blank.
		if (StringUtil.isBlank(v = getAttribute("align")))
		{
			v = getAttribute("halign");
		}
		if (StringUtil.isNotEmpty(v))
		{
			v = v.toLowerCase().trim();
			if ("left".equals(v))
			{
				local.set(16, 59, (byte) 16);
			}
			else if ("right".equals(v))
			{
				local.set(16, 57, (byte) 16);
			}
			else if ("center".equals(v))
			{
				local.set(16, 8, (byte) 16);
			}
		}
		// 该标签码不读取宽高属性
		if (aTagOpcode != 100358090)
		{
			// getAttribute never returns null, so an absent width reaches parseInt as an empty
			// string; that throws, and the exception is ignored.
			if ((v = getAttribute("width")) != null)
			{
				try
				{
					if (v.endsWith("%"))
					{
						// Lengths are stored times 1000: "50%" becomes 50000 with unit 1, and
						// "120px" or "120" becomes 120000 with unit 9.
						local.set(42,
								1000 * Integer.parseInt(v.substring(0,
										v.length() - 1)), (byte) 1);
					}
					else
					{
						if (v.endsWith("px"))
						{
							v = v.substring(0, v.length() - 2);
						}
						local.set(42, 1000 * Integer.parseInt(v),
								(byte) 9);
					}
				}
				catch (NumberFormatException nfe)
				{}
			}

			if (StringUtil.isNotEmpty(v = getAttribute("height")))
			{
				try
				{
					if (v.endsWith("%"))
					{
						local.set(43,
								1000 * Integer.parseInt(v.substring(0,
										v.length() - 1)), (byte) 1);
					}
					else
					{
						if (v.endsWith("px"))
						{
							v = v.substring(0, v.length() - 2);
						}
						local.set(43, 1000 * Integer.parseInt(v),
								(byte) 9);
					}
				}
				catch (NumberFormatException nfe)
				{}
			}
		}
		if (StringUtil.isNotEmpty(v = getAttribute("bgcolor")))
		{
			local.setColor(0, v, 0);
		}
		if ("font".equals(aTagName))
		{
			if (StringUtil.isNotEmpty(v = getAttribute("color")))
			{
				local.setColor(4, v, 0);
			}
			if (StringUtil.isNotEmpty(v = getAttribute("size")))
			{
				mchLen = StringUtil.parseInt(v);
				// Sizes 1 to 3, 4 to 5 and 6 to 7 map to three keyword values; any other number
				// leaves the font size alone.
				if (mchLen > 0 && mchLen <= 3)
				{
					local.set(11, 62, (byte) 16);
				}
				else if (mchLen >= 4 && mchLen <= 5)
				{
					local.set(11, 10, (byte) 16);
				}
				else if (mchLen >= 6 && mchLen <= 7)
				{
					local.set(11, 63, (byte) 16);
				}
			}
		}
		currentStyle = local;
		pendingStyles = inlineStyles;
		pendingBoxes = styleNodes;
		if (styleStack == null)
		{
			styleStack = new Stack();
		}
		// Frame layout: [style, child-selector candidates, style nodes]. loadTopStyle and popStyle read it by
		// these indexes.
		styleStack.push(new Object[] { currentStyle, pendingStyles,
				pendingBoxes });
		// Scaling after the push also changes the style held in the frame, because the frame
		// stores the same reference.
		scaleStyle(baseStyle, currentStyle);

		String backgroundImage;
		CssStyle cur = currentStyle;
		// With the setting flag on, a non-empty style's text value is taken as an image URL. It is
		// resolved against the page and registered in the page's table to get a resource id, which
		// is stored as property 51. It is then fetched through the network unless the page is
		// cached.
		if (SettingsStore.flag != 0 && cur != null
				&& !cur.isEmpty() && StringUtil.isNotEmpty(
						backgroundImage = cur.textValue))
		{
			String url = StringUtil.resolveRelative(page.urlParts,
					backgroundImage);
			String key = StringUtil.toAbsolute(page.baseUrl, url);
			int resourceId = page.bytecodeTable.addOrFind(
					StringUtil.toBytes(key), null);
			cur.set(51, resourceId, (byte) 19);
			if (!page.isCached() && network != null)
			{
				network.dispatch(new Object[] {
						new int[] { 1, resourceId }, url },
						this, true);
			}
		}

		CssStyle curCss = currentStyle;
		if (curCss != null
				&& (!curCss.isEmpty())
				&& nestingDepth == -1
				&& (curCss.getValueOrDefault(5) == 0))
		{
			// A non-empty style whose property 5 is 0 starts suppression for this element and its
			// subtree.
			nestingDepth = 0;
		}
	}

	/**
	 * False before init runs, and for any id listed in skipIds.
	 */
	private boolean isIdAllowed(int id)
	{
		if (!this.active)
			return false;
		if (skipIds != null)
		{
			for (int i = 0; i < skipIds.length; i++)
			{
				if (skipIds[i] == id)
					return false;
			}
		}
		return true;
	}

	/**
	 * Points baseStyle, ancestors and children at the top frame. With no frame it sets up the
	 * document level instead: no parent style, no candidates, and the parent and root sheets as
	 * nodes.
	 */
	private void loadTopStyle()
	{
		if (styleStack == null || styleStack.empty())
		{
			baseStyle = null;
			ancestors = new Vector();
			children = new Vector();
			children.addElement(parentNode);
			children.addElement(rootNode);
		}
		else
		{
			Object[] internalArray = (Object[]) styleStack.peek();
			baseStyle = (CssStyle) internalArray[0];
			ancestors = (Vector) internalArray[1];
			children = (Vector) internalArray[2];
		}
	}

	/**
	 * The font size is resolved from this style, then from the parent style, against the default
	 * size for the current font size setting, and stored times 1000 with unit 9. Property 12 is
	 * then multiplied by that size in unit 3, or taken as a percentage of it in unit 1; for
	 * example, 150 with a size of 16 gives 150 * 16 / 100 = 24.
	 */
	private void scaleStyle(CssStyle parentStyle, CssStyle currentStyle)
	{
		if (currentStyle == null)
		{
			return;
		}
		int newFontSize = PropertyCodec.resolveValue(currentStyle,
				PropertyCodec.resolveValue(parentStyle,
						PropertyCodec.fontSizeOf(SettingsStore.fontSizeIndex)));
		currentStyle.set(11, 1000 * newFontSize, (byte) 9);
		int uType = currentStyle.getDefaultUnit(12);
		int uValue = currentStyle.getValueOrDefault(12);
		if (uType == 3)
		{
			currentStyle.set(12, uValue * newFontSize,
					(byte) 9);
		}
		else
		{
			if (uType == 1)
			{
				currentStyle.set(12, uValue * newFontSize
						/ 100, (byte) 9);
			}
		}
	}

	/**
	 * Casts to an inferred unchecked type parameter so that a checked Throwable can be thrown
	 * without a throws clause; it never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
