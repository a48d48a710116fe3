package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

/**
 * The file API of the browser: one file or folder, reached through whichever file API the phone
 * has. open() picks the back end from DeviceProfile.fileAccessLevel: FileHandle (JSR-75),
 * FileHandle2 (Motorola) or FileConnectionWrapper (Siemens). Paths look like "/E:/dir/name";
 * folders end in '/'.
 */
public abstract class FileAccessBase implements Connection {

    /**
     * Opens "file://" + path with a Connector mode (3 is READ_WRITE). A null path gives an unopened
     * handle, good only for listRoots(). Returns null when the phone has no file API.
     */
    public static FileAccessBase open(final String path, final int mode) throws IOException {
        final String url = new StringBuffer().append("file://").append(path).toString();
        // Any other level falls through to null, so the result must be checked before use.
        switch (DeviceProfile.fileAccessLevel) {
            case 0: {
                return (path == null) ? new FileHandle() : new FileHandle(url, mode);
            }
            case 1: {
                return (path == null) ? new FileHandle2() : new FileHandle2(url, mode);
            }
            case 2: {
                return (path == null) ? new FileConnectionWrapper() : new FileConnectionWrapper(url, mode);
            }
        }
        return null;
    }

    /**
     * The extension with its dot, as it is written: "a.UCT" gives ".UCT". Dots in folder names do
     * not count. A name without one, or none (the file list's "..." row), gives "." (an empty extension).
     */
    public static String getExtension(final String name) {
        // A null name yields -1 here, and the || below stops before name is read again.
        final int dot = name == null ? -1 : name.lastIndexOf('.');
        // "dir.v2/readme" gives "." because its only dot lies before the last '/'.
        if (dot == -1 || dot < name.lastIndexOf('/')) {
            return ".";
        }
        // A trailing dot ("a.") also gives ".", the same as no extension.
        return name.substring(dot);
    }

    /**
     * The name to give a file in dir. Characters no file name may hold (\ / : * ? " < > | and
     * control characters) become '_'. With keepName set, such a name is refused instead: it gives
     * the placeholder "unknow_file_" plus the time, as an empty or null name always does, and
     * callers that rename test for that prefix. With unique set, a name already taken in dir gets
     * "(1)", "(2)", ... before its extension. A given item gets dir as its directory.
     */
    public static String resolveName(final String dir, final String name, final boolean unique, final boolean keepName, final DownloadItem item) throws IOException {
        if (item != null) {
            // Set before the name is checked, so the item gets dir even when a lookup below
            // throws.
            item.directory = dir;
        }
        // Trimmed first: a name of only spaces becomes empty and so gets the placeholder.
        final StringBuffer sb = new StringBuffer((name == null) ? "" : name.trim());
        for (int i = 0; i < sb.length(); ++i) {
            final char c = sb.charAt(i);
            if (c < ' ' || "\\/:*?\"<>|".indexOf(c) != -1) {
                if (keepName) {
                    // One bad character drops the whole name, not just that character.
                    sb.setLength(0);
                    break;
                }
                sb.setCharAt(i, '_');
            }
        }
        if (sb.length() == 0) {
            sb.append("unknow_file_").append(System.currentTimeMillis());
        }
        String resolved = sb.toString();
        if (unique) {
            // dot > 0 keeps a leading-dot name whole: ".profile" becomes ".profile(1)". "a.b.txt"
            // becomes "a.b(1).txt".
            final int dot = resolved.lastIndexOf('.');
            final String stem = (dot > 0) ? resolved.substring(0, dot) : resolved;
            final String extension = (dot > 0) ? resolved.substring(dot) : "";
            // Each candidate is built from the first stem, so after "a(1).txt" comes "a(2).txt",
            // not "a(1)(1).txt". Each round opens the file once.
            for (int n = 1; isTaken(new StringBuffer().append(dir).append(resolved).toString()); ++n) {
                resolved = new StringBuffer().append(stem).append('(').append(n).append(')').append(extension).toString();
            }
        }
        return resolved;
    }

    private static boolean isTaken(final String path) throws IOException {
        // Mode 1 is Connector.READ; only existence is tested.
        final FileAccessBase file = open(path, 1);
        try {
            return file.exists();
        }
        finally {
            file.close();
        }
    }

    /**
     * Deletes the file at path. Failures are ignored: the file may be gone already.
     */
    public static void removeFile(final String path) {
        FileAccessBase file = null;
        // A null from open throws inside this try and is ignored like any other failure.
        try {
            (file = open(path, 3)).delete();
        }
        catch (Exception ex) {}
        finally {
            if (file != null) {
                file.close();
            }
        }
    }

    /**
     * The last path segment of each name ("/E:/dir/a.txt" gives "a.txt"); folders keep their
     * trailing '/' ("E:/" stays "E:/").
     */
    protected static String[] baseNames(final Enumeration paths) {
        final Vector vector = new Vector();
        while (paths.hasMoreElements()) {
            vector.addElement(paths.nextElement());
        }
        final String[] names = new String[vector.size()];
        for (int i = 0; i < names.length; ++i) {
            String path = (String) vector.elementAt(i);
            // "/E:/dir/" gives "dir/"; a root "E:/" has no inner '/', so it gives "E:/".
            final boolean isFolder = path.endsWith("/");
            if (isFolder) {
                path = path.substring(0, path.length() - 1);
            }
            path = path.substring(path.lastIndexOf('/') + 1);
            names[i] = isFolder ? new StringBuffer().append(path).append('/').toString() : path;
        }
        return names;
    }

    /**
     * Closes the connection. A failure to close is ignored, so callers may close in finally blocks.
     */
    public final void close() {
        try {
            this.closeConnection();
        }
        catch (IOException ex) {}
    }

    protected abstract void closeConnection() throws IOException;

    /**
     * True while no connection is open (a handle from open(null, -1)).
     */
    public abstract boolean isClosed();

    public abstract String[] list() throws IOException;

    public abstract String[] listRoots();

    public abstract boolean exists();

    public abstract boolean isDirectory();

    public abstract long size() throws IOException;

    public abstract long lastModified();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract boolean isHidden();

    public abstract InputStream openInputStream() throws IOException;

    public abstract OutputStream openOutputStream() throws IOException;

    /**
     * Writes from byte offset on, as a resumed download does.
     */
    public abstract OutputStream openOutputStreamAt(long offset) throws IOException;

    public abstract void create() throws IOException;

    public abstract void mkdir() throws IOException;

    public abstract void delete() throws IOException;

    public abstract void rename(String newName) throws IOException;
}
