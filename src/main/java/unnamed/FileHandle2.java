/*
 * Wraps a file connection from the Motorola file API, opened by URL and mode, and passes each file
 * operation straight to it. Directory and root listings are cut down to their final path names,
 * keeping a trailing slash on directories.
 */
package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

/**
 * 基于 com.motorola.io 的文件访问类
 */
public final class FileHandle2 extends FileAccessBase
{

	/**
	 * Leaves the connection null, so isClosed reports true; listRoots does not use the connection.
	 */
	public FileHandle2()
	{
	}

	public FileHandle2(String aUrl,int aMode) throws IOException
	{
		if (isClosed())
		{
			connection = (FileConnection) Connector
					.open(aUrl, aMode);
		}
	}

	public final boolean isClosed()
	{
		if(connection==null)
		{
			return true;
		}
		return false;
	}

	public final String[] list()
	{
		return baseNames(connection.list());
	}

	public final boolean exists()
	{
		return connection.exists();
	}

	public final long size()
	{
		return connection.fileSize();
	}

	public final InputStream openInputStream()
	{
		return connection.openInputStream();
	}

	public final OutputStream openOutputStream()
	{
		return connection.openOutputStream();
	}

	public final OutputStream openOutputStreamAt(long position)
	{
		return connection.openOutputStream(position);
	}

	public final void closeConnection()
	{
		connection.close();
	}

	public final void delete()
	{
		connection.delete();
	}

	public final void create()
	{
		connection.create();
	}

	public final boolean isDirectory()
	{
		return connection.isDirectory();
	}

	public final boolean canRead()
	{
		return connection.canRead();
	}

	public final boolean canWrite()
	{
		return connection.canWrite();
	}

	public final boolean isHidden()
	{
		return connection.isHidden();
	}

	public final long lastModified()
	{
		return connection.lastModified();
	}

	public final void rename(String newName)
	{
		connection.rename(newName);
	}

	public final String[] listRoots()
	{
		return baseNames(FileSystemRegistry.listRoots());
	}

	public final void mkdir()
	{
		connection.mkdir();
	}

	public final long availableSize()
	{
		return connection.availableSize();
	}

	/**
	 * Rewrites the given array in place and returns it. For example, "a/b/c/" becomes "c/",
	 * "a/b.txt" becomes "b.txt", and a name with no slash is kept whole.
	 */
	private static final String[] baseNames(String[] aPaths)
	{
		for (int i = 0; i < aPaths.length; i++)
		{
			String root = aPaths[i];
			boolean bIsFile = !root.endsWith("/");
			if (!bIsFile)
			{
				// The trailing slash is removed first so that the search finds the parent
				// separator; it is added back below.
				root = root.substring(0, root.length() - 1);
			}

			int last = root.length() - 1;
			String name = root;

			while (last >= 0)
			{
				if (root.charAt(last) == '/')
				{
					name = root.substring(last + 1, root.length());
					break;
				}
				last--;
			}

			if(!bIsFile)
			{
				name = new StringBuffer().append(name).append('/').toString();
			}
			aPaths[i] = name;
		}

		return aPaths;
	}

	/**
	 * Null until the URL constructor opens it.
	 */
	private FileConnection connection;
}
