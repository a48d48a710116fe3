/*
 * Keeps ByteArrayOutputStream buffering but exposes and reuses the internal array. When the stream
 * wraps a target, any write that leaves 10240 or more bytes buffered sends the whole buffer to the
 * target and resets the count; IO errors from that automatic step are swallowed. flushBuffer sends
 * the remainder and, unlike the automatic step, lets IOException propagate.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * 可复用缓冲区的字节输出流，指定目标流时缓冲满10240字节即写出
 */
public final class ThresholdOutputStream extends ByteArrayOutputStream
{
	private OutputStream out = null;
	/** 为1时缓冲满后自动写入目标流 */
	private byte autoFlush;
	

   

    public ThresholdOutputStream()
    {
    	
    }

   

    public ThresholdOutputStream(int size)
    {
        super(size);
    }
    
    /**
     * Uses the superclass default capacity and turns on automatic flushing.
     */
    public ThresholdOutputStream(OutputStream out)
    {
        this.out = out;
        autoFlush = 1;
    }

    /**
     * Returns the live array: only the first size() bytes are valid, and a later write may replace
     * the array.
     */
    public final byte[] getBuffer()
    {
        return this.buf;
    }

   

    public final void write(int b)
    {
        int newcount = count + 1;
        ensureCapacity(newcount);
        buf[count] = (byte) b;
        count = newcount;
       
        if (autoFlush == 1 && out != null)
			try {
				flushIfFull();
			} catch (IOException ignore) {}
    }

   

    
    public final void write(byte b[], int off, int len)
    {
        if ((off < 0) || (off > b.length) || (len < 0) ||
            ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        int newcount = count + len;
        ensureCapacity(newcount);
        System.arraycopy(b, off, buf, count, len);
        count = newcount;
       
        if (autoFlush == 1 && out != null)
			try {
				flushIfFull();
			} catch (IOException ignore) {}
    }

    
    /**
     * Grows to double the old size or to minimum, whichever is larger; if that allocation fails,
     * it retries with just minimum + 1024.
     */
    private void ensureCapacity(int minimum)
    {
        if (minimum > buf.length) {
            byte[] a;
            try
            {
            	a = new byte[Math.max(buf.length << 1, minimum)];
            }
            catch(OutOfMemoryError ex)
            {
            	a = new byte[minimum + 1024];
            }
            System.arraycopy(buf, 0, a, 0, count);
            buf = a;
        }
    }
    
	private void flushIfFull() throws IOException
	{
		if (count >= 10240)
		{
			out.write(buf, 0, count);
			count = 0;
		}
	}
	
	/**
	 * Needs a target stream and does nothing when the buffer is empty.
	 */
	public final void flushBuffer() throws IOException
	{
		if (count > 0)
		{
			out.write(buf, 0, count);
			count = 0;
		}
	}
}
