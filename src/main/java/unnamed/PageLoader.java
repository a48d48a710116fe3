/*
 * Turns a response stream into a rendered Page by one of two routes: load sniffs markup tokens to
 * pick one of two markup handlers, while readResponse reads typed binary blocks whose op stream
 * processOps replays as text, images, links and form controls. Image ops register ids in
 * resourceMap and resourceTimes, so a later resource block with the same name lands in the right
 * object slot and can be cached. A protobuf-style codec over KeyRecord trees (readMessage,
 * writeMessage and their helpers) decodes cache and configuration records. readCacheFile and
 * readCacheEntries apply those records to tables, settings and the app cache. setState supplies
 * the two maps before streaming, and close releases parsers and streams afterwards.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PageLoader {
	/**
	 * Page that receives every parsed node, style and control; most methods call into it without a
	 * null check, so it must be supplied.
	 */
	private Page session;
	// 内容数据流
	private DataInputStream input;
	/**
	 * Stream that all content parsing reads from; nested blocks in readStream and the recovery
	 * skip in readCompressedChunk also read it directly, not the wrapper they were handed.
	 */
	private ByteCountingInputStream source;
	/**
	 * Byte length of the op stream announced by the meta block; it also sizes page capacity and
	 * the memory reserve.
	 */
	private int sequence;
	/**
	 * Starts at 1 and grows by the length of each resource block read.
	 */
	private int byteCount;
	/**
	 * Number of resource blocks seen, including skipped ones.
	 */
	private int chunkCount;
	private App app;
	/**
	 * Tab container showing the session; close clears it, and flushPage and the site-bar command
	 * use it.
	 */
	private Pane navigator;
	// 网络资源
	public Network currentPage;
	/**
	 * Eight slots filled by the dw* commands: 0 URL, 1 referer, 2 cookie, 3 file name, 4 fixed
	 * marker, 5 method, 6 body data, 7 headers.
	 */
	private String[] downloadParams;
	/**
	 * -1 until download_type picks 0 or 1; only those two values let dwcookie start a download.
	 */
	private int downloadMode;
	/**
	 * Handler for the docType 2 route; it exists only while applyImages runs and is reset
	 * afterwards.
	 */
	private HtmlTagHandler htmlParser;
	/**
	 * Parser for the docType 1 and mode 6 route; it exists only while parseTree runs.
	 */
	private HtmlParser wmlParser;
	// 标志
	public int flags;
	/**
	 * Resource id string to long[]{cache key, max age}; addSlot fills it and readCompressedChunk
	 * reads it when the matching block arrives.
	 */
	private Hashtable resourceTimes;
	/**
	 * Built once, from the current URL, at the first cacheable resource block.
	 */
	private String cacheKeyPrefix;
	/**
	 * True while the latest link definition equals the page's own cache key; anchors opened then
	 * take the focus.
	 */
	private boolean pendingReset;
	/**
	 * Resource id string to {int[]{object index}, src bytes}, filled by image ops and read by
	 * readCompressedChunk.
	 */
	private Hashtable resourceMap;
	/**
	 * Static, so shared by every loader; holds {Integer id, value} pairs where value is anchor
	 * bytes (op 33) or an Integer form index (op 35).
	 */
	private static Vector pendingLinks;

	/**
	 * Same as the full constructor with flags 0.
	 */
	public PageLoader(App app, Pane navigator, Page session, DataInputStream input, ByteCountingInputStream source) {
		this(app, navigator, session, input, source, 0);
	}

	/**
	 * Every field is first reset to its default, then the arguments are assigned; sequence and
	 * byteCount start at 1.
	 */
	public PageLoader(App app, Pane navigator, Page session, DataInputStream input, ByteCountingInputStream source, int flags) {
		this.session = null;
		this.input = null;
		this.source = null;
		this.sequence = 1;
		this.byteCount = 1;
		this.chunkCount = 0;
		this.app = null;
		this.navigator = null;
		this.currentPage = null;
		this.downloadParams = null;
		this.downloadMode = -1;
		this.htmlParser = null;
		this.wmlParser = null;
		this.flags = 0;
		this.resourceTimes = null;
		this.cacheKeyPrefix = null;
		this.pendingReset = false;
		this.resourceMap = null;
		this.session = session;
		this.input = input;
		this.source = source;
		this.app = app;
		this.navigator = navigator;
		this.flags = flags;
	}

	/**
	 * Element 0 becomes resourceTimes and element 1 resourceMap; a null array leaves both null.
	 * resourceMap must be set before an image op is processed, because processOps writes into it
	 * without a check.
	 */
	public final void setState(Object[] state) {
		if (state != null) {
			this.resourceTimes = (Hashtable) state[0];
			this.resourceMap = (Hashtable) state[1];
		}

	}

	/**
	 * Each parser is reset before being dropped, and closeStreams runs last, so streams are closed
	 * even when no parser was ever created.
	 */
	public final void close() {
		if (this.htmlParser != null) {
			this.htmlParser.reset();
			this.htmlParser = null;
		}

		if (this.wmlParser != null) {
			this.wmlParser.reset();
			this.wmlParser = null;
		}

		this.navigator = null;
		this.app = null;
		this.downloadParams = null;
		this.cacheKeyPrefix = null;
		this.closeStreams();
	}

	/**
	 * Closes both streams quietly and clears the references; load reaches this through finish, and
	 * close calls it again.
	 */
	private final void closeStreams() {
		StringUtil.closeQuietly((InputStream) this.input);
		this.input = null;
		StringUtil.closeQuietly(this.source);
		this.source = null;
	}

	/**
	 * Returns 1 on success, -1 when no markup type was recognised, and -2 for an unsupported
	 * encoding or, in mode 6, any runtime exception; modes 3 to 5 report 1 whatever happened. Mode
	 * 6 skips sniffing and goes straight to parseTree.
	 */
	public final int load(int mode) {
		int result = 1;
		WmlAttributes parser = null;
		// 0 未知，1 WML，2 XHTML
		int docType = 0;
		// Modes 1 to 5 preset docType 2, so a document without recognisable markers is still
		// handed to applyImages instead of returning -1.
		if (mode > 0 && mode <= 5) {
			docType = 2;
		}

		try {
			try {
				if (this.app != null) {
					// Mode 1 reserves 64 KB, every other mode 128 KB.
					this.app.reserveMemory(mode == 1 ? 65536 : 131072);
				}

				parser = new WmlAttributes();
				// The encoding declared by the network page seeds the tokenizer; a later encoding
				// attribute is applied only if parser.encoding is still empty.
				String charset = this.currentPage == null ? null : this.currentPage.encoding;
				parser.load(this.source, charset);
				parser.setMode(0);
				parser.advance();

				// Token type 998 and the default branch advance and keep scanning, while types 1,
				// 2 and 3 fall through to the decision below, so the choice is made at the first
				// such token. Example: a doctype text containing "wml" sets docType 1, then a
				// first start tag "card" leaves it at 1 and parseTree runs.
				while (true) {
					if (mode != 6) {
						try {
							int tagType;
							switch (tagType = parser.tokenType) {
								case 1:
									break;
								case 2: {
									String elementName;
									// A root element named wml (any case) selects docType 1; html
									// selects 2 only when Config allows HTML for the session URL,
									// otherwise the earlier value stands.
									if (StringUtil.isNotEmpty(elementName = parser.tagName) &&
											elementName.toLowerCase().equals("wml")) {
										docType = 1;
										break;
									}

									if (StringUtil.isNotEmpty(elementName) && elementName.toLowerCase().equals("html") &&
											Config.isHtmlAllowed(Config.htmlFlag, this.session.url)) {
										docType = 2;
									}
									break;
								}
								// Type 3 consumes its token before the decision, so the chosen
								// handler starts after it.
								case 3:
									parser.advance();
									break;
								// Forces docType 2 and looks for an encoding attribute; when the
								// parser has none yet, it restarts on source with that charset.
								// One named charset is rejected with UnsupportedEncodingException,
								// which load turns into -2.
								case 998: {
									docType = 2;
									int count = parser.attrCount;

									for (int i = 0; i < count; ++i) {
										String name = parser.getAttrName(i);
										String value = parser.getAttrValue(i);
										if ("encoding".equals(name)) {
											String encoding = value;
											if (StringUtil.isEmpty(parser.encoding)) {
												parser.reset(this.source, encoding);
												parser.encoding = encoding;
												if (StringUtil.equalsIgnoreCase("windows-1256", parser.encoding)) {
													throw new UnsupportedEncodingException();
												}
											}
										}
									}

									parser.advance();
									continue;
								}
								default: {
									String text;
									// Only type 10 text is inspected; if it holds both markers,
									// the later xhtml-mobile check wins and docType ends as 2.
									if (StringUtil.isNotEmpty(text = parser.getText()) && tagType == 10) {
										if (text.indexOf("wml") != -1) {
											docType = 1;
										}

										if (text.indexOf("xhtml-mobile10.dtd") != -1) {
											docType = 2;
										}
									}

									parser.advance();
									continue;
								}
							}
						} catch (OutOfMemoryError e) {
							if (this.app != null) {
								this.app.onLowMemory();
							}
							continue;
						}
					}

					// docType 2 goes to applyImages with no image records, docType 0 yields -1
					// without parsing, and docType 1 or mode 6 goes to parseTree; the session's
					// type pair (2,3 or 2,2) records which route ran.
					if (docType != 1 && mode != 6) {
						if (docType == 2) {
							this.session.setTypeAndSub(2, 3);
							result = this.applyImages((KeyRecord) null, parser);
							break;
						}

						if (docType == 0) {
							result = -1;
						}
						break;
					}

					this.session.setTypeAndSub(2, 2);
					result = this.parseTree(parser);
					break;
				}
			} catch (Exception e) {
				// Only encoding failures, and in mode 6 runtime exceptions, change the result; any
				// other exception keeps the value already set, so a preset docType can still
				// return 1.
				if (e instanceof UnsupportedEncodingException || mode == 6 && e instanceof RuntimeException) {
					result = -2;
				}
			} catch (OutOfMemoryError e) {
				this.app.onLowMemory();
			}
		} finally {
			// The tokenizer is closed only when no handler received it (unknown type) or after an
			// encoding failure; otherwise it was passed into the handler built by applyImages or
			// parseTree and is left open here.
			if (parser != null && (docType == 0 || result == -2)) {
				parser.close();
			}

			// finish runs on every exit, so layout is completed and streams closed even after an
			// error.
			this.finish();
		}

		// These modes hide the outcome from the caller.
		if (mode >= 3 && mode <= 5) {
			return 1;
		}
		return result;
	}

	/**
	 * Relays out through flushPage, runs finishLayout unless the session has state bit 7, then
	 * closes both streams; it therefore has to follow parsing, which reads source.
	 */
	public final void finish() {
		this.flushPage();
		if (this.session != null && !this.session.hasStateBit(7)) {
			this.session.finishLayout();
		}

		this.closeStreams();
	}

	/**
	 * Parses source with HtmlTagHandler and then, if images is given, stores each image record of
	 * its parent chain in the session's bytecodeTable under its key. Returns 1, or -2 when parsing
	 * fails with UnsupportedEncodingException; load passes null, so only parsing happens on that
	 * path.
	 */
	public final int applyImages(KeyRecord images, WmlAttributes parser) {
		int result = 1;
		this.htmlParser = new HtmlTagHandler(this.session, this.currentPage, parser, this);

		try {
			this.htmlParser.parse(this.source, this.session.url);
			// Records are applied only when the parse produced a renderable root; each record
			// holds key, data, width and height as children 0 to 3.
			if (this.session.hasRenderableRoot() && images != null) {
				do {
					KeyRecord keyNode = getChild(images, 0);
					KeyRecord dataNode = getChild(images, 1);
					KeyRecord widthNode = getChild(images, 2);
					KeyRecord heightNode = getChild(images, 3);
					if (keyNode.payload == null) {
						images = images.parent;
					} else {
						String key = (String) keyNode.payload;
						byte[] data = (byte[]) dataNode.payload;
						int width = Config.getValueOrDefault(widthNode, 0);
						int height = Config.getValueOrDefault(heightNode, 0);
						try {
							// When width or height is 0 or less, the bytes are decoded once; an
							// exception from decoding moves on to the next record without storing
							// this one. Example: width 0 with corrupt data is skipped.
							if (width <= 0 || height <= 0) {
								// 解码一次以校验图片数据
								Image image = StringUtil.createImage(data, data.length);
								image.getWidth();
								image.getHeight();
							}

							// setByKey updates an existing entry; only when it returns false is a
							// new one added.
							if (!this.session.bytecodeTable.setByKey(StringUtil.toBytes(key), data)) {
								this.session.bytecodeTable.addOrFind(StringUtil.toBytes(key), data);
							}
						} catch (Exception e) {
							images = images.parent;
							continue;
						}

						images = images.parent;
					}
				} while (images != null);

				StringUtil.releaseRecord(images);
			}
		} catch (Throwable e) {
			if (e instanceof UnsupportedEncodingException) {
				result = -2;
			}

			return result;
		} finally {
			// Runs after success and failure alike: waits for the page's pending child, hands
			// cssEntries to the session as pendingEvents and lets handleTimers act on them; errors
			// are ignored so the handler is still reset.
			try {
				if (this.currentPage != null) {
					this.finishPage(this.currentPage.pendingChild);
				}

				this.session.pendingEvents = this.htmlParser.cssEntries;
				this.handleTimers((HtmlParser) null);
			} catch (Throwable e) {
			}

			if (this.htmlParser != null) {
				this.htmlParser.reset();
				this.htmlParser = null;
			}
		}

		return result;
	}

	/**
	 * Counterpart of applyImages for docType 1: HtmlParser loads source against the page's
	 * baseHref, returning 1, or -2 on UnsupportedEncodingException.
	 */
	private int parseTree(WmlAttributes parser) {
		int result = 1;
		this.wmlParser = new HtmlParser(this.session, this.currentPage, parser, this);

		try {
			this.wmlParser.load(this.source, this.currentPage == null ? null : this.currentPage.baseHref);
		} catch (Throwable e) {
			if (e instanceof UnsupportedEncodingException) {
				result = -2;
			}

			return result;
		} finally {
			try {
				if (this.currentPage != null) {
					this.finishPage(this.currentPage.pendingChild);
				}

				// eventList becomes pendingEvents, and the parser itself goes to handleTimers so
				// its timeout can prefix a timer target.
				this.session.pendingEvents = this.wmlParser.eventList;
				this.handleTimers(this.wmlParser);
			} catch (Throwable e) {
			}

			if (this.wmlParser != null) {
				this.wmlParser.reset();
				this.wmlParser = null;
			}
		}

		return result;
	}

	/**
	 * Stops the page when loadState is 2; then, if the child has a sub-request list, it wakes the
	 * child by setting syncState to 1 and blocks the calling thread until the child sets syncState
	 * to 2, merging the child's byte count afterwards.
	 */
	private void finishPage(Network child) {
		if (this.currentPage != null && this.currentPage.loadState == 2) {
			this.currentPage.stopLoading();
		}

		if (child != null && child.subRequests != null) {
			// A progress notice needs at least one sub-request and a non-zero progress mode.
			if (child.subRequests.size() > 0 && SettingsStore.progressMode != 0) {
				this.currentPage.notifyStatus(3);
			}

			try {
				// notify must be called while holding the same monitor, otherwise Java throws
				// IllegalMonitorStateException (swallowed here).
				synchronized (child.lock) {
					child.syncState = 1;
					child.lock.notify();
				}
			} catch (Exception e) {
			}

			// Starting at -1 lets the first pass try a refresh whenever updateCount has any other
			// value.
			int lastUpdate = -1;
			this.session.scratchSize[1] = 0;
			// 等待子请求结束，期间有更新就重绘
			do {
				// Each pass either records the new updateCount once scheduleRefreshCheck accepts a
				// refresh, or sleeps 50 ms; an interrupt or any other throwable ends the wait
				// early.
				try {
					if (lastUpdate != child.updateCount && this.session.scheduleRefreshCheck()) {
						lastUpdate = child.updateCount;
					} else {
						Thread.sleep(50L);
					}
				} catch (Throwable e) {
					break;
				}
			} while (child.syncState != 2);

			// The child's bytes are added once and pendingChild is cleared so they are not counted
			// again.
			if (this.currentPage != null && this.currentPage.pendingChild != null) {
				this.currentPage.bytesLoaded += this.currentPage.pendingChild.bytesLoaded;
				this.currentPage.pendingChild = null;
			}
		}
	}

	/**
	 * Scans session.pendingEvents for a timer or enter-forward event, or a refresh entry, and if
	 * one is found rewrites currentPage's navigation fields so the page moves on; currentPage must
	 * then be non-null.
	 */
	private void handleTimers(HtmlParser parser) {
		if (this.session.pendingEvents != null && this.session.pendingEvents.size() != 0) {
			int size = this.session.pendingEvents.size();
			boolean onTimer = false;
			boolean onEnterForward = false;
			Key event = null;
			String refreshUrl = null;

			for (int i = 0; i < size; ++i) {
				Object item;
				// Key items end the scan at "ontimer", or at "onenterforward" with a row index;
				// event keeps the last Key examined even if it matched neither.
				if ((item = this.session.pendingEvents.elementAt(i)) instanceof Key) {
					event = (Key) item;
					if ("ontimer".equals(event.key)) {
						onTimer = true;
						break;
					}

					if ("onenterforward".equals(event.key) && event.index != -1) {
						onEnterForward = true;
						break;
					}
				} else if (item instanceof String) {
					// String items are name|value split at the first '|' (char 124); a "refresh"
					// name in any case supplies the target and counts as a timer, but scanning
					// continues. Example: "Refresh|next.wml" gives refreshUrl "next.wml".
					String entry = (String) item;
					int separator;
					if ((separator = entry.indexOf(124)) != -1) {
						String name = entry.substring(0, separator).toLowerCase();
						String value = entry.substring(separator + 1, entry.length());
						if (name.equals("refresh")) {
							refreshUrl = value;
							onTimer = true;
						}
					}
				}
			}

			if (onTimer) {
				// For a timer, a load of the session's resolved URL is scheduled with argument 0
				// before the target is worked out.
				Network.scheduleLoad(new StringUtil(this.session.url).resolvedUrl, 0);
			}

			if (onTimer || onEnterForward) {
				String target = null;
				String[] paramNames = null;
				String[] paramValues = null;
				int sliceIndex = 0;
				// A Key with a row index takes its target from that bytecodeTable row: field 0
				// resolved against the session URL parts, fields 5 and 6 as parameter names and
				// values, and element 2 of field 9 as the slice index. A refresh entry supplies
				// only the URL.
				if (event != null && event.index != -1) {
					FormParams table = this.session.bytecodeTable;
					Vector slot;
					if ((slot = this.session.bytecodeTable.getRow(event.index)) != null) {
						Object[] fields = table.buildEntryFromVector(slot);
						// A resolved target beginning with one fixed prefix is replaced by the
						// page's current URL.
						if ((target = StringUtil.resolveUrl(this.session.urlParts, (String) fields[0])) != null && target.startsWith("http://10.0.0.172")) {
							target = this.currentPage.currentUrl;
							this.currentPage.forwardAfter = true;
						}

						// Timer targets get the parser's timeout and a semicolon in front, e.g.
						// timeout 30 and "b.wml" give "30;b.wml"; applyImages passes no parser, so
						// its targets stay bare.
						if (parser != null && parser.timeout != -1L && target != null && onTimer) {
							target = parser.timeout + ";" + target;
						}

						paramNames = (String[]) fields[5];
						paramValues = (String[]) fields[6];
						sliceIndex = ((int[]) fields[9])[2];
					}
				} else if (refreshUrl != null) {
					target = refreshUrl;
				}

				// The current URL is kept as previousUrl before being overwritten; sliceIndex is
				// narrowed to a byte, so values above 127 wrap.
				this.currentPage.previousUrl = this.currentPage.currentUrl;
				this.currentPage.currentUrl = target;
				this.currentPage.refresh = onTimer;
				this.currentPage.forwardAfter = onEnterForward;
				this.currentPage.paramNames = paramNames;
				this.currentPage.paramValues = paramValues;
				this.currentPage.sliceIndex = (byte) sliceIndex;
				this.currentPage.page = this.session;
				if (onTimer) {
					this.session.setStateBit(19);
				}
			}

		}
	}

	/**
	 * Reads the block stream from source to its end, swallowing any error, and closes both streams
	 * afterwards in every case.
	 */
	public final void readResponse() {
		try {
			this.readStream(this.source);
		} catch (Throwable e) {
			return;
		} finally {
			this.closeStreams();
		}

	}

	/**
	 * Reads an int block type while the page is absent or still active; type -1 ends. Most blocks
	 * carry an int length and a UTF name before the payload, and unknown types are skipped by that
	 * length. End of stream surfaces as an exception from readInt and ends reading quietly.
	 */
	private void readStream(InputStream stream) {
		DataInputStream in = new DataInputStream(stream);

		try {
			// 128 KB are reserved before any block is read.
			WebClient.mainMenu.reserveMemory(131072);

			while (this.currentPage == null || this.currentPage.isActive()) {
				int type;
				switch (type = in.readInt()) {
					case -1:
						return;
					case 2:
					case 10010:
					case 10011:
					case 10012:
					case 10015:
						this.readCompressedChunk(in, type);
						continue;
					// 20008 and 20011 set state bit 2 and then fall through to share the 20012
					// handling.
					case 20008:
					case 20011:
						this.session.setStateBit(2);
					case 20012:
						this.processMetaFlags(in, type);
						continue;
					// Nests another block stream: a ByteReader over source limited to the given
					// length is read recursively; errors inside are ignored and the outer loop
					// goes on with the next block.
					case 40001:
						try {
							int length = in.readInt();
							in.readUTF();
							ByteReader reader;
							(reader = new ByteReader(this.source)).limit = length;
							this.readStream(reader);
						} catch (Exception e) {
						}
						continue;
					case 50001:
						this.readMetaHeader(in);
						continue;
					default:
						int length = in.readInt();
						in.readUTF();
						in.skip((long) length);
						continue;
				}
			}
		} catch (OutOfMemoryError e) {
			this.app.onLowMemory();
		} catch (Throwable e) {
		}
	}

	/**
	 * Reads an op-stream header: an int length kept in sequence, a media string choosing the
	 * sub-type (2 for wml, 3 for xhtml, else 1) and the op count, then runs processOps. For 20008
	 * the body comes through a ByteReader over source limited to sequence bytes; other types read
	 * it straight from in.
	 */
	private void processMetaFlags(DataInputStream in, int type) throws IOException {
		boolean useReader = type == 20008;
		this.sequence = in.readInt();
		String media = in.readUTF();
		int stage = 1;
		if (media.indexOf("media:wml") != -1) {
			stage = 2;
		} else if (media.indexOf("media:xhtml") != -1) {
			stage = 3;
		}

		this.session.setTypeAndSub(1, stage);
		this.session.startLoad(2);
		this.session.ensureCapacityFor((long) this.sequence);

		try {
			int opCount = in.readInt();
			// Four bytes per body byte plus 64 KB, plus opCount × 1280 in full render mode.
			// Example: sequence 10000 and 100 ops give 40000 + 65536 + 128000 = 233536.
			int reserve = (this.sequence << 2) + 65536;
			if (SettingsStore.renderMode == SettingsStore.fullRenderMode) {
				reserve += opCount * 80 << 4;
			}

			WebClient.mainMenu.reserveMemory(reserve);
			DataInputStream body = in;
			if (useReader) {
				ByteReader reader;
				(reader = new ByteReader(this.source)).limit = this.sequence;
				body = new DataInputStream(reader);
			}

			// Any throwable from here is swallowed, so readStream continues with the next block.
			this.processOps(body);
		} catch (Throwable e) {
		}
	}

	/**
	 * Splits a length-prefixed block into CRLF lines (platform default charset) and sets
	 * refreshDelay from the first line starting with Config.delayHeaderName, parsing the text
	 * after the first '='. Example: a line "<name>=15" gives 15. Errors are ignored.
	 */
	private void readMetaHeader(DataInputStream in) {
		try {
			int length = in.readInt();
			in.readUTF();
			byte[] data = readBlock(in, length);
			String[] lines = StringUtil.split(new String(data), "\r\n");

			for (int i = 0; i < lines.length; ++i) {
				if (lines[i].startsWith(Config.delayHeaderName)) {
					this.currentPage.refreshDelay = StringUtil.parseInt(lines[i].substring(lines[i].indexOf("=") + 1));
					return;
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Reads one resource block: int length, UTF name, then the bytes. Names starting "ext:favicon"
	 * become the session's icon; other names are looked up in resourceMap to fill the object slot
	 * an image op registered. If resourceTimes holds a cache key for the name, the data is also
	 * stored in ResourceCache.
	 */
	private void readCompressedChunk(DataInputStream in, int type) {
		int offset = 0;
		int length = 0;

		try {
			length = in.readInt();
			// Counts grow even when the data is skipped afterwards.
			this.byteCount += length;
			++this.chunkCount;
			if (this.currentPage != null && this.currentPage.loadMode == 2) {
				this.currentPage.notifyStatus(3);
			}

			String name = in.readUTF();
			// The block is skipped unread only when the reserve fails and memory is still low for
			// length plus 5 KB. Example: length 10000 asks for 85536 bytes and then checks 15120.
			if (!this.app.reserveMemory((length << 1) + 65536) && DeviceProfile.isMemoryLow(length + 5120)) {
				in.skipBytes(length);
				return;
			}

			try {
				// Position before reading; the recovery below uses it to work out how much of this
				// block was consumed.
				offset = this.currentPage.sizes[0];
				// Read buffer is 8192 bytes when bufferMode is 2, else 2048.
				byte[] data = StringUtil.readBytes(in, length, this.currentPage.bufferMode == 2 ? 8192 : 2048);
				if (StringUtil.isNotEmpty(name) && name.startsWith("ext:favicon")) {
					this.session.imageId = (short) this.session.bytecodeTable.addOrFind(StringUtil.toBytes(name), data);
					return;
				}

				Object[] entry = (Object[]) this.resourceMap.get(name);
				int resourceType = 1;
				if (entry != null) {
					// entry[0] holds the object index; type 10015 loads the data as a compound
					// entry (resource type 6), other types store it only if the slot is free (type
					// 1). Names without an entry still count as type 1.
					int slot = ((int[]) entry[0])[0];
					if (type == 10015) {
						resourceType = 6;
						this.session.bytecodeTable.loadCompound(slot, data);
					} else {
						resourceType = 1;
						this.session.bytecodeTable.storeIfSlotFree(slot, data);
					}
				}

				// Cacheable data is stored under the key and max age addSlot recorded for this
				// name, with times[1] multiplied by 1000.
				if (ResourceCache.canCache(resourceType, data) && this.resourceTimes != null) {
					if (this.cacheKeyPrefix == null) {
						this.cacheKeyPrefix = StringUtil.buildCacheKey(this.currentPage.currentUrl);
					}

					long[] times;
					if ((times = (long[]) this.resourceTimes.get(name)) != null) {
						ResourceCache.putCached(resourceType, new Long(times[0]), data, times[1] * 1000L, this.cacheKeyPrefix);
					}
				}
			} catch (OutOfMemoryError e) {
				this.app.reserveMemory((length << 1) + 131072);
			}
		} catch (OutOfMemoryError e) {
			this.app.reserveMemory((length << 1) + 131072);
		} catch (Throwable e) {
			// 跳过本块未读完的部分
			try {
				int remaining;
				// The unread rest is skipped on source so the next block type stays aligned:
				// remaining = offset + length - sizes[0], e.g. offset 5000, length 2000 and
				// sizes[0] now 5800 leave 1200 bytes. Nothing is skipped when offset or length is
				// 0.
				if (offset != 0 && length != 0 && (remaining = offset + length - this.currentPage.sizes[0]) > 0) {
					this.source.skip((long) remaining);
				}
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Refreshes layout, restores focus through findFocusIfAny when a focus index is set, and
	 * relays out the navigator if close has not cleared it.
	 */
	public final void flushPage() {
		this.session.refreshLayout();
		if (this.session.focusIndex != -1) {
			this.session.bytecodeTable.findFocusIfAny();
		}

		if (this.navigator != null) {
			this.navigator.relayout();
		}

	}

	/**
	 * Entry for op 34: converts both byte arrays to strings and dispatches without the action-only
	 * commands, ignoring errors.
	 */
	private void handleSetData(byte[] name, byte[] value) {
		try {
			this.dispatchCommand(StringUtil.bytesToString(name), StringUtil.bytesToString(value), false);
		} catch (Exception e) {
		}

	}

	/**
	 * Public path that also enables the action commands.
	 */
	public final void handleCommand(String name, String value) {
		this.dispatchCommand(name, value, true);
	}

	/**
	 * When withActions is true the UI commands (show_model, show_ad2, download_prompt, foldstart,
	 * foldend, show_lp, pt) are checked first; the remaining commands are checked in both modes.
	 * Names are lowercased, values used as given, and any exception is swallowed.
	 */
	private void dispatchCommand(String name, String value, boolean withActions) {
		try {
			String command = name.toLowerCase();
			if (withActions) {
				if ("show_model".equals(command)) {
					this.app.getCatalog();
					Config.showModel(this.session, value);
				} else if ("show_ad2".equals(command)) {
					this.app.getCatalog().showAd(this.session, value);
				} else if (command.equals("download_prompt")) {
					// Each word is compared with the whole value, so at most one bit is set:
					// prompt 1, install 2, open 4, save 8, transform 16; "save" gives 8 and an
					// unknown word 0.
					int promptFlags = 0;
					if (value.equals("prompt")) {
						promptFlags = 1;
					}

					if (value.equals("install")) {
						promptFlags |= 2;
					}

					if (value.equals("open")) {
						promptFlags |= 4;
					}

					if (value.equals("save")) {
						promptFlags |= 8;
					}

					if (value.equals("transform")) {
						promptFlags |= 16;
					}

					this.app.getCatalog();
					Config.showDownloadPrompt(this.session, promptFlags);
				} else if ("foldstart".equals(command)) {
					// Value form is title[:open],a,b: parts 1 and 2 stay null without a comma, and
					// a ":open" suffix starts the fold open (closed 0). Example: "News:open,x,y"
					// gives title "News" and closed 0.
					String[] parts = new String[3];
					String title = value.indexOf(",") != -1 ? (parts = StringUtil.split(value, ","))[0] : value;
					int closed = 1;
					if (title.indexOf(":") != -1) {
						String[] titleParts;
						title = (titleParts = StringUtil.split(title, ":"))[0];
						if ("open".equals(titleParts[1])) {
							closed = 0;
						}
					}

					int width = Pane.defaultRowHeight();
					this.app.getCatalog();
					Config.showFold(this.session, parts[1], parts[2], title, closed, width);
				} else if ("foldend".equals(command)) {
					this.session.endBlock();
				} else if ("show_lp".equals(command)) {
					this.app.getCatalog().showLandingPage(this.session, value, this.app);
				} else if (command.equals("pt")) {
					this.app.getCatalog();
					Config.showPageTransition(this.session, value);
				}
			}

			if ("sleep_and_jump".equals(command)) {
				this.session.addMessage(value);
			} else {
				int index;
				// Ignored while a network page is attached and the site is not allowed, or when
				// resolveSiteBar returns -1; otherwise stateFlags gets bit 4 and, unless flags
				// passes the 2 test, a new page replaces the session's navigator slot or is
				// pushed.
				if ("show_site_bar".equals(command)) {
					if (this.currentPage != null && (this.session == null || !Config.isSiteAllowed(this.session.url))) {
						return;
					}

					if ((index = this.app.resolveSiteBar(value, this.session)) == -1) {
						return;
					}

					this.session.stateFlags |= 4;
					if (!StringUtil.hasFlag(this.flags, 2)) {
						Page page = this.app.createPage();
						this.navigator.setSelectedTab(page, index);
						if ((index = this.navigator.indexOf(this.session)) == -1) {
							this.navigator.pushPage(page);
						} else {
							this.navigator.setItem(index, page);
						}
					}
				} else if ("dwurl".equals(command)) {
					// Each dw* command fills one slot of the eight-element array created on first
					// use; dwcookie also stamps slot 4 and triggers the download, so the other dw*
					// and download_type commands must come before it.
					if (this.downloadParams == null) {
						this.downloadParams = new String[8];
					}

					this.downloadParams[0] = value;
				} else if (command.equals("dwreferer")) {
					if (this.downloadParams == null) {
						this.downloadParams = new String[8];
					}

					this.downloadParams[1] = value;
				} else if (command.equals("dwfilename")) {
					if (this.downloadParams == null) {
						this.downloadParams = new String[8];
					}

					this.downloadParams[3] = value;
				} else if (command.equals("dl_method")) {
					if (this.downloadParams == null) {
						this.downloadParams = new String[8];
					}

					this.downloadParams[5] = value;
				} else if (command.equals("dl_bodydata")) {
					if (this.downloadParams == null) {
						this.downloadParams = new String[8];
					}

					this.downloadParams[6] = value;
				} else if (command.equals("dl_headers")) {
					if (this.downloadParams == null) {
						this.downloadParams = new String[8];
					}

					this.downloadParams[7] = value;
				} else if (command.equals("dwcookie")) {
					if (this.downloadParams == null) {
						this.downloadParams = new String[8];
					}

					this.downloadParams[2] = value;
					this.downloadParams[4] = "down:ser";
					// With downloadMode still at -1 the parameters are kept but no download
					// starts.
					if (this.downloadMode == 0) {
						this.app.startDownload(this.navigator, this.downloadParams, (byte) 0);
					} else if (this.downloadMode == 1) {
						this.app.startDownload(this.navigator, this.downloadParams, (byte) 1);
					}
				} else {
					if (command.equals("set_para")) {
						String param = value;
						// Only values starting with upload_href are stored, whole, in
						// Network.sessionInfo.
						if (value.startsWith("upload_href")) {
							Network.sessionInfo = param;
						}
					} else if (command.toLowerCase().equals("favorec")) {
						BookmarkPage.importData(value);
					} else if ("download_type".equals(command)) {
						if ("download_by_ucweb".equals(value)) {
							this.downloadMode = 0;
							return;
						}

						if ("download_by_external_browser".equals(value)) {
							this.downloadMode = 1;
							return;
						}
					} else if ("ucfocus".equals(command) && this.session.focusIndex == -1) {
						this.app.getCatalog();
						Config.showFocus(this.session, value);
					} else if ("ucweb_ext_param".equals(command) &&
							this.session != null && this.session.urlParts != null) {
						Config.clearParams();
						Config.setExtraParam(value, this.session.urlParts.resolvedUrl);
						this.currentPage.extraParamsSet = true;
					}
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Maps signed ints so small magnitudes stay short as varints: 0→0, -1→1, 1→2, -2→3;
	 * readMessage reverses it.
	 */
	private static int zigzagEncode(int value) {
		return value << 1 ^ value >> 31;
	}

	/**
	 * Returns the exact byte count writeMessage emits for root's children, following each child's
	 * repeated values through parent and mirroring writeMessage's type cases; null or mismatched
	 * payloads count 0. It supplies a nested message's length prefix before its body is written.
	 */
	private static int computeSize(KeyRecord root) {
		int sz = 0;
		int n = childCount(root);
		for (int i = 0; i < n; ++i) {
			KeyRecord node;
			if ((node = getChild(root, i)) != null) {
				do {
					Object v;
					if ((v = node.payload) != null) {
						switch (node.state) {
							case 1:
								if (v instanceof Integer) {
									short tag = node.startIndex;
									int intV = ((Integer) v).intValue();
									// Negative ints are written as 5-byte varints; e.g. field 3
									// holding -1 costs 1 + 5 = 6 bytes.
									sz += varintSize(tag << 3) + (intV < 0 ? 5 : varintSize(intV));
								}
								break;
							case 2:
								if (v instanceof Integer) {
									short tag = node.startIndex;
									int intV = ((Integer) v).intValue();
									sz += varintSize(tag << 3) + varintSize(intV);
								}
								break;
							case 3:
								if (v instanceof Integer) {
									short tag = node.startIndex;
									int intV = ((Integer) v).intValue();
									sz += varintSize(tag << 3) + varintSize(zigzagEncode(intV));
								}
								break;
							case 4:
								if (v instanceof Integer) {
									sz += varintSize(node.startIndex << 3);
									sz += 4;
								}
								break;
							case 5:
								if (v instanceof Integer) {
									sz += varintSize(node.startIndex << 3);
									sz += 4;
								}
								break;
							case 9:
								if (v instanceof Long) {
									sz += varintSize(node.startIndex << 3);
									sz += 8;
								}
								break;
							case 10:
								if (v instanceof Long) {
									sz += varintSize(node.startIndex << 3);
									sz += 8;
								}
								break;
							case 11:
								if (v instanceof Boolean) {
									sz += varintSize(node.startIndex << 3);
									sz += 1;
								}
								break;
							case 12:
								if (v instanceof String) {
									sz += sizeOfBytes(node.startIndex, StringUtil.toBytes((String) v));
								}
								break;
							case 13:
								if (v instanceof byte[]) {
									sz += sizeOfBytes(node.startIndex, (byte[]) v);
								}
								break;
							case 14: {
								short tag = node.startIndex;
								int nested = computeSize(node);
								// Tag, length varint and body; writeMessage calls this for every
								// nested level, so deep trees are measured again at each level.
								sz += varintSize(tag << 3) + varintSize(nested) + nested;
								break;
							}
							default:
								break;
						}
					}
				} while ((node = node.parent) != null);

			}
		}
		return sz;
	}

	/**
	 * Copies a schema node's field number, type and kind and, for nested messages, its children
	 * recursively; values and the parent link are not copied. readMessage uses it for each extra
	 * repeated value, and copyChildren for each extra record.
	 */
	private static KeyRecord copyNode(KeyRecord src) {
		KeyRecord dst = new KeyRecord();
		dst.startIndex = src.startIndex;
		dst.state = src.state;
		dst.kind = src.kind;
		if (src.state == 14) {
			Object[] children = (Object[]) src.payload;
			Object[] copy = new Object[children.length];
			for (int i = 0; i < children.length; ++i)
				copy[i] = copyNode((KeyRecord) children[i]);
			dst.payload = copy;
		}
		return dst;
	}

	/**
	 * New root whose payload is a fresh array of copied children; the root's own fields stay at
	 * their defaults.
	 */
	private static KeyRecord copyChildren(KeyRecord src) {
		KeyRecord dst = new KeyRecord();
		Object[] children = (Object[]) src.payload;
		Object[] result = new Object[children.length];
		for (int i = 0; i < children.length; ++i)
			result[i] = copyNode((KeyRecord) children[i]);
		dst.payload = result;
		return dst;
	}

	// WRITE

	private static void writeTag(int fieldNum, int wireType, DataOutputStream out) throws IOException {
		// Field number shifted left three bits OR wire type: field 2 with wire type 2 gives 18.
		int tagVal = (fieldNum << 3) | wireType;
		writeVarint(tagVal, out);
	}

	/**
	 * Length-delimited field: tag, varint length, then the raw bytes.
	 */
	private static void writeBytesField(int fieldNum, byte[] data, DataOutputStream out) throws IOException {
		writeTag(fieldNum, 2, out);
		writeVarint(data.length, out);
		out.write(data, 0, data.length);
	}

	/**
	 * Same byte count writeBytesField produces.
	 */
	private static int sizeOfBytes(int fieldNum, byte[] data) {
		int len = data.length;
		return varintSize(fieldNum << 3) + varintSize(len) + len;
	}

	/**
	 * Counts 7-bit groups: below 128 takes 1 byte, below 16384 2, below 2^21 3, below 2^28 4, and
	 * anything else, including every negative value, 5.
	 */
	private static int varintSize(int v) {
		if ((v & ~0x7F) == 0) return 1;
		if ((v & ~0x3FFF) == 0) return 2;
		if ((v & ~0x1FFFFF) == 0) return 3;
		if ((v & 0xF0000000) == 0) return 4;
		return 5;
	}

	/**
	 * Non-negative values are written low 7 bits first with bit 7 set, and the high bit is masked
	 * off the last byte once the value ends. Example: 300 gives 0xAC then 0x02.
	 */
	private static void writeVarint(int value, DataOutputStream out) throws IOException {
		if ((value & 0x80000000) == 0) {
			byte[] buf = new byte[5];
			int i = 0;
			buf[i] = (byte) (value | 0x80);
			i++;
			if (value >= 0x80) {
				buf[i] = (byte) (value >> 7 | 0x80);
				i++;
				if (value >= 0x4000) {
					buf[i] = (byte) (value >> 14 | 0x80);
					i++;
					if (value >= 0x200000) {
						buf[i] = (byte) (value >> 21 | 0x80);
						i++;
						if (value >= 0x10000000) {
							buf[i] = (byte) (value >> 28);
							i++;
						} else {
							buf[3] &= 0x7F;
						}
					} else {
						buf[2] &= 0x7F;
					}
				} else {
					buf[1] &= 0x7F;
				}
			} else {
				buf[0] &= 0x7F;
			}
			out.write(buf, 0, i);
		} else {
			// 负数按无符号 32 位写出
			long longValue = value & 0xFFFFFFFFL;
			// Example: -1 becomes 0xFFFFFFFF and is written as FF FF FF FF 0F, five bytes as
			// varintSize predicts.
			while (true) {
				if ((longValue & ~0x7FL) == 0) {
					out.write((int)longValue);
					return;
				} else {
					out.write(((int)longValue & 0x7F) | 0x80);
					longValue >>>= 7;
				}
			}
		}
	}

	/**
	 * Little-endian: 1 is written as 01 00 00 00.
	 */
	private static void writeInt32(DataOutputStream out, int value) throws IOException {
		out.writeByte(value & 0xFF);
		out.writeByte((value >> 8) & 0xFF);
		out.writeByte((value >> 16) & 0xFF);
		out.writeByte(value >>> 24);
	}

	// READ
	private static int readInt32(DataInputStream in) throws IOException {
		// Each byte is masked to 0xFF before shifting so sign bits do not spread; mirrors
		// writeInt32.
		return (in.readByte() & 0xFF)
				| ((in.readByte() & 0xFF) << 8)
				| ((in.readByte() & 0xFF) << 16)
				| ((in.readByte() & 0xFF) << 24);
	}

	/**
	 * Decodes up to five 7-bit groups, stopping at the first byte with bit 7 clear; if the fifth
	 * still has it set, up to five more bytes are read and dropped, so encodings of up to ten
	 * bytes are consumed. Example: 0xAC 0x02 gives 44 | 2<<7 = 300. End of stream throws.
	 */
	private static int readVarint(DataInputStream in) throws IOException {
		byte b = in.readByte();
		if (b >= 0) return b;
		int result = b & 0x7F;
		if ((b = in.readByte()) >= 0) {
			result |= b << 7;
		} else {
			result |= (b & 0x7F) << 7;
			if ((b = in.readByte()) >= 0) {
				result |= b << 14;
			} else {
				result |= (b & 0x7F) << 14;
				if ((b = in.readByte()) >= 0) {
					result |= b << 21;
				} else {
					result |= (b & 0x7F) << 21;
					result |= (b = in.readByte()) << 28;
					if (b < 0) {
						// 丢弃多余的高位字节
						for (int i = 0; i < 5; ++i) {
							if (in.readByte() >= 0) return result;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Eight bytes little-endian, the order writeMessage uses for 64-bit fields.
	 */
	private static long readInt64(DataInputStream in) throws IOException {
		return (in.readByte() & 0xFFL)
				| ((in.readByte() & 0xFFL) << 8)
				| ((in.readByte() & 0xFFL) << 16)
				| ((in.readByte() & 0xFFL) << 24)
				| ((in.readByte() & 0xFFL) << 32)
				| ((in.readByte() & 0xFFL) << 40)
				| ((in.readByte() & 0xFFL) << 48)
				| ((in.readByte() & 0xFFL) << 56);
	}

	/**
	 * Reads exactly length bytes in pieces of at most 8 KB; a negative length or an early end of
	 * stream throws IOException, and length 0 yields an empty array.
	 */
	private static byte[] readBlock(DataInputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException();
		}
		int chunk = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int left = length;
		while (left > 0) {
			int n = in.read(buf, 0, Math.min(left, buf.length));
			if (n < 0) {
				throw new IOException();
			}
			out.write(buf, 0, n);
			left -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Any IOException, including end of stream, becomes 0, which readMessage takes as the end of
	 * the message.
	 */
	private static int readVarintSafe(DataInputStream in) {
		try {
			return readVarint(in);
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Returns null when idx is out of range or the slot is not a KeyRecord; a node whose payload
	 * is not an Object[] throws ClassCastException.
	 */
	public static KeyRecord getChild(KeyRecord node, int idx) {
		Object[] arr = (Object[]) node.payload;
		if (idx < arr.length && idx >= 0 && arr[idx] instanceof KeyRecord) {
			return (KeyRecord) arr[idx];
		}
		return null;
	}

	/**
	 * Same array-payload requirement as getChild.
	 */
	private static int childCount(KeyRecord node) {
		return ((Object[]) node.payload).length;
	}

	/**
	 * Fills a schema tree: root.payload lists child KeyRecords whose startIndex is the field
	 * number, state the value type and kind 3 a repeated field. A tag is matched to the child with
	 * its field number, and a value is stored only when the wire type fits the node's type;
	 * anything else is skipped like an unknown field. Reading stops at tag 0 or end of stream.
	 */
	public static void readMessage(DataInputStream in, KeyRecord root) throws IOException {
		if (in == null || root == null) return;

		while (true) {
			int tag = readVarintSafe(in);   // EOF 返回 0
			if (tag == 0) break;            // 正常结束读取

			int fieldNum = tag >> 3;

			// 1. 在子节点中——找与 fieldNum 匹配的节点
			KeyRecord match = null;
			Object[] children = (Object[]) root.payload;
			for (int i = 0, n = children.length; i < n; ++i) {
				if (children[i] instanceof KeyRecord) {
					KeyRecord cand = (KeyRecord) children[i];
					if (fieldNum == cand.startIndex) {
						match = cand;
						break;
					}
				}
			}

			// 2. 若找到匹配字段——按照类型读取
			if (match != null) {
				// Types 1-3, 6-8 and 11 expect varint (0), 4 and 5 fixed 32-bit (5), 9 and 10
				// fixed 64-bit (1), 12-14 length-delimited (2); e.g. a type 12 node receiving wire
				// type 0 is skipped.
				int wire = tag & 0x07;
				int needWire;
				switch (match.state) {
					case 1:
					case 2:
					case 3:
					case 6:
					case 7:
					case 8:
					case 11:
						needWire = 0; // varint
						break;
					case 4:
					case 5:
						needWire = 5; // 32-bit
						break;
					case 9:
					case 10:
						needWire = 1; // 64-bit
						break;
					case 12:
					case 13:
					case 14:
						needWire = 2; // bytes/sub-msg
						break;
					default:
						needWire = -1; // 未知
				}
				if (wire == needWire) {
					KeyRecord node = match, prev = null;
					// The first repeated value fills the schema node itself, which then clears
					// visible; each later one fills a copyNode appended at the end of the parent
					// chain, so values stay in arrival order. visible must be true on a fresh
					// schema for the first value to land in place.
					boolean repeated = (match.kind == 3);
					if (repeated) {
						if (!match.visible) {
							prev = match;
							while (prev.parent != null) prev = prev.parent;
							node = copyNode(match);
						} else {
							match.visible = false;
						}
					}
					switch (node.state) {
						case 1:
						case 2:
							node.payload = new Integer(readVarint(in));
							break;
						case 3: {
							int zz = readVarint(in);
							// Zigzag decode: 3 gives 1 ^ -1 = -2, 4 gives 2.
							node.payload = new Integer((zz >>> 1) ^ -(zz & 1));
							break;
						}
						case 4:
						case 5:
							node.payload = new Integer(readInt32(in));
							break;
						case 9:
						case 10:
							node.payload = new Long(readInt64(in));
							break;
						case 11:
							node.payload = new Boolean(readVarint(in) != 0);
							break;
						case 12:
						case 13: {
							int len = readVarint(in);
							byte[] data = readBlock(in, len);
							// Type 13 keeps the raw bytes, type 12 converts them to a String.
							node.payload = (node.state == 13) ? (Object) data
									: (Object) StringUtil.bytesToString(data);
							break;
						}
						case 14: {
							int len = readVarint(in);
							// A non-empty submessage resets endIndex to 0; it is read through a
							// ByteCountingInputStream created with len, and whatever the recursive
							// call left (lim.remaining) is skipped so the outer read resumes right
							// after it.
							if (len > 0) node.endIndex = 0;
							ByteCountingInputStream lim = new ByteCountingInputStream(in, len);
							readMessage(new DataInputStream(lim), node);
							if (lim.remaining > 0) { in.skip(lim.remaining); }
							break;
						}
						default:
							break;
					}
					// Links the filled copy after the tail found before reading.
					if (repeated && prev != null) prev.parent = node;
					continue; // 已处理完该字段
				}
			}

			// 3. 未知字段——跳过二进制内容
			switch (tag & 0x07) {
				// Unmatched and mismatched fields are consumed by wire type so the stream stays
				// aligned; wire types 3, 4, 6 and 7 cannot be skipped.
				case 0:
					readVarint(in);
					break; // varint：读并丢弃
				case 1:
					readInt64(in);
					break; // 64-bit
				case 2:
					int skipLen = readVarint(in);
					in.skip(skipLen);
					break; // bytes/sub-msg：整体跳过
				case 5:
					readInt32(in);
					break; // 32-bit
				default:
					// 未定义 wire-type，说明数据损坏
					throw new IOException();
			}
		}
	}

	/**
	 * Writes root's children in array order, each followed by its repeated values through parent;
	 * a value is written only when its payload has the class its type expects (Integer, Long,
	 * Boolean, String, byte[]), so null or mismatched values are dropped. Nested messages get
	 * computeSize's length before the body.
	 */
	public static void writeMessage(DataOutputStream out, KeyRecord root) throws IOException {
		int n = childCount(root);
		for (int i = 0; i < n; ++i) {
			KeyRecord node;
			if ((node = getChild(root, i)) != null) {
				do {
					short tag = node.startIndex;
					Object v;
					if ((v = node.payload) != null) {
						switch (node.state) {
							case 1:
								if (v instanceof Integer) {
									writeTag(tag, 0, out);
									writeVarint(((Integer) v).intValue(), out);
								}
								break;
							case 2:
								if (v instanceof Integer) {
									writeTag(tag, 0, out);
									writeVarint(((Integer) v).intValue(), out);
								}
								break;
							case 3:
								if (v instanceof Integer) {
									writeTag(tag, 0, out);
									writeVarint(zigzagEncode(((Integer) v).intValue()), out);
								}
								break;
							case 4:
								if (v instanceof Integer) {
									writeTag(tag, 5, out);
									writeInt32(out, ((Integer) v).intValue());
								}
								break;
							case 5:
								if (v instanceof Integer) {
									writeTag(tag, 5, out);
									writeInt32(out, ((Integer) v).intValue());
								}
								break;
							case 9:
							case 10:
								if (v instanceof Long) {
									// Fixed 64-bit little-endian, the order readInt64 expects.
									writeTag(tag, 1, out);
									long l = ((Long) v).longValue();
									out.write((int) l & 0xFF);
									out.write((int) (l >> 8) & 0xFF);
									out.write((int) (l >> 16) & 0xFF);
									out.write((int) (l >> 24) & 0xFF);
									out.write((int) (l >> 32) & 0xFF);
									out.write((int) (l >> 40) & 0xFF);
									out.write((int) (l >> 48) & 0xFF);
									out.write((int) (l >> 56) & 0xFF);
								}
								break;
							case 11:
								if (v instanceof Boolean) {
									writeTag(tag, 0, out);
									writeVarint(((Boolean) v).booleanValue() ? 1 : 0, out);
								}
								break;
							case 12:
								if (v instanceof String) {
									writeBytesField(tag, StringUtil.toBytes((String) v), out);
								}
								break;
							case 13:
								if (v instanceof byte[]) {
									writeBytesField(tag, (byte[]) v, out);
								}
								break;
							case 14: {
								int nested = computeSize(node);
								writeTag(tag, 2, out);
								writeVarint(nested, out);
								writeMessage(out, node);
								break;
							}
							default:
								break;
						}
					}
				} while ((node = node.parent) != null);
			}
		}
	}

	/**
	 * Reads a four-byte header from input: byte 0 selects the format, byte 3 is a status, bytes 1
	 * and 2 are ignored. Format 92 with status 200 applies configuration records to table and
	 * returns whether anything changed; format 98 fills ShortcutManager. Every other case, and any
	 * error, returns false.
	 */
	public final boolean readCacheFile(Hashtable table) {
		boolean result = false;

		try {
			int kind = 0xff & this.input.readByte();
			this.input.readByte();
			this.input.readByte();
			int status = 0xff & this.input.readByte();
			switch (kind) {
				case 92:
					if (200 == status) {
						result = this.readCacheEntries(this.input, table);
					}
					break;
				case 98: {
					DataInputStream in = this.input;
					KeyRecord root = null;
					ShortcutManager shortcuts = ShortcutManager.getInstance();

					try {
						// The message starts 12 bytes after the header.
						in.skipBytes(12);
						root = ShortcutManager.createDefaultModel();
						readMessage(in, root);

						// Entries are chained through parent from child 0; child 2 is the type, 3
						// the name, 4 the data. Non-empty data whose lowercased type equals an
						// entry of imageExtensions is stored with 1, everything else with 2, and
						// the name is then unregistered.
						for (KeyRecord entry = getChild(root, 0); entry != null; entry = entry.parent) {
							String type = String.valueOf(getChild(entry, 2).payload);
							boolean known = false;
							if (type != null) {
								String lowerType = type.toLowerCase();
								for (int i = 0; i < ShortcutManager.imageExtensions.length; ++i) {
									if (lowerType.equals(ShortcutManager.imageExtensions[i])) {
										known = true;
										break;
									}
								}
							}

							KeyRecord nameNode = getChild(entry, 3);
							KeyRecord dataNode = getChild(entry, 4);
							String name = String.valueOf(nameNode.payload);
							byte[] data = (byte[]) dataNode.payload;
							if (StringUtil.isNotEmpty(name)) {
								shortcuts.setData(name, data, data.length != 0 && known ? (byte) 1 : (byte) 2);
								shortcuts.unregisterName(name);
							}
						}
					} finally {
						// The model is released even when parsing fails.
						StringUtil.releaseRecord(root);
					}
					break;
				}
				default:
					break;
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Parses Config's record template, merges its entries into table through applyCacheEntries and
	 * applies the remaining top-level fields to global settings; returns applyCacheEntries'
	 * result, or false if anything throws.
	 */
	private boolean readCacheEntries(DataInputStream in, Hashtable table) {
		boolean result = false;
		KeyRecord root = null;

		try {
			in.skipBytes(12);
			this.app.getCatalog();
			root = Config.getRecords();
			readMessage(in, root);
			boolean changed = this.applyCacheEntries(table, root);
			String value;
			// Children 1 to 5 are optional strings: serverTag, session URL (also recording a
			// stat), home URL, report URL and stat URL; setting any of the last four requests a
			// save.
			if (StringUtil.isNotEmpty(value = Config.resolve(getChild(root, 1), (String) null))) {
				this.app.getCatalog().serverTag = value;
			}

			boolean save = false;
			if (StringUtil.isNotEmpty(value = Config.resolve(getChild(root, 2), (String) null))) {
				App.sessionUrl = value;
				Network.recordStat(Network.pendingKey, 1L, true);
				save = true;
			}

			if (StringUtil.isNotEmpty(value = Config.resolve(getChild(root, 3), (String) null))) {
				App.homeUrl = value;
				save = true;
			}

			if (StringUtil.isNotEmpty(value = Config.resolve(getChild(root, 4), (String) null))) {
				Config.reportUrl = value;
				save = true;
			}

			if (StringUtil.isNotEmpty(value = Config.resolve(getChild(root, 5), (String) null))) {
				Config.statUrl = value;
				save = true;
			}

			KeyRecord priorityNode;
			// Only an Integer payload changes the priority, narrowed to a byte.
			Integer priority = (priorityNode = getChild(root, 6)) != null && priorityNode.payload instanceof Integer ?
					(Integer) priorityNode.payload : null;
			if (priority != null) {
				Config.priority = priority.byteValue();
			}

			// A missing or different stored version marks versionChanged, stores the current one
			// and forces a save.
			if (StringUtil.isEmpty(Config.lastVersion) || !App.CURRENT_VERSION.equals(Config.lastVersion)) {
				save = true;
				Config.versionChanged = true;
				Config.lastVersion = App.CURRENT_VERSION;
			}

			// Child 8 is a chain of key/value options through parent; statistic_switch and
			// stat_switch act only on a change, x_ua_switch accepts only 0 or 1, and obua with a
			// non-empty value sets the device channel and saves at once.
			KeyRecord option = getChild(root, 8);
			boolean switched = false;

			do {
				String key = Config.resolve(getChild(option, 0), (String) null);
				String optionValue = Config.resolve(getChild(option, 1), (String) null);
				byte switchValue;
				if ("statistic_switch".equals(key)) {
					switchValue = (byte) StringUtil.parseInt(optionValue);
					if (Network.statisticSwitch != switchValue) {
						Network.statisticSwitch = switchValue;
						if (Network.isStatisticOn()) {
							Network.recordStat(Network.statisticKey, 1L, true);
						}

						switched = true;
					}
				}

				if ("x_ua_switch".equals(key)) {
					if ((switchValue = (byte) StringUtil.parseInt(optionValue)) == 1 || switchValue == 0) {
						Network.xuaSwitch = switchValue;
						switched = true;
					}
				} else if ("obua".equals(key)) {
					if (StringUtil.isNotEmpty(optionValue)) {
						DeviceProfile profile;
						(profile = DeviceProfile.getInstance()).setChannel(optionValue);
						profile.deviceFlag = true;
						SettingsStore.saveSettings();
					}
				} else if ("stat_switch".equals(key)) {
					switchValue = (byte) StringUtil.parseInt(optionValue);
					if (Network.statSwitch != switchValue) {
						Network.statSwitch = switchValue;
						if (Network.isStatEnabled()) {
							Network.sendStats();
						}

						switched = true;
					}
				}
			} while ((option = option.parent) != null);

			if (switched) {
				save = true;
			}

			if (save) {
				SettingsStore.saveSettings();
			}

			if (table.containsKey("reslist")) {
				this.app.getCatalog();
				Vector records;
				if ((records = readAllRecords(table, "reslist", Config.getCacheRecords(), (App) null)) != null &&
						!records.isEmpty()) {
					KeyRecord list = (KeyRecord) records.elementAt(0);
					KeyRecord item = getChild(list, 0);
					Vector urls = new Vector();
					urls.addElement(this.currentPage.currentUrl);

					do {
						String url = Config.resolve(getChild(item, 1), (String) null);
						if (StringUtil.isNotEmpty(url)) {
							if (url.startsWith("http://")) {
								url = url.substring(7);
							}

							urls.addElement(url);
						}

						if (StringUtil.isNotEmpty(url) && !this.app.getCatalog().containsUrl(url)) {
							KeyRecord keyNode = getChild(item, 0);
							KeyRecord ttlNode = getChild(item, 2);
							KeyRecord persistNode = getChild(item, 3);
							// TTL defaults to 86400 without child 2; persist 1 stores a timestamp
							// of 0 instead of now.
							int ttl = Config.getValueOrDefault(ttlNode, 86400);
							String key = (String) keyNode.payload;
							KeyRecord record;
							(record = new KeyRecord()).label = "null";
							record.description = "null";
							int persist = Config.getValueOrDefault(persistNode, 0);
							String extra = Config.resolve(getChild(item, 4), "");
							record.children = new Object[]{url, new Long(persist == 1 ? 0L : System.currentTimeMillis()), extra};
							record.count = ttl;
							this.app.getCache().put(key, record);
						}
					} while ((item = item.parent) != null);

					if (urls.size() > 0) {
						this.app.getCatalog().addUrls(urls);
					}

					urls.removeAllElements();
					StringUtil.releaseRecord(list);
				}
			}

			return changed;
		} catch (Exception e) {
			return result;
		} finally {
			StringUtil.releaseRecord(root);
		}
	}

	/**
	 * Walks the entry chain from child 0 and updates table by name; fields are children 0-5 and 7
	 * (name, version, TTL default 86400, state, visible, count, data). Entries with an empty name
	 * are ignored, as is null data unless the version is the deletion marker, and an exception
	 * skips only its entry. Returns true if any entry was added, replaced or removed.
	 */
	private boolean applyCacheEntries(Hashtable table, KeyRecord root) {
		boolean changed = false;
		KeyRecord entry = getChild(root, 0);
		long now = System.currentTimeMillis();

		do {
			try {
				KeyRecord nameNode = getChild(entry, 0);
				KeyRecord versionNode = getChild(entry, 1);
				KeyRecord ttlNode = getChild(entry, 2);
				KeyRecord stateNode = getChild(entry, 3);
				KeyRecord visibleNode = getChild(entry, 4);
				KeyRecord countNode = getChild(entry, 5);
				KeyRecord dataNode = getChild(entry, 7);
				String name = Config.resolve(nameNode, (String) null);
				String version = Config.resolve(versionNode, (String) null);
				int ttl = Config.getValueOrDefault(ttlNode, 86400);
				boolean stateFlag = stateNode.payload instanceof Integer ?
						((Integer) stateNode.payload).intValue() == 1 : false;
				boolean visible = visibleNode.payload instanceof Integer ?
						((Integer) visibleNode.payload).intValue() == 1 : false;
				boolean counted = countNode.payload instanceof Integer ?
						((Integer) countNode.payload).intValue() == 1 : false;
				byte[] data = Config.resolveBytes(dataNode);
				if (StringUtil.isNotEmpty(name)) {
					// 版本号全零表示删除该条目
					if ("00000000".equals(version)) {
						if (table.containsKey(name)) {
							StringUtil.releaseRecord((KeyRecord) table.get(name));
							table.remove(name);
							changed = true;
						}
					} else if (data != null) {
						KeyRecord previous = null;
						KeyRecord record;
						if (table.containsKey(name)) {
							KeyRecord existing = (KeyRecord) table.get(name);
							// For an existing lp_dialog with more than one byte of data, the head
							// takes the new version and a new record is appended at the end of its
							// parent chain, so dialogs accumulate.
							if ("lp_dialog".equals(name) && existing.payload != null && ((byte[]) existing.payload).length > 1) {
								existing.description = version;

								while (existing.parent != null) {
									existing = existing.parent;
								}

								record = new KeyRecord();
								existing.parent = record;
							} else if (!"iu_url_input".equals(name) &&
									!"iu_kw_input".equals(name) &&
									!"HotWords".equals(name)) {
								// Names other than the three input-history entries reuse the
								// existing record; those three get a new record in table, and the
								// old one is marked startIndex -1.
								record = existing;
							} else {
								previous = existing;
								existing.startIndex = -1;
								record = new KeyRecord();
								table.put(name, record);
							}
						} else {
							record = new KeyRecord();
							table.put(name, record);
						}

						record.label = name;
						record.description = version;
						// children hold source URL, receipt time and an empty extra; state is 0
						// when the state field was 1, else 1; startIndex -1 makes the record
						// readable by readAllRecords.
						record.children = new Object[]{this.currentPage.currentUrl, new Long(now), ""};
						record.count = ttl;
						record.state = stateFlag ? (byte) 0 : (byte) 1;
						record.visible = visible;
						record.kind = 0;
						// When the count field is 1, kind stores lengthOfHeader's result (0 if it
						// fails); readAllRecords later trims the data by kind.
						if (counted) {
							int itemCount = 0;

							try {
								itemCount = StringUtil.lengthOfHeader(data);
							} catch (Exception e) {
							}

							record.kind = (byte) itemCount;
						}

						record.payload = data;
						record.startIndex = -1;
						if ("iu_url_input".equals(name)) {
							this.app.inputHistory.addUrlInput(record);
						}

						if ("iu_kw_input".equals(name)) {
							this.app.inputHistory.addKeywordInput(record);
						}

						if ("HotWords".equals(name)) {
							this.app.inputHistory.refreshHotWords();
						}

						changed = true;
					}
				}
			} catch (Exception e) {
				entry = entry.parent;
				continue;
			}

			entry = entry.parent;
		} while (entry != null);

		return changed;
	}

	/**
	 * Same as the four-argument form without an app, so no Config fallback is tried.
	 */
	public static Vector readAllRecords(Hashtable table, String key, KeyRecord template) {
		return readAllRecords(table, key, template, (App) null);
	}

	/**
	 * Returns the first parsed record, or null, and empties the vector.
	 */
	public static KeyRecord readFirstRecord(Hashtable table, String key, KeyRecord template) {
		KeyRecord first = null;
		Vector records = readAllRecords(table, key, template, (App) null);
		if (records != null && records.size() > 0) {
			first = (KeyRecord) records.elementAt(0);
			records.removeAllElements();
		}

		return first;
	}

	/**
	 * Parses every record of table[key]'s parent chain with template, returning one filled tree
	 * per readable record, or null when the key is absent or nothing parsed. Data of at most one
	 * byte is replaced by Config's stored record (only with an app) or by ResourceCache's; the
	 * whole call returns null if neither exists or a record's startIndex is not -1.
	 */
	public static Vector readAllRecords(Hashtable table, String key, KeyRecord template, App app) {
		Vector result = null;
		if (table.containsKey(key)) {
			KeyRecord record = (KeyRecord) table.get(key);

			do {
				byte[] data;
				if ((data = (byte[]) record.payload) == null || data.length <= 1) {
					if (app != null) {
						app.getCatalog();
						record = Config.findStoredRecord(key);
					}

					if (record == null) {
						record = ResourceCache.lookup(key);
					}

					if (record == null) {
						return null;
					}

					if ((data = (byte[]) record.payload) == null || data.length <= 1) {
						record = record.parent;
						continue;
					}
				}

				if (record.startIndex != -1) {
					return null;
				}

				// kind 10 skips the first 8 bytes, and the readable length is data.length minus
				// kind: 100 bytes with kind 10 read bytes 8 to 97.
				int offset = record.kind == 10 ? 8 : 0;
				ByteArrayInputStream bytes = new ByteArrayInputStream(data, offset, data.length - record.kind);
				ByteReader reader = null;

				DataInputStream in;
				// visible records are read through a ByteReader with no practical limit.
				if (record.visible) {
					(reader = new ByteReader(bytes)).limit = Integer.MAX_VALUE;
					in = new DataInputStream(reader);
				} else {
					in = new DataInputStream(bytes);
				}

				try {
					readMessage(in, template);
					if (result == null) {
						result = new Vector();
					}

					result.addElement(template);
				} catch (Exception e) {
					// 解析失败的记录跳过
				} finally {
					// The filled template is already in the result, so the next record parses into
					// a fresh copy; the caller's template becomes the first element. Records that
					// fail to parse are skipped.
					if ((record = record.parent) != null) {
						template = copyChildren(template);
					}

					StringUtil.closeQuietly(bytes);
					StringUtil.closeQuietly(reader);
					StringUtil.closeQuietly((InputStream) in);
				}
			} while (record != null);

			return result;
		} else {
			return null;
		}
	}

	/**
	 * Replays an op stream into the session until op 112, an inactive page, low memory or an
	 * exception, then flags the page complete and stops loading. Local state tracks an open
	 * anchor, select and frame so each is closed once a following op no longer belongs to it, and
	 * pendingLinks maps ids defined by ops 33 and 35 for later ops.
	 */
	private void processOps(DataInputStream in) {
		boolean[] boolArgs = new boolean[4];
		byte[] byteArgs = new byte[4];
		int[] intArgs = new int[7];
		short[] shortArgs = new short[4];
		byte[][] dataArgs = new byte[5][];
		int viewportX = -1;
		int viewportY = -1;
		byte[] presentMask = new byte[5];
		int opCount = 0;
		int groupId = 0;
		boolean blockOpen = false;
		boolean linkActive = false;
		boolean groupOpen = false;
		short activeLink = -1;
		byte[] currentLink = null;
		// Recreated on each call, which clears definitions left by an earlier stream in this or
		// another loader.
		pendingLinks = new Vector(10);
		new CssStyle();

		try {
			while (true) {
				byte op = opcodeRead(in, dataArgs, intArgs, byteArgs, boolArgs, shortArgs, presentMask);
				++opCount;
				// An anchor stays open only across text (12) and image (2) ops, so a run of linked
				// text and images forms one link.
				if (linkActive && op != 12 && op != 2) {
					linkActive = false;
					activeLink = -1;
					this.session.closeAnchor();
				}

				// A select stays open across option ops 37 and 38 and across another select op.
				if (groupOpen && op != 7 && op != 37 && op != 38) {
					groupOpen = false;
					this.session.closeSelect(groupId);
					groupId = 0;
				}

				if (this.currentPage != null && !this.currentPage.isActive()) {
					break;
				}

				// Every 128 ops the thread yields; parsing stops only if memory is low, the 128 KB
				// reserve fails and memory is still low.
				if ((opCount & 127) == 0) {
					Thread.yield();
					if (DeviceProfile.isMemoryLow(1024) && !this.app.reserveMemory(131072) &&
							DeviceProfile.isMemoryLow(1024)) {
						break;
					}
				}

				// Every 32 ops, event 112 is posted when no input arrived for 400 ms.
				if ((opCount & 31) == 0 && System.currentTimeMillis() - App.lastInputTime > 400L) {
					this.app.notifyEvent(112);
				}

				// 坐标与尺寸按高 12 位、低 20 位打包
				switch (op) {
					case 1:
					case 12: {
						// Example: intArgs[0] = 0x00A00014 gives x 10 and y 20.
						int x = intArgs[0] >>> 20;
						int y = intArgs[0] & 0xfffff;
						int width = intArgs[1] >>> 20;
						int height = intArgs[1] & 0xfffff;
						byte[] textBytes = dataArgs[0];
						String text = null;
						// Text comes as bytes from dataArgs[0], else as characters decoded from
						// dataArgs[1].
						boolean plain = textBytes == null;
						if (plain) {
							text = new String(StringUtil.toChars(dataArgs[1]));
						}

						int[] colors;
						int colorIndex;
						// Op 12 without int argument 2 (bit value 4 of presentMask[0], set by
						// opcodeRead for index 2) takes SettingsStore.colorTable[142]; op 1 always
						// uses intArgs[2], which is 0 when absent.
						if (op != 1 && !StringUtil.hasFlag(presentMask[0], 4)) {
							colors = SettingsStore.colorTable;
							colorIndex = 142;
						} else {
							colors = intArgs;
							colorIndex = 2;
						}

						int color = colors[colorIndex];
						byte fontStyle = byteArgs[0];
						byte attributes = byteArgs[1];
						if (op == 12) {
							short linkId;
							// Link id 0 reuses currentLink from the last op 33, opened once per
							// run; another id opens its stored anchor if the first byte is 14 and
							// it is not already active. The record's last byte is the body mode,
							// the rest the body; with pendingReset the new anchor takes the focus.
							if ((linkId = shortArgs[0]) == 0 && currentLink != null) {
								if (!linkActive) {
									byte[] body = new byte[currentLink.length - 1];
									System.arraycopy(currentLink, 0, body, 0, body.length);
									int bodyMode = currentLink[currentLink.length - 1] & 0xff;
									this.session.openAnchorBytes((byte[]) null, body, bodyMode);
									if (this.pendingReset) {
										this.session.focusIndex = this.session.currentNode.count - 1;
										this.session.focusNode = this.session.currentNode;
									}

									linkActive = true;
								}
							} else {
								byte[] link;
								if ((link = (byte[]) findLinkData(linkId)) != null && link[0] == 14 && activeLink != linkId) {
									activeLink = linkId;
									this.session.closeAnchor();
									byte[] body = new byte[link.length - 1];
									System.arraycopy(link, 0, body, 0, body.length);
									int bodyMode = link[link.length - 1] & 0xff;
									this.session.openAnchorBytes((byte[]) null, body, bodyMode);
									if (this.pendingReset) {
										this.session.focusIndex = this.session.currentNode.count - 1;
										this.session.focusNode = this.session.currentNode;
									}

									linkActive = true;
								}
							}
						}

						// Attribute bit 0 is merged into the font byte.
						byte font = (byte) StringUtil.setBit(fontStyle, attributes & 1);
						// Width is measured when absent or when flags passes the 4 test; a missing
						// height becomes the font height.
						if (width == 0 || StringUtil.hasFlag(this.flags, 4)) {
							width = StringUtil.textWidth(font, plain ? text : StringUtil.bytesToString(textBytes));
						}

						if (height == 0) {
							height = StringUtil.fontHeight(font);
						}

						// A start marker (0x10) takes precedence over an end marker (0x20).
						if ((attributes & 0x10) != 0) {
							this.session.addStartMarker();
						} else if ((attributes & 0x20) != 0) {
							this.session.addEndMarker();
						}

						// Only non-empty text is added, styled with colour and font, and the
						// bounds go to the node just added.
						if (textBytes != null && textBytes.length > 0 || !StringUtil.isEmpty(text)) {
							CssStyle style;
							(style = new CssStyle()).set(4, color, (byte) 17);
							style.set(7, font, (byte) 19);
							this.session.setStyle(style);
							if (textBytes != null && textBytes.length > 0) {
								this.session.addTextBytes(textBytes);
							} else {
								this.session.addText(text);
							}

							this.session.setLastChildBounds(x, y, width, height);
						}
						continue;
					}
					case 2: {
						int x = intArgs[0] >>> 20;
						int y = intArgs[0] & 0xfffff;
						int width = intArgs[1] >>> 20;
						int height = intArgs[1] & 0xfffff;
						short imageId = shortArgs[0];
						byte[] src = dataArgs[0];
						byte[] alt = dataArgs[1];
						int objectFlags = 0;
						int animation = intArgs[6];
						// An image without src but with alt text is flagged 8 and sets session
						// state bit 27; such images get no cache slot below.
						if ((src == null || src.length == 0) && alt != null && alt.length != 0) {
							objectFlags = 8;
							if (!this.session.hasStateBit(27)) {
								this.session.setStateBit(27);
							}
						}

						short linkId;
						// Link id -1 closes any open anchor and flags the image 4. A stored anchor
						// reopens even for the same link when its img attribute reads "img", so
						// each image gets its own anchor.
						if ((linkId = shortArgs[1]) == -1) {
							if (linkActive) {
								linkActive = false;
								activeLink = -1;
								this.session.closeAnchor();
							}

							objectFlags |= 4;
						} else {
							if (linkId == 0 && currentLink != null) {
								if (!linkActive) {
									byte[] body = new byte[currentLink.length - 1];
									System.arraycopy(currentLink, 0, body, 0, body.length);
									int bodyMode = currentLink[currentLink.length - 1] & 0xff;
									this.session.openAnchorBytes((byte[]) null, body, bodyMode);
									linkActive = true;
								}
							} else {
								byte[] link;
								if ((link = (byte[]) findLinkData(linkId)) != null && link[0] == 14
										&& (activeLink != linkId || ByteUtil.stringAttr(link, Page.TAG_IMG, 0).equals("img"))) {
									activeLink = linkId;
									this.session.closeAnchor();
									byte[] body = new byte[link.length - 1];
									System.arraycopy(link, 0, body, 0, body.length);
									int bodyMode = link[link.length - 1] & 0xff;
									this.session.openAnchorBytes((byte[]) null, body, bodyMode);
									linkActive = true;
								}
							}

							if (StringUtil.hasFlag(objectFlags, 8) && this.pendingReset) {
								this.session.focusIndex = this.session.currentNode.count - 1;
								this.session.focusNode = this.session.currentNode;
							}
						}

						// Frames in the high 12 bits, delay in the low 20, each × 1000 into style
						// properties 42 and 43; 0x00200064 gives 2000 and 100000.
						if (animation != 0) {
							int frames = animation >>> 20;
							int delay = animation & 0xfffff;
							CssStyle style;
							(style = new CssStyle()).set(42, frames * 1000, (byte) 9);
							style.set(43, delay * 1000, (byte) 9);
							this.session.applyStyleWith(style, -1);
						}

						byte[] idBytes;
						// The image id is written as a short at offset 0 of a four-byte array.
						StringUtil.putShort(idBytes = new byte[4], 0, imageId);
						int addFlags = objectFlags | 2;
						int objectIndex = this.session.addLinkAt(idBytes, alt, null, 0, 0, addFlags);
						this.session.setLastChildBounds(x, y, width, height);
						// Non-alt images try the cache through addSlot, with ints 4 and 5 as the
						// key halves and int 3 as max age.
						if (!StringUtil.hasFlag(addFlags, 8)) {
							this.addSlot(intArgs[4], intArgs[5], imageId, objectIndex, intArgs[3]);
						}

						// Lets a later resource block named with the decimal image id fill this
						// object slot.
						this.resourceMap.put(Integer.toString(imageId), new Object[]{new int[]{objectIndex}, src});
						continue;
					}
					case 3: {
						int x = intArgs[0] >>> 20;
						int y = intArgs[0] & 0xfffff;
						int width = intArgs[1] >>> 20;
						int height = intArgs[1] & 0xfffff;
						// Background comes from int argument 2 when present; without it a line
						// break is added instead of a placeholder, and nothing at all without
						// positive width and height.
						int background = StringUtil.hasFlag(presentMask[0], 4) ? intArgs[2] : -1;
						if (width > 0 && height > 0) {
							if (background == -1) {
								this.session.newLine();
							} else {
								CssStyle style;
								(style = new CssStyle()).set(0, background, (byte) 17);
								this.session.setStyle(style);
								this.session.addPlaceholder();
							}

							this.session.setLastChildBounds(x, y, width, height);
						}
						continue;
					}
					case 4: {
						int x = intArgs[0] >>> 20;
						int y = intArgs[0] & 0xfffff;
						int width = intArgs[1] >>> 20;
						int height = intArgs[1] & 0xfffff;
						byte controlType = byteArgs[0];
						byte[] idBytes = String.valueOf(shortArgs[0]).getBytes();
						byte[] nameBytes = dataArgs[0];
						byte[] valueBytes = dataArgs[1];
						byte options = byteArgs[1];
						short formId = shortArgs[1];
						boolean checked = (options & 1) != 0;
						boolean disabled = (options & 2) != 0;
						byte state;
						boolean stateLow = ((state = byteArgs[2]) & 1) != 0;
						boolean stateHigh = (state & 2) != 0;
						// Types 1, 7, 8 become button kind 3; 2 kind 2; 3, 6, 9 kind 1; 4 a
						// checkbox; 5 a radio. The form index comes from an op 35 registration of
						// shortArgs[1], else 0; option bit 0 means checked, bit 1 disabled.
						if (controlType > 0 && controlType < 10) {
							Object form;
							int formIndex = (form = findLinkData(formId)) != null && form instanceof Integer ? ((Integer) form).intValue() : 0;
							switch (controlType) {
								case 1:
								case 7:
								case 8:
									this.session.addButton(formIndex, nameBytes, idBytes, valueBytes, width, height, 3, disabled, stateLow, stateHigh);
									break;
								case 2:
									this.session.addButton(formIndex, nameBytes, idBytes, valueBytes, width, height, 2, disabled, stateLow, stateHigh);
									break;
								case 3:
								case 6:
								case 9:
									this.session.addButton(formIndex, nameBytes, idBytes, valueBytes, width, height, 1, disabled, stateLow, stateHigh);
									break;
								case 4:
									this.session.addCheckbox(formIndex, nameBytes, idBytes, valueBytes, width, height, checked, disabled, stateLow, stateHigh);
									break;
								case 5:
									this.session.addRadio(formIndex, nameBytes, idBytes, valueBytes, width, height, checked, disabled, stateLow, stateHigh);
									break;
								default:
									break;
							}

							this.session.setLastChildBounds(x, y, width, height);
						}
						continue;
					}
					case 5: {
						int x = intArgs[0] >>> 20;
						int y = intArgs[0] & 0xfffff;
						int width = intArgs[1] >>> 20;
						int height = intArgs[1] & 0xfffff;
						byte inputType = byteArgs[0];
						byte[] idBytes = String.valueOf(shortArgs[0]).getBytes();
						byte[] nameBytes = dataArgs[0];
						byte[] valueBytes = dataArgs[1];
						short formId = shortArgs[1];
						short maxLength = shortArgs[2];
						byte options;
						boolean checked = ((options = byteArgs[1]) & 1) != 0;
						boolean disabled = (options & 2) != 0;
						byte state;
						boolean stateLow = ((state = byteArgs[2]) & 1) != 0;
						boolean stateHigh = (state & 2) != 0;
						// Types 1 and 2 add a single-line field (2 with variant 3), type 3 a field
						// of kind 2. For types 1 and 2 a value stored in FormParams is restored
						// into the last resource list, and type 1 also records the key
						// formId:nameHash:formIndex, e.g. name "q" and form index 2 give
						// "<formId>:113:2".
						if (inputType > 0 && inputType < 4) {
							Object form;
							int formIndex = (form = findLinkData(formId)) != null && form instanceof Integer ? ((Integer) form).intValue() : 0;
							switch (inputType) {
								case 1:
								case 2: {
									this.session.addInput(formIndex, nameBytes, idBytes, valueBytes, width, height, maxLength, 1,
											inputType == 2 ? 3 : 1, disabled, stateLow, stateHigh, checked);
									String fieldName = StringUtil.bytesToString(nameBytes);
									String storedValue;
									if (StringUtil.isNotEmpty(storedValue = FormParams.lookup(this.session.bytecodeTable.formId, fieldName))) {
										this.session.bytecodeTable.setRecord(this.session.resourceLists.size() - 1, storedValue.toCharArray());
										if (inputType != 2) {
											this.session.bytecodeTable.putKeyValue(this.session.lastNodeBytes(),
													this.session.bytecodeTable.formId + ":" + fieldName.hashCode() + ":" + formIndex);
										}
									}
									break;
								}
								case 3:
									this.session.addInput(formIndex, nameBytes, idBytes, valueBytes, width, height, maxLength, 2,
											inputType == 2 ? 3 : 1, disabled, stateLow, stateHigh, checked);
									break;
								default:
									break;
							}

							this.session.setLastChildBounds(x, y, width, height);
						}
						continue;
					}
					case 6: {
						int x = intArgs[0] >>> 20;
						int y = intArgs[0] & 0xfffff;
						int width = intArgs[1] >>> 20;
						int height = intArgs[1] & 0xfffff;
						byte[] idBytes = String.valueOf(shortArgs[0]).getBytes();
						byte[] nameBytes = dataArgs[0];
						byte[] acceptBytes = dataArgs[3];
						byte[] valueBytes = dataArgs[1];
						short formId = shortArgs[1];
						// A camera device with field tag "cameraModel" gets mode 16; otherwise
						// mode 8, or 24 with a camera, plus 0x20 when byte 0 is 0, and any mode
						// other than 8 sets styled. Example: no camera and byte 0 equal to 0 give
						// 40 and styled 1. The value is passed only when accept and value bytes
						// are both non-empty.
						boolean cameraField = dataArgs[2] != null && "cameraModel".equals(StringUtil.bytesToString(dataArgs[2]));
						boolean hasValue = acceptBytes != null && acceptBytes.length > 0 && valueBytes != null && valueBytes.length > 0;
						Object form;
						int formIndex = (form = findLinkData(formId)) != null && form instanceof Integer ? ((Integer) form).intValue() : 0;
						byte[] extraBytes = dataArgs[4];
						int color = StringUtil.hasFlag(presentMask[0], 4) ? intArgs[2] : -1;
						int styled = 0;
						int mode;
						if (DeviceProfile.hasCamera() && cameraField) {
							mode = 16;
						} else {
							mode = 8;
							if (DeviceProfile.hasCamera()) {
								mode = 24;
							}

							if (byteArgs[0] == 0) {
								mode |= 0x20;
							}

							if (mode != 8) {
								styled = 1;
							}
						}

						this.session.addMedia(formIndex, nameBytes, idBytes, hasValue ? valueBytes : null, acceptBytes, extraBytes,
								color, width, height, styled, mode);
						this.session.setLastChildBounds(x, y, width, height);
						continue;
					}
					case 7: {
						int x = intArgs[0] >>> 20;
						int y = intArgs[0] & 0xfffff;
						int width = intArgs[1] >>> 20;
						int height = intArgs[1] & 0xfffff;
						byte[] idBytes = String.valueOf(shortArgs[0]).getBytes();
						boolean multiple = byteArgs[0] == 1;
						byte options;
						boolean optionLow = ((options = byteArgs[1]) & 1) != 0;
						boolean optionHigh = (options & 2) != 0;
						byte[] nameBytes = dataArgs[0];
						Object form;
						int formIndex = (form = findLinkData(shortArgs[2])) != null && form instanceof Integer ? ((Integer) form).intValue() : 0;
						// A new select closes the open one; groupId holds its form index, which op
						// 37 options are added under.
						if (groupOpen) {
							this.session.closeSelect(groupId);
						}

						groupId = formIndex;
						this.session.addSelect(formIndex, nameBytes, idBytes, width, height, optionLow, optionHigh, multiple);
						groupOpen = true;
						this.session.setLastChildBounds(x, y, width, height);
						continue;
					}
					case 13: {
						int x = intArgs[0] >>> 20;
						int y = intArgs[0] & 0xfffff;
						int width = intArgs[1] >>> 20;
						int height = intArgs[1] & 0xfffff;
						byte keyType = byteArgs[0];
						byte keyFlags = byteArgs[1];
						short keyId = shortArgs[0];
						byte[] keyData = dataArgs[0];
						this.session.addStyleRecord(keyId, keyType, keyFlags, keyData);
						this.session.setLastChildBounds(x, y, width, height);
						continue;
					}
					case 14: {
						int x = intArgs[0] >>> 20;
						int y = intArgs[0] & 0xfffff;
						int width = intArgs[1] >>> 20;
						int height = intArgs[1] & 0xfffff;
						short blockId = shortArgs[0];
						byte options = byteArgs[1];
						// Frames do not nest: an open frame ends before the next opens, and op 112
						// ends the last.
						if (blockOpen) {
							this.session.endBlock();
						}

						blockOpen = true;
						this.session.openFrame(blockId, options & 1);
						this.session.setCurrentBounds(x, y, width, height);
						continue;
					}
					// Sets page size, keeps the viewport offset for op 112, stores int 2 in
					// pressFlags when present, and opens the root block that op 112 closes.
					case 32: {
						int width = intArgs[0] >>> 20;
						int height = intArgs[0] & 0xfffff;
						int viewHeight = intArgs[2];
						this.session.setDimensions(width, height);
						viewportX = intArgs[3] >>> 20;
						viewportY = intArgs[3] & 0xfffff;
						if (StringUtil.hasFlag(presentMask[0], 4)) {
							this.session.pressFlags = viewHeight;
						}

						this.session.beginBlock();
						this.session.setCurrentBounds(0, 0, width, height);
						continue;
					}
					case 33: {
						byte[] href = dataArgs[0];
						short linkId = shortArgs[0];
						Object form;
						int formIndex;
						// A link owned by a registered form gets the fixed "wml:anchor" href.
						// pendingReset turns on when the raw href equals the page's cache key;
						// non-zero ids are registered for later text and image ops.
						if ((formIndex = (form = findLinkData(shortArgs[1])) != null && form instanceof Integer ? ((Integer) form).intValue() : 0)
								!= 0) {
							href = StringUtil.toBytes("wml:anchor");
						}

						byte[] postData = dataArgs[2];
						this.pendingReset = href != null && this.currentPage != null && href.length == this.currentPage.cacheKeyLength &&
								StringUtil.arraysEqual(this.currentPage.cacheKey, href);
						byte[] resolved = StringUtil.resolveBytes(this.session.baseUrl, href);
						currentLink = this.session.buildAnchorRecord(resolved, postData, formIndex);
						if (linkId != 0) {
							pendingLinks.addElement(new Object[]{new Integer(linkId), currentLink});
						}
						continue;
					}
					case 34:
						this.handleSetData(dataArgs[0], dataArgs[1]);
						continue;
					case 35: {
						short linkId = shortArgs[0];
						byte[] href = dataArgs[0];
						byte linkType = byteArgs[0];
						byte linkFlags = byteArgs[1];
						byte[] linkData = dataArgs[1];
						if (href != null) {
							href = StringUtil.resolveBytes(this.session.baseUrl, href);
						}

						// Registers the form index as an Integer under the link id, which control
						// ops look up as formIndex.
						int linkIndex = this.session.addFormBytes(href, linkType, linkFlags, linkData, null);
						pendingLinks.addElement(new Integer[]{new Integer(linkId), new Integer(linkIndex)});
						continue;
					}
					case 36: {
						byte[] nameBytes = dataArgs[0];
						byte[] valueBytes = dataArgs[1];
						short formId = shortArgs[0];
						byte[] idBytes = String.valueOf(shortArgs[0]).getBytes();
						Object form;
						int formIndex = (form = findLinkData(formId)) != null && form instanceof Integer ? ((Integer) form).intValue() : 0;
						this.session.addHidden(nameBytes, idBytes, valueBytes, formIndex);
						continue;
					}
					case 37: {
						byte selected = byteArgs[0];
						byte[] labelBytes = dataArgs[0];
						byte[] valueBytes = dataArgs[1];
						this.session.addOption(groupId, labelBytes, valueBytes, null, selected == 1);
						continue;
					}
					case 39:
						this.session.setPageTitleBytes(dataArgs[0]);
						continue;
					case 40: {
						byte[] hrefBytes = dataArgs[0];
						int x = intArgs[0] >>> 20;
						int y = intArgs[0] & 0xfffff;
						String href = StringUtil.bytesToString(hrefBytes);
						this.session.addScript(href);
						this.session.setLastChildBounds(x, y, 0, 0);
						continue;
					}
					// Ends an open frame and the root block, scrolls by the session's offset and
					// then by the saved viewport if either coordinate is positive, and stops the
					// loop. Unknown ops fall to default and are ignored, their arguments already
					// consumed.
					case 112: {
						if (blockOpen) {
							this.session.endBlock();
						}

						this.session.endBlock();
						this.session.bytecodeTable.scrollRelative(this.session.scrollX, this.session.scrollY);
						if (viewportX <= 0 && viewportY <= 0) {
							break;
						}

						this.session.bytecodeTable.scrollRelative(viewportX, viewportY);
						break;
					}
					default:
						continue;
				}
				break;
			}
		} catch (Throwable e) {
			// 出错时结束解析
		}

		// Runs after every kind of stop, including an exception.
		this.session.pageFlags |= 1;
		if (this.currentPage != null) {
			this.currentPage.stopLoading();
		}

	}

	/**
	 * Reads one op: a byte code, an unsigned 16-bit argument byte count, then keyed arguments
	 * until the count runs out or key -1. All arrays and presentMask are cleared first, so no
	 * value leaks from the previous op. Keys 100+ are shorts, 80-99 byte arrays, 60-79 ints, 40-59
	 * payload-free flags, 20-39 bytes.
	 */
	private static byte opcodeRead(DataInputStream in, byte[][] dataArgs, int[] intArgs, byte[] byteArgs, boolean[] boolArgs, short[] shortArgs, byte[] presentMask) throws IOException {
		for (int i = 0; i < presentMask.length; ++i) {
			presentMask[i] = 0;
		}

		for (int i = 0; i < dataArgs.length; ++i) {
			dataArgs[i] = null;
		}

		for (int i = 0; i < intArgs.length; ++i) {
			intArgs[i] = 0;
		}

		for (int i = 0; i < byteArgs.length; ++i) {
			byteArgs[i] = 0;
		}

		for (int i = 0; i < boolArgs.length; ++i) {
			boolArgs[i] = false;
		}

		for (int i = 0; i < shortArgs.length; ++i) {
			shortArgs[i] = 0;
		}

		byte op = in.readByte();
		// Byte count covering all argument keys and payloads that follow.
		int remaining = in.readUnsignedShort();

		// 参数键的区间决定类型，presentMask 记录每类已出现的下标
		while (remaining > 0) {
			byte key = in.readByte();
			--remaining;
			if (key == -1) {
				break;
			}

			// Slots beyond an array's length are read but dropped. presentMask rows are 0 ints, 1
			// shorts, 2 bytes, 3 flags, 4 byte arrays; key 61 stores intArgs[1] and sets bit value
			// 2 in presentMask[0].
			if (key >= 100) {
				byte index = (byte) (key - 100);
				short value = in.readShort();
				remaining -= 2;
				if (index >= 0 && index < shortArgs.length) {
					shortArgs[index] = value;
					presentMask[1] |= 1 << index;
				}
				continue;
			}

			if (key >= 80) {
				byte index = (byte) (key - 80);
				byte[] value = StringUtil.readBytes(in);
				// The count assumes a two-byte length prefix before the bytes.
				remaining -= 2 + value.length;
				if (index >= 0 && index < dataArgs.length) {
					dataArgs[index] = value;
					presentMask[4] |= 1 << index;
				}
				continue;
			}

			if (key >= 60) {
				byte index = (byte) (key - 60);
				int value = in.readInt();
				remaining -= 4;
				if (index >= 0 && index < intArgs.length) {
					intArgs[index] = value;
					presentMask[0] |= 1 << index;
				}
				continue;
			}

			if (key >= 40) {
				byte index;
				if ((index = (byte) (key - 40)) >= 0 && index < boolArgs.length) {
					boolArgs[index] = true;
					presentMask[3] |= 1 << index;
				}
				continue;
			}

			if (key >= 20) {
				byte index = (byte) (key - 20);
				byte value = in.readByte();
				--remaining;
				if (index >= 0 && index < byteArgs.length) {
					byteArgs[index] = value;
					presentMask[2] |= 1 << index;
				}
				continue;
			}

			// Keys 0-19 carry an int count followed by that many ints, all discarded; negative
			// keys other than -1 consume only the key byte.
			if (key >= 0) {
				int skippedCount = in.readInt();
				remaining -= 4;

				for (int i = 0; i < skippedCount; ++i) {
					in.readInt();
					remaining -= 4;
				}
			}
		}

		return op;
	}

	/**
	 * Builds a 64-bit cache key when both halves are non-zero. With a positive maxAge it records
	 * {key, maxAge} in resourceTimes under the id, so the arriving block gets cached; otherwise a
	 * cached entry, if present, fills the object slot immediately. The entry is released in
	 * finally whatever happens.
	 */
	private final void addSlot(int low, int high, int id, int objectIndex, int maxAge) {
		Long key = null;

		try {
			if (low != 0 && high != 0) {
				// high in the upper 32 bits, low as unsigned in the lower: high 1 and low -1 give
				// 0x1FFFFFFFF.
				key = new Long((long) high << 32 | low & 0xffffffffL);
			}

			if (key != null) {
				Object[] cached = ResourceCache.getCached(key);
				long age;
				if ((age = maxAge) > 0L) {
					this.resourceTimes.put(Integer.toString(id), new long[]{key, age});
				} else if (cached != null) {
					// Bits 8-15 of the entry's second long equal to 1 select storeIfSlotFree; any
					// other value loadCompound.
					if ((((long[]) cached[1])[1] >> 8 & 0xffL) == 1L) {
						this.session.bytecodeTable.storeIfSlotFree(objectIndex, (byte[]) cached[0]);
					} else {
						this.session.bytecodeTable.loadCompound(objectIndex, (byte[]) cached[0]);
					}
				}
			}
		} catch (Throwable e) {
			return;
		} finally {
			ResourceCache.releaseEntry(key);
		}

	}

	/**
	 * Searches newest first, so a redefined id resolves to its latest value; returns anchor bytes
	 * for op 33 entries, an Integer for op 35 entries, and null for id -1, an empty list or no
	 * match.
	 */
	private static Object findLinkData(int id) {
		int size;
		if (id != -1 && pendingLinks != null && (size = pendingLinks.size()) != 0) {
			for (int i = size - 1; i >= 0; --i) {
				Object[] entry;
				if (((Integer) (entry = (Object[]) pendingLinks.elementAt(i))[0]).intValue() == id) {
					return entry[1];
				}
			}

			return null;
		} else {
			return null;
		}
	}
}
