/*
 * Turns a WML-style deck into page nodes on the base class's Page, walking the markup as tag-open,
 * text and tag-close callbacks keyed by the hash code of each tag name. Only the card chosen by
 * load's id is rendered, tracked by cardState. Anchors, do and onevent open a link through
 * addFormBytes, and nested go, prev, refresh, setvar and postfield attach data to it through
 * linkId. Select and option state is kept in fields between tags and flushed on close. Text
 * counters per p split long paragraphs into sections at br. reset clears this state, and load must
 * run to start a parse.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class HtmlParser extends BaseElementHandler {
	/**
	 * -1 while outside the card being rendered and 1 inside it; most handlers check this first, so
	 * content of other cards is dropped.
	 */
	private int cardState = -1;
	/**
	 * Stays -1 until handleTimer parses a numeric timer value.
	 */
	public long timeout = -1;
	private int optionCount = 0;
	private boolean anchorPending = false;
	private String anchorText = null;
	/**
	 * Handle from account.addFormBytes for the open anchor, do or onevent; go, prev, refresh,
	 * setvar, postfield, input and option attach to it, and 0 means none is open.
	 */
	private int linkId = 0;
	private String cardId = null;
	/**
	 * Non-null only between template open and close; it is a bare marker that lets do, go, prev,
	 * setvar, postfield and refresh act outside a card.
	 */
	private Object pendingEvent = null;
	/**
	 * Key of the open onevent; refresh sets its count to 1, which sends later setvar values to
	 * Page.pageCache.
	 */
	private Key currentEvent = null;
	private Hashtable variables = null;
	private Hashtable selectValues = null;
	public Vector eventList = null;
	private boolean inSelect = false;
	private String selectName = null;
	private String selectValue = null;
	private String selectIname = null;
	private String selectIvalue = null;
	private boolean multipleSelect = false;
	private Vector options = null;
	private boolean optionPending = false;
	private String optionValue = null;
	private String optionText = null;
	private String optionLabel = null;
	private Key optionEvent = null;
	/**
	 * Holds the option's linkId while an onevent nested in that option uses its own link; onevent
	 * close restores it.
	 */
	private int optionLinkId = 0;
	private boolean doPending = false;
	private String doLabel = null;
	/**
	 * Set on card open to twice the number of 'a' glyphs that fit initialWidth; br compares the
	 * innermost p counter against it.
	 */
	private int pageLimit = Integer.MAX_VALUE;
	/**
	 * One int[1] per open p, counting handleText calls since that p last opened a section.
	 */
	private Stack loopStack = null;
	private static CssStyleSheet sharedStylesheet = null;
	/**
	 * These are tag-name hash codes in the same form as the onOpenTag cases; load passes them to
	 * init with the shared sheet.
	 */
	private static int[] stylesheetKeys = new int[] { 117846, 3347973, -1321546630, 110364485, 3198432, 3152,
			-905767035, 2009099354 };
	/**
	 * These hash codes match the card and p cases; load stores them as targetIds.
	 */
	private static int[] fontKeys = new int[] { 3046160, 112 };
	/**
	 * Counts UCAD items that pass the prefix and key checks; onData gives up once it reaches
	 * Config.ucadLimit.
	 */
	private byte ucadCount = 0;
	/** The page being built: the base class's page. */
	private final Page account;

	public HtmlParser(final Page account, final Network network, final WmlAttributes attributes,
			final PageLoader pageLoader) {
		super(account, network, attributes, pageLoader);
		this.account = account;
		// The sheet is static, so only the first construction builds it and every later parser and
		// load reuses it.
		if (HtmlParser.sharedStylesheet == null) {
			HtmlParser.sharedStylesheet = new CssStyleSheet();
			final StringBuffer sb = new StringBuffer();
			sb.append("*{line-height:1.2}");
			sb.append("p {margin: 5px 0px}");
			sb.append("strong, b {font-weight:bold}");
			sb.append("u {text-decoration:underline}");
			sb.append("input,select,textarea {margin:2px 1px}");
			(HtmlParser.sharedStylesheet = new CssStyleSheet()).parseSheet(null, sb.toString(), 0);
		}
	}

	// Tags are dispatched by the hash code of their name
	public final void onOpenTag(final String name, final int hash) {
		switch (hash) {
		case -1413299531: { // anchor
			if (this.cardState != -1) {
				this.anchorPending = true;
				// Opens a link named "ext:" for the anchor; a nested go, prev or refresh
				// overwrites it through updateForm, and the anchor's text waits in anchorText
				// until br or anchor close.
				this.linkId = this.account.addFormBytes(StringUtil.toBytes("ext:"), 0, 0, null, null);
			}
			break;
		}
		case -1321546630: { // template
			this.pendingEvent = new Object();
			break;
		}
		case -1320208357: { // onevent
			if (this.cardState != -1) {
				final String type2 = this.getAttribute("type");
				if (type2 == null || type2.length() == 0) {
					break;
				}
				// An onevent inside an option needs its own link, so the option's linkId is parked
				// here and restored when the onevent closes.
				if (this.optionPending) {
					this.optionLinkId = this.linkId;
				}
				this.linkId = this.account.addFormBytes(StringUtil.toBytes("ext:"), 0, 0, null, null);
				this.currentEvent = new Key(type2);
				break;
			}
			break;
		}
		case -1010136971: { // option
			if (this.cardState != -1) {
				String label = "";
				String value = null;
				// The resolved onpick target ends up in optionText despite the local name; the
				// option's visible text arrives later through handleText into optionLabel.
				final String val = this.getAttribute("onpick");
				if (StringUtil.isNotEmpty(val)) {
					label = StringUtil.resolveUrl(this.account.urlParts, this.account.baseUrl, val);
				}
				if (this.hasAttribute("value")) {
					value = this.substitute(this.getAttribute("value"));
				}
				++this.optionCount;
				// A select with an iname but no name numbers its options from 1, e.g. the third
				// option gets value "3", which option close compares with ivalue.
				if (StringUtil.isEmpty(this.selectName) && StringUtil.isNotEmpty(this.selectIname)) {
					value = String.valueOf(this.optionCount);
				}
				if (this.inSelect) {
					this.optionPending = true;
					this.optionValue = value;
					this.optionText = label;
				}
				break;
			}
			break;
		}
		case -906021636: { // select
			this.handleSelect();
			break;
		}
		case -905767035: { // setvar
			this.handleVariable();
			break;
		}
		case -891980137: // strong
		case 98: // b
		case 3198432: { // head
			break;
		}
		case 97: { // a
			final String href;
			if (this.cardState != -1 && !StringUtil.isEmpty(href = this.getAttribute("href"))) {
				final String absUrl = StringUtil.resolveUrl(this.account.urlParts, this.account.baseUrl, href);
				this.account.openAnchor(absUrl, this.getAttribute("confirm"));
				// A non-null rawData tells img that it sits inside an a element.
				this.rawData = this.account.lastNodeBytes();
			}
			break;
		}
		case 112: { // p
			this.account.setStyle(this.currentStyle);
			this.account.beginBlock();
			// Each p pushes its own counter; renderCard opens a section and zeroes that counter,
			// and p close ends two blocks.
			if (this.loopStack == null) {
				this.loopStack = new Stack();
			}
			this.loopStack.push(new int[] { 0 });
			this.renderCard();
			break;
		}
		case 3152: { // br
			if (this.cardState != -1) {
				// flushAnchor returns at once unless an anchor is pending, so br emits the anchor
				// text gathered so far as a button before the line break.
				if (this.linkId != -1) {
					this.flushAnchor();
				}
				this.account.newLine();
				boolean b = false;
				// Example: with pageLimit 80, once the counter reaches 80 the block ends and
				// renderCard opens a new section with the counter back at 0, so p close still ends
				// exactly two blocks.
				if (this.loopStack != null && !this.loopStack.empty()) {
					b = (((int[]) this.loopStack.peek())[0] >= this.pageLimit);
				}
				if (b) {
					this.account.endBlock();
					this.renderCard();
				}
			}
			break;
		}
		case 3211: { // do
			if (this.getAttributeCount() <= 0) {
				break;
			}
			if (this.cardState != -1 || this.pendingEvent != null) {
				String label = null;
				final String type = this.getAttribute("type");
				if (this.hasAttribute("label")) {
					label = this.getAttribute("label");
				}
				// The label falls back to the type, so <do type="accept"> with no label shows
				// "accept".
				if (label == null) {
					label = type;
				}
				this.doPending = true;
				this.doLabel = label;
				String name2 = "ext:";
				if ("refresh".equals(type)) {
					name2 = "ext:refresh";
				}
				this.linkId = this.account.addFormBytes(StringUtil.toBytes(name2), 0, 0, null, null);
			}
			break;
		}
		case 3304: { // go
			if ((this.cardState != -1 || this.pendingEvent != null || this.anchorPending)
					&& this.getAttributeCount() > 0) {
				// href is resolved against the page base, the charset defaults to the tokenizer's
				// encoding, and method is compared case-insensitively, so "POST" gives 1 and any
				// other value gives 0.
				final String action = this.getAttribute("href");
				final String absAction = StringUtil.resolveUrl(this.account.urlParts, this.account.baseUrl, action);
				final String method = this.getAttribute("method");
				String charset = this.getAttribute("accept-charset");
				if (StringUtil.isEmpty(charset)) {
					charset = this.tokenizer.encoding;
				}
				final byte post = (byte) ("post".equals(method.toLowerCase()) ? 1 : 0);
				final byte[] actionBytes = StringUtil.toBytes(absAction);
				final byte[] charsetBytes = StringUtil.toBytes(charset);
				StringUtil.toBytes((String) null);
				// Fills in the link opened by the enclosing do, anchor or onevent, identified by
				// linkId.
				this.account.updateForm(actionBytes, post, charsetBytes, this.linkId);
			}
			break;
		}
		case 3338: { // hr
			this.account.setStyle(this.currentStyle);
			this.account.addPlaceholder();
			break;
		}
		case 104387: { // img
			if (this.cardState != -1 && this.getAttributeCount() > 0) {
				final String src = this.getAttribute("src");
				if (!StringUtil.isEmpty(src)) {
					// noResolve is src resolved against urlParts only; the absolute form goes into
					// the page node, and the relative form goes to the network.
					final String noResolve = StringUtil.resolveRelative(this.account.urlParts, src);
					final String absSrc = StringUtil.toAbsolute(this.account.baseUrl, noResolve);
					final String alt = this.substitute(this.getAttribute("alt"));
					int imgIndex = 0;
					// An image inside a link becomes an action field, an image inside an a becomes
					// a link, and otherwise the image gets its own "img" anchor around the link.
					if (this.linkId != 0) {
						final byte[] buf = new byte[1];
						this.account.setStyle(this.currentStyle);
						imgIndex = this.account.addActionField(this.linkId, buf, null, StringUtil.toBytes(absSrc),
								StringUtil.toBytes(alt), false);
					} else if (this.rawData != null) {
						this.account.setStyle(this.currentStyle);
						imgIndex = this.account.addLink(StringUtil.toBytes(absSrc), StringUtil.toBytes(alt), null);
					} else {
						this.account.openAnchor("img", null);
						this.account.setStyle(this.currentStyle);
						imgIndex = this.account.addLink(StringUtil.toBytes(absSrc), StringUtil.toBytes(alt), null);
						this.account.closeAnchor();
					}
					// The descriptor {1, imgIndex} plus the relative src is passed to
					// network.dispatch with this parser as the second argument.
					final Object[] eventDesc = { new int[] { 1, imgIndex }, noResolve };
					if (this.network != null) {
						this.network.dispatch(eventDesc, this, true);
					}
				}
			}
			break;
		}
		case 3046160: { // card
			// Slots 0 to 2 hold ontimer, onenterforward and onenterbackward in that order; each
			// gets a link from addFormBytes with its resolved URL and the tokenizer's encoding,
			// ontimer with 0 as third argument and the enter events with -1.
			final Key[] events = new Key[3];
			final String ontimer = this.getAttribute("ontimer");
			if (StringUtil.isNotEmpty(ontimer)) {
				events[0] = new Key("ontimer");
				final String absUrl2 = StringUtil.resolveRelative(this.account.urlParts, ontimer);
				final int imgId = this.account.addFormBytes(StringUtil.toBytes(absUrl2), 0, 0,
						StringUtil.toBytes(this.tokenizer.encoding), null);
				events[0].index = imgId;
			}
			final String en = this.getAttribute("onenterforward");
			if (StringUtil.isNotEmpty(en)) {
				events[1] = new Key("onenterforward");
				final String absUrl3 = StringUtil.resolveRelative(this.account.urlParts, en);
				final int imgId2 = this.account.addFormBytes(StringUtil.toBytes(absUrl3), 0, -1,
						StringUtil.toBytes(this.tokenizer.encoding), null);
				events[1].index = imgId2;
			}
			final String en2 = this.getAttribute("onenterbackward");
			if (StringUtil.isNotEmpty(en2)) {
				events[2] = new Key("onenterbackward");
				final String absUrl4 = StringUtil.resolveRelative(this.account.urlParts, en2);
				final int imgId3 = this.account.addFormBytes(StringUtil.toBytes(absUrl4), 0, -1,
						StringUtil.toBytes(this.tokenizer.encoding), null);
				events[2].index = imgId3;
			}
			final String id = this.getAttribute("id");
			final String title = this.getAttribute("title");
			// The checked UnsupportedEncodingException is thrown unchecked through sneakyThrow, so
			// the onOpenTag signature can leave it undeclared while callers still get the
			// exception.
			if (StringUtil.hasControlChars(title)) {
				throw HtmlParser.<RuntimeException>sneakyThrow(new UnsupportedEncodingException());
			}
			// With no requested id every card qualifies; otherwise only the card whose id equals
			// cardId is rendered.
			if (this.cardId == null || this.cardId.equals(id)) {
				this.cardState = 1;
			}
			this.account.setTitleText(title);
			// addEvent drops events while cardState is -1, so this loop must follow the assignment
			// above, and events of cards that were not selected are lost; each slot is cleared
			// after use.
			for (int i = 0; i < events.length; ++i) {
				if (events[i] != null) {
					this.addEvent(events[i]);
				}
				events[i] = null;
			}
			// Example: initialWidth 240 and a char width of 6 give 40, doubled to a pageLimit of
			// 80.
			final int charw = StringUtil.charWidth(this.account.fontStyle, 'a');
			this.pageLimit = this.account.initialWidth / charw;
			this.pageLimit <<= 1;
			break;
		}
		case 3449395: { // prev
			this.goBack();
			break;
		}
		case 100358090: { // input
			if (this.cardState != -1 && this.getAttributeCount() > 0) {
				boolean disabled = false;
				int maxLen = 0;
				int inputType = 0;
				final String name2 = this.getAttribute("name");
				String value = this.getAttribute("value");
				final String type = this.getAttribute("type");
				if ("true".equals(this.getAttribute("disabled"))) {
					disabled = true;
				}
				if (StringUtil.isNotEmpty(this.getAttribute("maxlength"))) {
					maxLen = StringUtil.parseInt(this.getAttribute("maxlength"));
				}
				final String format = this.getAttribute("format");
				// 78 is the char 'N', so a format such as "*N" selects inputType 2, except where
				// DeviceProfile reports a Sony Ericsson device.
				if (!DeviceProfile.isSonyEricsson() && StringUtil.isNotEmpty(format) && format.indexOf(78) != -1) {
					inputType = 2;
				}
				// Value precedence: the substituted attribute if non-empty, else the raw
				// attribute, else the decoded pageCache entry under the field name; a saved
				// FormParams value overrides all of these.
				final String subsutitute = this.substitute(value);
				if (StringUtil.isNotEmpty(subsutitute)) {
					value = subsutitute;
				}
				if (StringUtil.isEmpty(value)) {
					value = StringUtil.decodeUrl((String) Page.pageCache.get(name2));
				}
				if ("password".equals(type)) {
					inputType = 3;
				}
				// The form id is computed lazily, once, and 0 means it has not been computed
				// yet.
				if (this.account.bytecodeTable.formId == 0) {
					this.account.bytecodeTable.formId = FormParams.hashKey(this.account.url);
				}
				final String savedValue = FormParams.lookup(this.account.bytecodeTable.formId, name2);
				if (StringUtil.isNotEmpty(savedValue)) {
					value = savedValue;
				}
				this.account.setStyle(this.currentStyle);
				this.account.addInputText(this.linkId, name2, null, value, null, this.account.fontStyle, 1, maxLen, -1, 1,
						inputType, disabled);
				// A non-password field restored from a saved value gets the key
				// "formId:nameHash:linkId" on its node, e.g. formId 42, name "q" (hash 113) and
				// linkId 0 give "42:113:0".
				if (!"password".equals(type) && StringUtil.isNotEmpty(savedValue)) {
					final StringBuffer sb = new StringBuffer();
					sb.append(this.account.bytecodeTable.formId).append(":").append(name2.hashCode()).append(":")
							.append(this.linkId);
					this.account.bytecodeTable.putKeyValue(this.account.lastNodeBytes(), sb.toString());
				}
				// Records the value in variables; putVariable ignores it outside a card.
				this.putVariable(name2, value);
				break;
			}
			break;
		}
		case 110364485: { // timer
			this.handleTimer();
			break;
		}
		case 1085444827: { // refresh
			// Inside an onevent, refresh marks the event so the setvars that follow go to
			// pageCache; otherwise an open anchor or do gets an "ext:refresh" task.
			if ((this.cardState != -1 || this.pendingEvent != null) && this.currentEvent != null) {
				this.currentEvent.count = 1;
			} else if (this.anchorPending || this.doPending) {
				// the anchor's or do's task reloads the card with its setvars
				this.account.updateForm(StringUtil.toBytes("ext:refresh"), 0, null, this.linkId);
			}
			break;
		}
		case 2009099354: { // postfield
			// postfield is handled by handleSetvar, and setvar by handleVariable.
			this.handleSetvar();
			break;
		}
		default:
	}
	}

	public final void onCloseTag(final String name, final int hash) {
		switch (hash) {
		case -1413299531: { // anchor
			if (this.cardState != -1) {
				if (this.anchorPending) {
					// Anchor close emits the collected text as a "wml:anchor" button and clears
					// the link.
					this.flushAnchor();
					this.anchorPending = false;
					this.linkId = 0;
					break;
				}
				break;
			}
			break;
		}
		case -1321546630: { // template
			// Clearing the marker means do, go, setvar, postfield, prev and refresh outside a card
			// stop taking effect.
			this.account.addPlaceholder();
			this.pendingEvent = null;
			break;
		}
		case -1320208357: { // onevent
			if (this.cardState != -1 && this.currentEvent != null) {
				// An onevent nested in an option becomes that option's event and the option's
				// linkId comes back, without joining eventList; otherwise the event is registered
				// with its link, and an onevent whose linkId is 0 is dropped.
				if (this.optionPending) {
					this.currentEvent.index = this.linkId;
					this.optionEvent = this.currentEvent;
					this.linkId = this.optionLinkId;
				} else if (this.linkId != 0) {
					this.currentEvent.index = this.linkId;
					this.linkId = 0;
					this.addEvent(this.currentEvent);
				}
				this.currentEvent = null;
				break;
			}
			break;
		}
		case -1010136971: { // option
			if (this.cardState != -1) {
				if (this.optionLabel == null) {
					this.optionLabel = "";
				}
				boolean selected = false;
				// A single select picks an option whose value equals the select's value; otherwise
				// the 1-based position is matched against ivalue, e.g. the second option (n = 1)
				// is selected when ivalue is "2" and then supplies selectValue if that is empty.
				if (this.optionPending) {
					final int n = this.options.size();
					if (!this.multipleSelect && this.optionValue != null && this.optionValue.equals(this.selectValue)) {
						selected = true;
					} else {
						final String odrder = Integer.toString(n + 1);
						if (odrder.equals(this.selectIvalue)) {
							selected = true;
							if (StringUtil.isEmpty(this.selectValue)) {
								this.selectValue = this.optionValue;
							}
						}
					}
					// An option without a value attribute uses its text, so <option>Red</option>
					// gets the value "Red".
					if (this.optionValue == null && this.optionLabel != null) {
						this.optionValue = this.optionLabel;
					}
					final Object[] option = { this.optionLabel, StringUtil.toBytes(this.optionValue), this.optionText,
							this.optionEvent };
					this.options.addElement(option);
					this.optionPending = false;
				}
				// addOption runs even when no option is pending, with the label defaulted to ""
				// above.
				this.account.addOption(this.linkId, StringUtil.toBytes(this.optionLabel),
						StringUtil.toBytes(this.optionValue), StringUtil.toBytes(this.optionText), selected);
				this.optionLabel = null;
				this.optionValue = null;
				this.optionText = null;
				this.optionEvent = null;
				break;
			}
			break;
		}
		case -906021636: { // select
			if (this.cardState != -1) {
				this.account.closeSelect(this.linkId);
				// The chosen iname/ivalue and name/value go to Page.pageCache, where input looks
				// up fallback values by name.
				if (StringUtil.isNotEmpty(this.selectIname) && StringUtil.isNotEmpty(this.selectIvalue)) {
					Page.pageCache.put(this.selectIname, this.selectIvalue);
				}
				if (StringUtil.isNotEmpty(this.selectName) && StringUtil.isNotEmpty(this.selectValue)) {
					Page.pageCache.put(this.selectName, this.selectValue);
				}
				// Clears select state so the next select starts fresh, with optionCount back at 0
				// for 1-based numbering.
				this.optionPending = false;
				this.inSelect = false;
				this.options = null;
				this.selectName = null;
				this.selectValue = null;
				this.selectIname = null;
				this.selectIvalue = null;
				this.optionCount = 0;
				break;
			}
			break;
		}
		case -905767035: // setvar
		case -891980137: // strong
		case 98: // b
		case 3152: // br
		case 3304: // go
		case 3338: // hr
		case 104387: // img
		case 3198432: // head
		case 3449395: // prev
		case 100358090: // input
		case 1085444827: // refresh
		case 2009099354: { // postfield
			break;
		}
		case 97: { // a
			if (this.cardState != -1) {
				this.account.closeAnchor();
				// Clearing rawData tells img that it is no longer inside an a.
				this.rawData = null;
			}
			break;
		}
		// Two pops balance the beginBlock of the start tag and the block renderCard opens. If the
		// start tag is changed, this count has to change with it.
		case 112: { // p
			this.account.endBlock();
			this.account.endBlock();
			if (this.loopStack != null && !this.loopStack.empty()) {
				this.loopStack.pop();
			}
			break;
		}
		case 3211: { // do
			if (this.cardState != -1 || this.pendingEvent != null) {
				// A "wml:do" button with doLabel appears only if the open tag passed its checks;
				// linkId returns to 0 either way.
				if (this.doPending) {
					this.account.addButtonText(this.linkId, "wml:do", this.doLabel, this.account.fontStyle);
				}
				this.doPending = false;
				this.linkId = 0;
				break;
			}
			break;
		}
		case 3046160: { // card
			if (this.cardState != -1) {
				// Leaves the card and sets the base class's stopped flag; content after this sees
				// cardState -1.
				this.cardState = -1;
				this.stopped = true;
				break;
			}
			break;
		}
		default:
	}
	}

	/**
	 * Adds a hidden name/value to the open link, with the value passed through
	 * FormParams.expandMacros in mode 2; it needs attributes and a card or template.
	 */
	private final void handleSetvar() {
		if (this.getAttributeCount() <= 0) {
			return;
		}
		if (this.cardState == -1 && this.pendingEvent == null) {
			return;
		}
		final String name = this.getAttribute("name");
		final String value = this.getAttribute("value");
		String newValue = FormParams.expandMacros(value, 2, 0);
		if (this.linkId != -1) {
			this.account.addHidden(StringUtil.toBytes(name), null, StringUtil.toBytes(newValue), this.linkId);
		}
	}

	/**
	 * prev targets network.previousUrl, falling back to "ext:back"; the target is applied only
	 * while an onevent, anchor or do has a link open.
	 */
	private final void goBack() {
		if (this.cardState == -1 && this.pendingEvent == null) {
			return;
		}
		String back = null;
		if (this.network != null && this.network.previousUrl != null
				&& !StringUtil.isEmpty(this.network.previousUrl)) {
			back = this.network.previousUrl;
		}
		if (!StringUtil.isNotEmpty(back)) {
			back = "ext:back";
		}
		if (this.currentEvent != null || this.anchorPending || this.doPending) {
			this.account.updateForm(StringUtil.toBytes(back), 0, null, this.linkId);
		}
	}

	/**
	 * Starts a select: it stores name, value, iname and ivalue (values substituted) for the option
	 * handlers, makes a new options vector and adds the select node to the open link.
	 */
	private final void handleSelect() {
		if (this.cardState == -1) {
			return;
		}
		this.inSelect = true;
		final String name = this.getAttribute("name");
		final String value = this.getAttribute("value");
		final String iname = this.getAttribute("iname");
		final String ivalue = this.getAttribute("ivalue");
		boolean multiple = false;
		final String val = this.getAttribute("multiple");
		if (val != null && "true".equals(val.toLowerCase())) {
			multiple = true;
		}
		final String valueSubsitute = this.substitute(value);
		final String ivalueSubsitute = this.substitute(ivalue);
		// name wins over iname, e.g. name null and iname "idx" give the variable name "idx".
		String varName = "";
		if (name != null) {
			varName = name;
		} else if (iname != null) {
			varName = iname;
		}
		this.selectName = varName;
		this.selectValue = valueSubsitute;
		this.selectIname = iname;
		this.selectIvalue = ivalueSubsitute;
		this.multipleSelect = multiple;
		if (this.options != null) {
			this.options.removeAllElements();
			this.options = null;
		}
		this.options = new Vector();
		this.putVariable(varName, "");
		if (StringUtil.isNotEmpty(iname)) {
			String var = "";
			// A null or empty ivalue is stored as "" under iname in selectValues.
			if (ivalueSubsitute != null && ivalueSubsitute.length() != 0) {
				var = ivalueSubsitute;
			}
			final String key = iname;
			if (this.cardState != -1) {
				if (this.selectValues == null) {
					this.selectValues = new Hashtable();
				}
				this.selectValues.put(key, var);
			}
		}
		this.account.setStyle(this.currentStyle);
		final String name2 = (StringUtil.isEmpty(varName) && StringUtil.isNotEmpty(this.selectIname))
				? this.selectIname : varName;
		this.account.addSelectText(this.linkId, name2, this.account.fontStyle, this.multipleSelect);
	}

	/**
	 * Handles setvar: the value is substituted, keeping the raw value when substitution yields
	 * nothing; unlike the other handlers it also runs while a do is pending.
	 */
	private final void handleVariable() {
		if (this.getAttributeCount() <= 0) {
			return;
		}
		if (this.cardState == -1 && this.pendingEvent == null && !this.doPending) {
			return;
		}
		final String name = this.getAttribute("name");
		final String value = this.getAttribute("value");
		final String valueSubsitute = this.substitute(value);
		final String newVal = StringUtil.isNotEmpty(valueSubsitute) ? valueSubsitute : value;
		// After refresh inside an onevent the value goes straight to pageCache; otherwise it
		// becomes a label field on the open link.
		if (this.currentEvent != null && this.currentEvent.count == 1) {
			Page.pageCache.put(name, newVal);
			return;
		}
		if (this.linkId != -1) {
			this.account.addLabelField(this.linkId, StringUtil.toBytes(name), StringUtil.toBytes(newVal));
		}
	}

	/**
	 * Example: value "500" gives timeout 50; a non-numeric value leaves timeout unchanged.
	 */
	private final void handleTimer() {
		if (this.cardState == -1) {
			return;
		}
		final String value = this.getAttribute("value");
		if (StringUtil.isEmpty(value)) {
			return;
		}
		try {
			final long msec = Long.parseLong(value);
			this.timeout = msec / 10L;
		} catch (NumberFormatException ex) {
		}
	}

	/**
	 * anchorText is cleared after use, so text already emitted at br is not emitted again at
	 * anchor close.
	 */
	private void flushAnchor() {
		if (!this.anchorPending) {
			return;
		}
		if (StringUtil.isNotEmpty(this.anchorText)) {
			this.account.addButtonText(this.linkId, "wml:anchor", this.anchorText, this.account.fontStyle);
			this.anchorText = null;
		}
	}

	private void addEvent(final Key event) {
		if (this.cardState == -1) {
			return;
		}
		if (this.eventList == null) {
			this.eventList = new Vector();
		}
		this.eventList.addElement(event);
	}

	/**
	 * Expansion mode 1 is used for text, attribute values and input values; handleSetvar uses mode
	 * 2 instead.
	 */
	private String substitute(final String value) {
		return FormParams.expandMacros(value, 1, 0);
	}

	/**
	 * null values are stored as "" because Hashtable rejects null values.
	 */
	private void putVariable(final String name, final String value) {
		if (this.cardState == -1) {
			return;
		}
		if (this.variables == null) {
			this.variables = new Hashtable();
		}
		this.variables.put(name, value == null ? "" : value);
	}

	/**
	 * Sets a new style derived from currentStyle through inherit, opens a section and zeroes the
	 * innermost p counter.
	 */
	private void renderCard() {
		final CssStyle dstyle = new CssStyle();
		dstyle.inherit(this.currentStyle);
		this.account.setStyle(dstyle);
		this.account.openSection();
		if (this.loopStack != null && !this.loopStack.empty()) {
			((int[]) this.loopStack.peek())[0] = 0;
		}
	}

	public final void handleText(final String text, final int flag) {
		if (this.cardState == -1) {
			return;
		}
		if (StringUtil.isEmpty(text)) {
			return;
		}
		final String t = this.substitute(text);
		// Inside a select each text chunk overwrites optionLabel, so the last chunk before option
		// close becomes the label.
		if (this.inSelect) {
			this.optionLabel = t;
		} else if (this.anchorPending) {
			this.anchorText = t;
		} else {
			this.account.setStyle(this.currentStyle);
			this.account.addText(t);
			if (this.loopStack != null && !this.loopStack.empty()) {
				// The counter counts calls, not characters.
				++((int[]) this.loopStack.peek())[0];
			}
		}
	}

	/**
	 * Accepts "UCAD[...]" data only when Config.ucadKey is set and fewer than Config.ucadLimit
	 * items have been taken, parses its v and ad parameters and hands them to the network.
	 */
	public final void onData(final String ukad) {
		if (!ukad.startsWith("UCAD[") || StringUtil.isNotEmpty(Config.ucadKey) == false
				|| (this.ucadCount++ >= Config.ucadLimit)) {
			return;
		}
		// The shortest input accepted here is "UCAD[" plus two more characters.
		if (ukad.length() < 7) {
			return;
		}
		boolean handled = false;
		String version = null;
		String ad = null;
		try {
			// Example: "UCAD[v=1;ad=x]" gives "v=1;ad=x", so version is "1" and ad is "x", with
			// keys matched case-insensitively; param becomes "1;x".
			final String str = ukad.substring(5, ukad.length() - 1).trim();
			final String[] params = StringUtil.split(str, ";");
			for (int i = 0; i < params.length; ++i) {
				final int p = params[i].indexOf('=');
				if (p != -1) {
					if ("v".equals(params[i].substring(0, p).toLowerCase())) {
						version = params[i].substring(p + 1, params[i].length());
					}
					if ("ad".equals(params[i].substring(0, p).toLowerCase())) {
						ad = params[i].substring(p + 1, params[i].length());
					}
				}
			}
			// Only versions 1 and 3 are handled, and any exception while parsing leaves handled
			// false.
			handled = ("1".equals(version) || "3".equals(version));
		} catch (Exception e) {
		}
		if (handled) {
			final String param = version + ";" + ad;
			try {
				// After dispatching, the thread waits on this parser's monitor until something
				// notifies it; exceptions, interruption included, are swallowed.
				synchronized (this) {
					this.network.dispatch(new Object[] { new int[] { 3 }, param }, this, true);
					this.wait();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Drops per-parse state so the parser can be reused by another load.
	 */
	public final void reset() {
		super.reset();
		if (this.variables != null) {
			this.variables.clear();
		}
		this.variables = null;
		if (this.selectValues != null) {
			this.selectValues.clear();
		}
		if (this.loopStack != null) {
			this.loopStack.removeAllElements();
			this.loopStack = null;
		}
		this.selectValues = null;
		this.eventList = null;
		this.currentEvent = null;
		this.pendingEvent = null;
		this.selectValue = null;
		this.selectName = null;
		this.selectIvalue = null;
		this.selectIname = null;
		this.optionValue = null;
		this.optionLabel = null;
		this.optionText = null;
		// reset drops the network, so load skips retryLoad and the string table until a new one is
		// assigned.
		this.network = null;
		this.cardId = null;
		this.doLabel = null;
		this.anchorText = null;
	}

	/**
	 * cardId must be set before parse so card open can match it; the shared sheet, a card
	 * font-size rule and the target tag keys are installed first.
	 */
	public final void load(final InputStream in, final String id) {
		this.cardId = id;
		if (this.network != null) {
			this.network.retryLoad();
		}
		this.account.startLoading();
		// A deck's tasks send their postfields only, and $(var) in them and in links is expanded.
		this.account.addFlags(5);
		if (this.network != null) {
			this.account.stringTable = this.network.stringTable;
		}
		final StringBuffer sb = new StringBuffer();
		sb.append("card {font-size:");
		final int size = StringUtil.getFont(StringUtil.defaultFontStyle()).getSize();
		// A font size of 16 maps to large, 0 to medium and any other value to small.
		if (size == 16) {
			sb.append("large");
		} else if (size == 0) {
			sb.append("medium");
		} else {
			sb.append("small");
		}
		sb.append("}");
		this.init(HtmlParser.sharedStylesheet, HtmlParser.stylesheetKeys, sb.toString());
		this.targetIds = HtmlParser.fontKeys;
		this.parse(in);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original exception propagates unchanged, and
		// the declared return type lets callers write throw.
		throw (T) thrown;
	}

}
