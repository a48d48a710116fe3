package com.siemens.mp.io.file;

import java.util.Enumeration;

/**
 * Stand-in for the Siemens file API's FileSystemRegistry, which no served jar holds. The roots are
 * those of the JSR-75 registry of the host ("E:/", ...).
 */
public class FileSystemRegistry
{
    public static Enumeration listRoots()
    {
        return javax.microedition.io.file.FileSystemRegistry.listRoots();
    }
}
