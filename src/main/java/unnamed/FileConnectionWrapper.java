/*
 * Implements the FileAccessBase operations by forwarding each call to a Siemens FileConnection
 * opened through Connector. list() and listRoots() pass their results through the inherited
 * baseNames() before returning them. isClosed() reports whether a connection is held. The
 * no-argument constructor holds none, and the methods that forward to connection need one.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

/**
 * FileAccessBase backed by a Siemens FileConnection.
 */
public final class FileConnectionWrapper extends FileAccessBase{
    private FileConnection connection;

    public FileConnectionWrapper() {
    }

    /**
     * connection is still null here, so the path is always opened with the given Connector access
     * mode. Failures from Connector.open propagate to the caller.
     */
    public FileConnectionWrapper( String path, int accessMode ) throws IOException {
        if (isClosed())
            this.connection =  (FileConnection) Connector.open(path, accessMode);
    }

    public final boolean isClosed() {
        if (connection == null) {
            return true;
        }
        else {
            return false;
        }
    }

    public final String[] list() throws IOException {
        return baseNames( connection.list() );
    }

    public final boolean exists() {
        return connection.exists();
    }

    public final long size() throws IOException {
        return connection.fileSize();
    }

    public final InputStream openInputStream() throws IOException {
        return connection.openInputStream();
    }

    public final OutputStream openOutputStream() throws IOException {
        return connection.openOutputStream();
    }

    /**
     * Opens for writing starting at byte offset pos of the file instead of at its start.
     */
    public final OutputStream openOutputStreamAt( long pos ) throws IOException {
        return connection.openOutputStream( pos );
    }

    public final void closeConnection() throws IOException {
        connection.close();
    }

    public final void delete() throws IOException {
        connection.delete();
    }

    public final void create() throws IOException {
        connection.create();
    }

    public final boolean isDirectory() {
        return connection.isDirectory();
    }

    public final boolean canRead() {
        return connection.canRead();
    }

    public final boolean canWrite() {
        return connection.canWrite();
    }

    public final boolean isHidden() {
        return connection.isHidden();
    }

    public final long lastModified() {
        return connection.lastModified();
    }

    public final void rename( String newName ) throws IOException {
        connection.rename( newName );
    }

    /**
     * Goes through the static FileSystemRegistry, so it needs no open connection.
     */
    public final String[] listRoots() {
        return baseNames( FileSystemRegistry.listRoots() );
    }

    public final void mkdir() throws IOException {
        connection.mkdir();
    }

    public final long availableSize() {
        return connection.availableSize();
    }
}
