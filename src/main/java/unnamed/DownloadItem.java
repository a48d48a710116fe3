package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * One row of the download manager. kind 0 is an HTTP download to a file, 1 a task of the cloud
 * download service, 2 a saved page or file, 3 a fetch into memory (postStream) that is removed when
 * done. For kind 0, status is -1 queued, 0 running, 1 paused, 2 done, 3 failed; for kind 1 it is
 * the server's state plus 4 (4 done, 7 error) or the state of a request to the service.
 */
public final class DownloadItem {
    /**
     * Set by callers; no constructor here assigns it.
     */
    public int id;
    /** New items are queued: scheduleItem starts only queued ones. */
    public byte status = -1;
    public byte kind;
    /** Bit 1 is shown as yes/no on the properties page, bit 2 marks a ":lnk" link, bit 8 a POST. */
    public byte flags;
    public String url;
    public String referer;
    public String cookie;
    /** The name the server gave. */
    public String fileName;
    /** The name on disk, in directory (which ends in '/'). */
    public String displayName;
    public String directory;
    /** The Content-Type sent with postBody. */
    public String contentType;
    public byte[] postBody;
    public ByteArrayOutputStream postStream;
    public FileAccessBase fileHandle;
    /** Bytes written so far; a resume continues from here. */
    public long bytesDone;
    /** The full size; 0 or less while not known. */
    public long totalBytes;
    /** The size the cloud service reports. */
    public long sizeBytes;
    public long etaSeconds;
    public long startTime;
    public long bytesSinceStart;
    /** Bytes per millisecond, which is about KB/s. */
    public int speed;
    /** Percent done, for kind 1. */
    public int progress;
    /**
     * The Network that runs a kind 0 or 3 item. For kind 1 it is {int[1] remaining seconds,
     * byte[4] {request type, retry count, play flag, error code}, String, String server key}.
     */
    public Object task;
    private byte playState;

    public DownloadItem() {
    }

    /**
     * A cloud (kind 1) task record, with the given request type.
     */
    public DownloadItem(final byte type) {
        // Retry count, play flag and error code start at 0. Slot 3, the server key, stays null
        // until setName.
        this.task = new Object[] { new int[1], new byte[] { type, 0, 0, 0 }, null, null };
    }

    /**
     * The request the cloud worker is to send for this task.
     */
    public final int getType() {
        // Only valid for kind 1 records: when task holds a Network the cast throws
        // ClassCastException.
        return ((byte[]) ((Object[]) this.task)[1])[0];
    }

    /**
     * The key the cloud service knows this task by.
     */
    public final String getName() {
        return (String) ((Object[]) this.task)[3];
    }

    public final void setName(final String name) {
        ((Object[]) this.task)[3] = name;
    }

    /**
     * How often the request has been sent.
     */
    public final int getRetryCount() {
        // The stored byte is sign-extended, so a count stored as 128 reads back as -128.
        return ((byte[]) ((Object[]) this.task)[1])[1];
    }

    public final void setRetryCount(final int count) {
        ((byte[]) ((Object[]) this.task)[1])[1] = (byte) count;
    }

    /**
     * The play state the cloud service reports for a done task; while it is 1, task[0][0] holds
     * the seconds left.
     */
    public final int getPlayState() {
        return this.playState;
    }

    /**
     * Sets the play state the service reports.
     */
    public final void setFlags(final byte playState) {
        // Writes playState; the flags field is left as it is.
        this.playState = playState;
    }
}
