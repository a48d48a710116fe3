package com.motorola.io;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the Motorola file API's FileSystemRegistry, which no served jar holds. The roots are
 * those of the JSR-75 registry of the host ("E:/", ...), as a String[].
 */
public class FileSystemRegistry
{
    public static String[] listRoots()
    {
        Vector roots = new Vector();
        for (Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots(); e.hasMoreElements();)
        {
            roots.addElement(e.nextElement());
        }
        String[] names = new String[roots.size()];
        roots.copyInto(names);
        return names;
    }
}
