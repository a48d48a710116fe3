/*
 * Keeps one cache per record store name, each holding an in-memory table from a one-byte type to a
 * byte array. open loads the table from the store's last record; put, get and remove touch only
 * memory; commit writes the whole table back as one record. close removes the instance from the
 * shared registry, so a later open reloads it. The record holds an entry-count byte, then for each
 * entry the type byte, an int length and the bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * 页面缓存
 */
public final class PageCache
{

	/**
	 * 保存缓存的哈希表
	 */
	private static final Hashtable instances = new Hashtable(5);
	/**
	 * 缓存页面数据的哈希表
	 */
	private Hashtable records = null;
	/**
	 * 缓存页面存储表
	 */
	private RecordStore recordStore;
	/**
	 * 是否已加载的标识
	 */
	private boolean loaded;
	/**
	 * Registry key of this instance; set only after the store has opened and loaded.
	 */
	private String storeName;

	/**
	 * 保存数据
	 * 
	 * @param aType
	 * @param t
	 */
	public final boolean put(byte aType, byte t[])
	{
		// Refuses writes once this instance is closed or if it was never registered under its
		// name.
		if (!isOpen(storeName))
		{
			return false;
		}
		if (t != null)
		{
			Byte tt = new Byte(aType);
			records.put(tt, t);
			return true;
		}

		return false;
	}

	/**
	 * 获取数据
	 * 
	 * @param aType
	 * @return 数据
	 */
	public final byte[] get(byte aType)
	{
		// After close the table has been cleared, so this returns null rather than failing.
		return (byte[]) records.get(new Byte(aType));
	}

	/**
	 * 删除数据
	 * 
	 * @param aType
	 */
	public final boolean remove(byte aType)
	{
		if (records.remove(new Byte(aType)) != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * 关闭一个缓存
	 */
	public final synchronized void close()
	{
		try
		{
			// If closing the store fails, the instance stays registered and loaded, and its data
			// is kept.
			recordStore.closeRecordStore();
		}
		catch (Exception Exception)
		{
			return;
		}
		instances.remove(storeName);
		recordStore = null;
		records.clear();
		loaded = false;
	}

	/**
	 * 判断是否存在标记
	 * 
	 * @param aType
	 *            标记
	 * @return 是否不存在：true 不存在，false 存在
	 */
	public final boolean isMissing(byte aType)
	{
		if (records == null || records.get(new Byte(aType)) == null)
			return true;
		else
			return false;
	}

	/**
	 * 写缓存到存储器
	 * 
	 * @return 是否成功
	 */
	public final synchronized boolean commit()
	{
		return writeRecords();
	}

	/**
	 * 通过缓存名打开
	 * 
	 * @param aCoreTableName
	 *            缓存名
	 * @return 缓存实例
	 */
	public static synchronized PageCache open(String aCoreTableName)
			throws IOException
	{
		if (aCoreTableName == null)
		{
			throw new NullPointerException("the aCoreTableName is null");
		}
		// A name that is already loaded returns the same instance, so every caller shares one
		// table.
		if (isOpen(aCoreTableName))
		{
			return (PageCache) instances.get(aCoreTableName);
		}
		PageCache width = new PageCache();
		if (width.openStore(aCoreTableName))
		{
			width.loaded = true;
			instances.put(aCoreTableName, width);
			return width;
		}
		throw new IOException("load data error!");
	}

	/**
	 * 全部关闭
	 */
	public static void closeAll()
	{
		Enumeration tt = instances.elements();
		while (tt.hasMoreElements())
		{
			PageCache bado = (PageCache) tt.nextElement();
			bado.close();
		}
	}

	/**
	 * 判断当前缓存是否存在
	 * 
	 * @param name
	 *            缓存名
	 * @return 是否已打开并加载
	 */
	private static boolean isOpen(String name)
	{
		PageCache ww = (PageCache) instances.get(name);
		if (ww == null || (!ww.loaded))
		{
			return false;
		}
		return true;

	}

	/**
	 * 获得剩余空间
	 * 
	 * @return 剩余空间，未打开或出错时为 -1
	 */
	public final int getStoreFreeSpace()
	{
		int size = -1;
		try
		{
			// -1 when the store is closed or its size cannot be read.
			size = (recordStore == null) ? -1 : recordStore.getSizeAvailable();
		}
		catch (Exception e)
		{
		}
		return size;
	}

	private static byte[] serialize(Hashtable hashtable)
	{
		int iHSize = hashtable.size();
		// An empty table serializes to null; commit then returns false and leaves the stored
		// record as it was.
		if (iHSize == 0)
		{
			return null;
		}
		ByteArrayOutputStream bao = null;
		DataOutputStream dos = null;
		try
		{
			bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);
			Enumeration tt = hashtable.keys();
			// The count takes one byte and is read back signed, so only counts from 0 to 127
			// round-trip.
			dos.writeByte((byte) iHSize);
			while (tt.hasMoreElements())
			{
				Byte type = (Byte) tt.nextElement();
				byte[] record = ((byte[]) hashtable.get(type));
				dos.writeByte(type.byteValue());
				// A null value is written with length 0 and reads back as an empty array.
				if (record != null)
				{
					dos.writeInt(record.length);
					dos.write(record);
				}
				else
				{
					dos.writeInt(0);
				}
			}
			return bao.toByteArray();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			StringUtil.closeQuietly(bao);
			StringUtil.closeQuietly(dos);

		}
		return null;
	}

	private static Hashtable deserialize(byte[] aRecord)
	{
		Hashtable hashtable = new Hashtable();
		// No stored record gives an empty table.
		if (aRecord == null)
		{
			return hashtable;
		}
		ByteArrayInputStream bai = null;
		DataInputStream dis = null;
		try
		{
			bai = new ByteArrayInputStream(aRecord);
			dis = new DataInputStream(bai);
			// Malformed data stops the reading; entries read before that point are kept.
			int size = dis.readByte();
			for (int i = 0; i < size; i++)
			{
				byte b = dis.readByte();
				int j = dis.readInt();
				byte[] t = new byte[j];
				dis.read(t);
				hashtable.put(new Byte(b), t);
			}
		}
		catch (Exception ex)
		{}
		finally
		{
			StringUtil.closeQuietly(bai);
			StringUtil.closeQuietly((InputStream) dis);
		}
		return hashtable;
	}

	/**
	 * 打开缓存
	 * 
	 * @param aCoreTableName
	 *            缓存名
	 * @return 是否成功
	 */
	private boolean openStore(String aCoreTableName)
	{
		boolean ret = false;
		try
		{
			// storeName is recorded only when both opening and loading succeed.
			recordStore = SettingsStore.openStore(aCoreTableName);
			records = deserialize(SettingsStore.readLastRecord(recordStore));
			storeName = aCoreTableName;
			ret = true;
		}
		catch (Exception ex)
		{}
		return ret;
	}

	/**
	 * 写缓存
	 * 
	 * @return 是否成功
	 */
	private synchronized boolean writeRecords()
	{
		boolean success = false;
		byte[] pNewRecord = null;
		pNewRecord = serialize(records);
		if (pNewRecord != null)
			try
			{
				// A pending free-space report is sent once, using the space before this write, and
				// the flag is then cleared.
				if(SettingsStore.sizeReportPending&&recordStore!=null)
				{
					SettingsStore.applyBackgroundSize(getStoreFreeSpace());
					SettingsStore.sizeReportPending = false;
				}
				
				success = SettingsStore.writeRecord(recordStore,
						pNewRecord, -1);
			}
			catch (Exception Exception)
			{/* success = false */
			}
		return success;
	}
}
