package com.motorola.io;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Motorola file API's FileConnection, which no served jar holds. Only the members
 * FileHandle2 calls: list() gives the names as a String[], and no method throws a checked
 * exception. On the phone Connector.open("file:///...") hands one out; MicroEmulator's "file"
 * scheme gives JSR-75 connections, and DeviceProfile takes the JSR-75 back end whenever that API
 * is present.
 */
public interface FileConnection extends Connection
{
    String[] list();

    boolean exists();

    long fileSize();

    InputStream openInputStream();

    OutputStream openOutputStream();

    OutputStream openOutputStream(long byteOffset);

    void close();

    void delete();

    void create();

    boolean isDirectory();

    boolean canRead();

    boolean canWrite();

    boolean isHidden();

    long lastModified();

    void rename(String newName);

    void mkdir();

    long availableSize();
}
