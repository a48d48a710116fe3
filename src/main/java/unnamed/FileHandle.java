/*
 * Wraps one JSR-75 FileConnection opened from a URL and mode, and passes most calls straight
 * through to it. list and listRoots send their names through baseNames from FileAccessBase. The
 * saved URL and mode let rename close the connection and open a new one on the renamed path; after
 * that, every call goes to the new connection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileHandle extends FileAccessBase {
    /**
     * Null only for a handle built by the no-argument constructor. closeConnection closes the
     * connection but leaves this field set, so isClosed does not turn true afterwards.
     */
    private FileConnection connection;
    /** The url and mode it was opened with, for rename. */
    private String url;
    private int mode;

    /**
     * Leaves connection null, so isClosed and listRoots are the only calls that avoid a
     * NullPointerException.
     */
    public FileHandle() {
    }

    public FileHandle(String url, int mode) throws IOException {
        // The field is still null at this point, so the connection is opened on every
        // construction.
        if (isClosed()) {
            this.connection = (FileConnection) Connector.open(url, mode);
        }
        this.url = url;
        this.mode = mode;
    }

    public final boolean isClosed() {
        if (this.connection == null) {
            return true;
        }
        return false;
    }

    public final String[] list() throws IOException {
        return baseNames(this.connection.list());
    }

    public final boolean exists() {
        return this.connection.exists();
    }

    public final long size() throws IOException {
        return this.connection.fileSize();
    }

    public final InputStream openInputStream() throws IOException {
        return this.connection.openInputStream();
    }

    public final OutputStream openOutputStream() throws IOException {
        return this.connection.openOutputStream();
    }

    /**
     * JSR-75 places the returned stream at the given byte offset instead of at the start of the
     * file.
     */
    public final OutputStream openOutputStreamAt(long offset) throws IOException {
        return this.connection.openOutputStream(offset);
    }

    public final void closeConnection() throws IOException {
        this.connection.close();
    }

    public final void delete() throws IOException {
        this.connection.delete();
    }

    public final void create() throws IOException {
        this.connection.create();
    }

    public final boolean isDirectory() {
        return this.connection.isDirectory();
    }

    public final boolean canRead() {
        return this.connection.canRead();
    }

    public final boolean canWrite() {
        return this.connection.canWrite();
    }

    public final boolean isHidden() {
        return this.connection.isHidden();
    }

    public final long lastModified() {
        return this.connection.lastModified();
    }

    public final void rename(String newName) throws IOException {
        this.connection.rename(newName);
        // The handle goes on with the renamed file, as JSR-75 has it. MicroEmulator's connection
        // keeps the old name for reads and writes, so the new name is opened.
        this.connection.close();
        this.url = this.url.substring(0, this.url.lastIndexOf('/', this.url.length() - 2) + 1) + newName;
        // Reopens the new path with the mode the constructor saved.
        this.connection = (FileConnection) Connector.open(this.url, this.mode);
    }

    /**
     * Uses the registry rather than the connection, so this also works on a handle that has no
     * connection.
     */
    public final String[] listRoots() {
        return baseNames(FileSystemRegistry.listRoots());
    }

    public final void mkdir() throws IOException {
        this.connection.mkdir();
    }

    public final long availableSize() {
        return this.connection.availableSize();
    }
}
