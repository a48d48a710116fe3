package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

/**
 * Stand-in for the Siemens file API's FileConnection, which no served jar holds. Only the members
 * FileConnectionWrapper calls, with the JSR-75 shape (list() gives an Enumeration of names). On the
 * phone Connector.open("file:///...") hands one out; MicroEmulator's "file" scheme gives JSR-75
 * connections, and DeviceProfile takes the JSR-75 back end whenever that API is present.
 */
public interface FileConnection extends StreamConnection
{
    Enumeration list() throws IOException;

    boolean exists();

    long fileSize() throws IOException;

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    OutputStream openOutputStream(long byteOffset) throws IOException;

    void delete() throws IOException;

    void create() throws IOException;

    boolean isDirectory();

    boolean canRead();

    boolean canWrite();

    boolean isHidden();

    long lastModified();

    void rename(String newName) throws IOException;

    void mkdir() throws IOException;

    long availableSize();
}
