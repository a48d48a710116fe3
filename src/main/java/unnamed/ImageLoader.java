package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Background image decoder. A single worker thread decodes the queued page
// images and puts them into the application's image cache.
public final class ImageLoader extends Thread {
    private Vector workQueue = new Vector();
    private Object workLock = new Object();
    private static ImageLoader instance = new ImageLoader();

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    // Main decode loop. Waits on workLock, processes items from workQueue.
    // Each queue entry is a 5-element Object[]:
    //   [0] Page   [1] Map node   [2] cache key   [3] int[2] {sourceTagId, imageSlotIndex}   [4] int[] {width, height}
    public final void run() {
        while (true) {
            try {
                while (true) {
                    if (this.workQueue == null || this.workQueue.size() == 0) {
                        try {
                            synchronized (this.workLock) {
                                // Waits only when the queue is empty. wakeWorker notifies only
                                // when entries exist, and entries added by getImage do not wake
                                // the thread by themselves. The queue is looked at again under
                                // the lock, so an entry added since the look above is not slept on.
                                if (this.workQueue == null || this.workQueue.size() == 0) {
                                    this.workLock.wait();
                                }
                            }
                        } catch (InterruptedException ignored) {
                        }
                    }

                    if (DeviceProfile.getInstance().hasCapability(18)) {
                        try {
                            // An empty queue throws here, and the exception is swallowed.
                            Object[] first = (Object[]) this.workQueue.elementAt(0);
                            App.sendToView(1, (Page) first[0]);
                        } catch (Throwable t) {
                        }
                    }

                    short clipX = (short) -1;
                    int clipY = -1;
                    short clipW = (short) -1;
                    short clipH = (short) -1;
                    long lastRepaint = System.currentTimeMillis();

                    int i = 0;

                    // The size is read again on each step, so entries appended during the pass are
                    // still handled in it.
                    while (i < this.workQueue.size()) {
                        try {
                            Object[] entry = (Object[]) this.workQueue.elementAt(i);

                            if (entry != null && entry.length == 5) {
                                Page pg = (Page) entry[0];
                                ByteUtil node = (ByteUtil) entry[1];
                                // The order {sourceTagId, imgIdx} must match the array built in
                                // getImage.
                                int sourceTagId = ((int[]) entry[3])[0];
                                int outputSlot = ((int[]) entry[3])[1];
                                int[] size = (int[]) entry[4];

                                if (StringUtil.hasFlag(pg.loadFlags, 1)) {
                                    // Stops the pass for this page mode. The clear below then
                                    // discards this entry and every entry after it.
                                    break;
                                }

                                // If reading the clip fails, the values from the previous entry,
                                // or -1, are used.
                                try {
                                    clipX = pg.viewX;
                                    clipY = pg.viewY;
                                    clipW = pg.initialWidth;
                                    clipH = pg.initialHeight;
                                } catch (Exception ignored) {
                                }

                                if (pg.isVisibleIn(node, sourceTagId, clipX, clipY, clipW, clipH, 0)) {
                                    App.getInstance();
                                    // getImage queues the same key again on every cache miss until
                                    // its decode lands, so the cache is checked again here to
                                    // avoid decoding one image twice.
                                    if (App.getCachedImage(entry[2]) == null) {
                                        // decodeImage never returns null. A failed decode stores
                                        // the placeholder, so later getImage calls find a cached
                                        // value and stop requeuing that key.
                                        App.putCachedObject(entry[2], decodeImage(pg, outputSlot, size));
                                    }
                                }

                                // Counts every attempted entry, whether or not the load succeeded.
                                pg.updateCount++;

                                // Repaints at most every 300 ms, plus once after the last entry.
                                // For example, entries finishing at 100, 250 and 320 ms repaint
                                // only at 320 ms.
                                if ((System.currentTimeMillis() - lastRepaint) >= 300L) {
                                    App app = App.getInstance();
                                    app.requestRepaint();
                                    lastRepaint = System.currentTimeMillis();
                                } else if (i == this.workQueue.size() - 1) {
                                    App app = App.getInstance();
                                    app.requestRepaint();
                                }
                            }
                        } catch (Throwable t) {
                        }
                        ++i;
                    }

                    // The queue is emptied after every pass, so each entry gets exactly one
                    // attempt.
                    this.workQueue.removeAllElements();
                }
            } catch (Throwable t) {
            }
        }
    }

    // Decodes an image; after an out-of-memory error the page is handed to the
    // view and decoding is tried once more. Returns the placeholder on failure.
    private static Image decodeImage(Page pg, int slot, int[] size) {
        Image decodedImg = null;

        try {
            decodedImg = decodeScaled(pg, slot, size);
        } catch (OutOfMemoryError oom) {
            // Whether or not the page reaches the view, the decode is retried exactly once, and
            // the retry's own error is ignored.
            Network.recordStat(Network.errorCode, 1L, true);
            boolean sent = true;
            try {
                App.sendToView(1, pg);
            } catch (Throwable t) {
                sent = false;
                try {
                    decodedImg = decodeScaled(pg, slot, size);
                } catch (Throwable t2) {
                }
            }

            if (sent) {
                try {
                    decodedImg = decodeScaled(pg, slot, size);
                } catch (Throwable t) {
                }
            }
        } catch (Throwable other) {
            Network.recordStat(Network.errorCode, 1L, true);
        }

        if (decodedImg == null) {
            return StringUtil.placeholder;
        } else {
            return decodedImg;
        }
    }

    // Low-level image decode and optional scaling.
    // The decoded image is scaled to the intended size when its dimensions
    // differ, unless the data is lossy, option 53 is off and the image is
    // less than half the intended width and height.
    // Undecodable data is removed from the page.
    private static Image decodeScaled(Page pg, int slot, int[] size) {
        Image result = null;

        try {
            byte[] rawImageData;
            if ((rawImageData = (byte[]) pg.eventItems.elementAt(slot)) != null) {
                try {
                    result = StringUtil.createImage(rawImageData, rawImageData.length);
                    int width = result.getWidth();
                    int height = result.getHeight();

                    // A null size means no scaling. Scaling is skipped only for lossy data with
                    // option 53 off when both dimensions are under half the target. For a 200x100
                    // target, a lossy 90x40 image is kept, but a 100x40 image is scaled because
                    // 100*2 >= 200.
                    if (size != null && (height != size[1] || width != size[0])) {
                        if (!StringUtil.isLossy(rawImageData)
                                || DeviceProfile.getInstance().hasCapability(53)
                                || (width << 1) >= size[0]
                                || (height << 1) >= size[1]) {
                            result = StringUtil.scaleImage(result, size[0], size[1]);
                        }
                    }
                } catch (Exception decodeErr) {
                    // Clearing the slot makes getImage return null for it afterwards instead of
                    // queueing it again. A null result from decodeBytes fails at getWidth and ends
                    // up here as well.
                    pg.eventItems.setElementAt((Object) null, slot);
                }
            }
        } catch (Exception topErr) {
        }

        return result;
    }

    // Collects the cache keys of all images of the page, each stored as key
    // and value.
    public static Hashtable buildIndex(Page pg) {
        // Returns null, not an empty table, for a missing page or table, or when mode bit 1 is
        // set.
        if (pg != null && pg.bytecodeTable != null
                && !StringUtil.hasFlag(pg.loadFlags, 1)) {
            Hashtable resultTable = new Hashtable(32);
            int slotIndex = -1;

            int[] rect = new int[4];
            rect[0] = pg.viewX;
            rect[1] = pg.viewY;
            rect[2] = pg.initialWidth;
            rect[3] = pg.initialHeight;

            ByteUtil[] iterNode = new ByteUtil[] { pg.rootNode };
            int[] iterCursor = new int[] { -1 };

            int estimatedWidth = -1;
            int estimatedHeight = -1;

            byte[] nodeBytes;
            while ((nodeBytes = pg.bytecodeTable.findNodeAt(
                        pg.rootNode, -2310491728513387781L,
                        rect, iterNode, iterCursor, 1)) != null) {

                int resolvedTag = ByteUtil.styleOf(nodeBytes);

                if (Page.isLinkOrAction(nodeBytes[0])) {
                    byte[] typeFlagIdx = (nodeBytes[0] == 3) ? Page.LINK_FIELDS : Page.ACTION_FIELDS;
                    slotIndex = ByteUtil.readIntAttr(nodeBytes, typeFlagIdx, 0);
                    estimatedWidth = ByteUtil.widthOf(pg, iterNode[0], iterCursor[0]);
                    estimatedHeight = ByteUtil.heightOf(pg, iterNode[0], iterCursor[0]);
                } else if (resolvedTag != -1
                        && (slotIndex = pg.cookieStore.readValue(resolvedTag, 51)) != -1) {
                    int[] parsed = StringUtil.getImageSize(pg.bytecodeTable.getBytesAt(slotIndex));
                    estimatedWidth = parsed[0];
                    estimatedHeight = parsed[1];
                }

                // Descends into a child node. The cursor -1 makes nextRecord start at that node's
                // first child.
                if (iterNode[0].children[iterCursor[0]] instanceof ByteUtil) {
                    iterNode[0] = (ByteUtil) iterNode[0].children[iterCursor[0]];
                    iterCursor[0] = -1;
                }

                byte[] altData;
                if (slotIndex != -1 && pg.bytecodeTable.getBytesAt(slotIndex) != null
                        && (altData = pg.bytecodeTable.getBytesAt(slotIndex)) != null) {

                    int imgIdx = pg.isAnimated(slotIndex)
                            ? pg.currentFrameOf(slotIndex)
                            : ((Integer) pg.cachedItems.elementAt(slotIndex)).intValue();

                    int[] resolved = imageSize(pg, nodeBytes, imgIdx, estimatedWidth, estimatedHeight);
                    Long key = StringUtil.makeKey(altData, imgIdx, resolved[0], resolved[1]);
                    // The key is also the value, so the table acts as a set of cache keys.
                    resultTable.put(key, key);
                }
            }

            return resultTable;
        }
        return null;
    }

    // Determines the image size. With extra page data it comes from the node's
    // attributes 42 and 43 when both are positive, else from the image data;
    // otherwise the given estimate is used.
    public static int[] imageSize(Page pg, byte[] anchorNode, int rarIdx, int estimatedWidth, int estimatedHeight) {
        int[] result;
        if (pg.isLayoutMixed()) {
            int tagIdx = ByteUtil.styleOf(anchorNode);
            int w = 0;
            int h = 0;
            if (tagIdx != -1) {
                w = ByteUtil.styleValue(42, tagIdx, pg, 0);
                h = ByteUtil.styleValue(43, tagIdx, pg, 0);
            }
            // Both attributes must be positive. Otherwise the size comes from the image data, even
            // if one of them is set.
            if (w > 0 && h > 0) {
                result = new int[] {w, h};
            } else {
                result = StringUtil.getImageSize((byte[]) pg.eventItems.elementAt(rarIdx));
            }
        } else {
            result = new int[] {estimatedWidth, estimatedHeight};
        }
        return result;
    }

    public static void clearPending() {
        App.sendToView(1, null);
    }

    // Returns the cached image for a slot. On a cache miss the image is queued
    // for the worker thread and null is returned. For "ext:li:" alternative
    // sources the named resource image is returned.
    public static Image getImage(Page pg, ByteUtil anchorNode, int sourceTagId,
            int altRef, int slotIdx, int[] size, boolean noRecheck) {
        if (StringUtil.hasFlag(altRef, 1)) {
            String altSrc = StringUtil.bytesToString(
                    (byte[]) pg.dataItems.elementAt(slotIdx));
            if (!StringUtil.isBlank(altSrc)
                    && altSrc.startsWith("ext:li:")) {
                // 7 is the length of "ext:li:".
                return ResourceCache.getImageByName(
                        StringUtil.decodeUrl(altSrc.substring(7)));
            }
        } else {
            int imgIdx = -1;
            Object entry;
            if ((entry = pg.cachedItems.elementAt(slotIdx)) != null) {
                imgIdx = pg.isAnimated(slotIdx)
                        ? pg.currentFrameOf(slotIdx)
                        : ((Integer) entry).intValue();
            }

            // An out-of-range index or a cleared slot gives null without queueing anything.
            if (imgIdx < 0 || imgIdx >= pg.eventItems.size()
                    || pg.eventItems.elementAt(imgIdx) == null) {
                return null;
            }

            int[] resolvedSize = size;
            // With noRecheck, size is used as given and must hold width and height.
            if (!noRecheck) {
                resolvedSize = imageSize(pg,
                        Page.nodeBytes(anchorNode, sourceTagId),
                        imgIdx, size[0], size[1]);
            }

            Object cacheKey = decodeImageData(pg, imgIdx, resolvedSize);
            App.getInstance();
            Image result = App.getCachedImage(cacheKey);

            try {
                if (result == null && cacheKey != null) {
                    int fImgIdx = imgIdx;
                    int[] fResolvedSize = resolvedSize;
                    Object fCacheKey = cacheKey;
                    int fSourceTagId = sourceTagId;
                    ByteUtil fAnchorNode = anchorNode;
                    Page fPage = pg;

                    if (fCacheKey != null) {
                        try {
                            // Starting a thread that has already ended throws
                            // IllegalThreadStateException. It is caught and the entry is still
                            // queued.
                            if (instance == null) {
                                instance = new ImageLoader();
                            }
                            if (!instance.isAlive()) {
                                instance.start();
                            }
                        } catch (Exception startErr) {
                        }

                        // Adding an entry does not notify the worker. wakeWorker has to be called
                        // for a waiting worker to see it.
                        instance.workQueue.addElement(new Object[] {
                            fPage,
                            fAnchorNode,
                            fCacheKey,
                            new int[] { fSourceTagId, fImgIdx },
                            fResolvedSize
                        });
                    }
                }
            } catch (Exception qErr) {
            }

            // On a miss this is null while the decode is pending.
            return result;
        }

        return null;
    }

    // Builds the cache key for an image slot at the given size.
    public static Object decodeImageData(Page pg, int imgSlot, int[] size) {
        // The size is part of the key, so one slot cached at two sizes gives two entries.
        return StringUtil.makeKey(
                (byte[]) pg.eventItems.elementAt(imgSlot), imgSlot, size[0], size[1]);
    }

    // Notify the worker thread that new items are available in the queue.
    public static void wakeWorker() {
        if (instance != null && instance.workQueue != null
                && instance.workQueue.size() > 0) {
            synchronized (instance.workLock) {
                instance.workLock.notify();
            }
        }
    }
}
