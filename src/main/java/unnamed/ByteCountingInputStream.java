/*
 * Wraps an InputStream in one of two modes. The two-argument constructor puts a cap on how many
 * bytes may be read (mode 1). Past the cap, single-byte reads throw EOFException and bulk reads
 * return -1. The one-argument constructor reads through a 512-byte buffer (mode 0), and in mode 0
 * every byte taken from the source is added to byteCounter[0] when a counter array has been
 * assigned. close() can then fold that count into Config.byteTotals[0]. Both read methods branch
 * on mode first and then on flag bit 1, so flags must be set before reading starts.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ByteCountingInputStream extends InputStream
{
    private byte mode;      // operating mode (1 = limited pass-through, 0 = buffered/counting)
    public int remaining;   // bytes left in the limit or in the buffer
    private int bufferPos;  // current read position in buffer
    private byte[] buffer;  // read buffer (512 bytes for buffered mode)
    private InputStream source;
    private static int bufferSize = 512;
    public byte flags;      // bit 1: buffered reads, bit 2: add the count to the totals on close
    /**
     * Null unless a caller assigns it. Every mode 0 read path adds to element 0, so several
     * streams given the same array accumulate into one total.
     */
    public int[] byteCounter;           // int[1] byte accumulator

    // -----------------------------------------------------------------------
    // Constructor: limited pass-through mode
    // -----------------------------------------------------------------------
    public ByteCountingInputStream( InputStream source, int remaining )
    {
        this.flags = 1;
        this.buffer = null;
        this.byteCounter = null;
        this.remaining = remaining;
        this.source = source;
        this.mode = 1;
    }

    // -----------------------------------------------------------------------
    // Constructor: buffered mode
    // -----------------------------------------------------------------------
    public ByteCountingInputStream( InputStream source )
    {
        this.mode = 0;
        this.remaining = 0;
        this.bufferPos = 0;
        this.buffer = null;
        this.source = null;
        this.byteCounter = null;
        this.flags = 1;
        buffer = new byte[bufferSize];
        this.source = source;
    }

    // -----------------------------------------------------------------------
    // read()
    // -----------------------------------------------------------------------
    public final int read() throws IOException
    {
        // In limited mode both single-byte and bulk reads check the limit, so remaining never
        // drops below zero.
        if ( mode == 1 )
        {
            // The cap is checked before the source is touched, so reading past it throws even if
            // the source still has data.
            if ( remaining <= 0 )
            {
                throw new EOFException();
            }
            remaining--;
            return source.read();
        }
        if ( !StringUtil.hasFlag( flags, 1 ) )
        {
            if ( byteCounter != null )
            {
                byteCounter[ 0 ]++;
            }
            return source.read();
        }
        // Buffer empty: refill from offset 0. Bytes are counted at refill time, not as they are
        // handed out, so the counter can run ahead of what the caller has consumed.
        if ( remaining <= 0 )
        {
            bufferPos = 0;
            remaining = source.read( buffer, bufferPos, bufferSize );
            if ( remaining > 0 && byteCounter != null )
            {
                byteCounter[ 0 ] += remaining;
            }
            // A -1 from the source leaves remaining negative, so the next call tries a refill
            // again instead of returning stale buffer bytes.
            if ( remaining < 0 )
            {
                return -1;
            }
        }
        remaining--;
        // Masking with 0xFF yields 0..255, keeping -1 free to mean end of stream.
        return buffer[ bufferPos++ ] & 0xFF;
    }

    // -----------------------------------------------------------------------
    // read(byte[], int, int)
    // -----------------------------------------------------------------------
    public final int read( byte[] dest, int off, int len ) throws IOException
    {
        if ( mode == 1 )
        {
            // With len 0 this falls through and reads zero bytes instead of reporting end of
            // stream.
            if ( remaining <= 0 && len > 0 )
            {
                return -1;
            }
            // Clamp the request to the cap, e.g. remaining 10 and len 64 asks the source for only
            // 10 bytes.
            if ( len > remaining )
            {
                len = remaining;
            }
            int n = source.read( dest, off, len );
            if ( n > 0 )
            {
                remaining -= n;
            }
            return n;
        }
        if ( !StringUtil.hasFlag( flags, 1 ) )
        {
            int nRead;
            if ( (nRead = source.read( dest, off, len )) > 0 && byteCounter != null )
            {
                byteCounter[ 0 ] += nRead;
            }
            return nRead;
        }
        // Drain whatever is left in the buffer first, then read straight into dest without the
        // buffer. For example, remaining 100 and len 300 copies 100 bytes from buffer and then
        // asks the source for the other 200.
        int total = 0;
        if ( remaining > 0 )
        {
            int n = Math.min( remaining, len );
            System.arraycopy( buffer, bufferPos, dest, off, n );
            remaining -= n;
            bufferPos += n;
            off += n;
            len -= n;
            total = n;
        }
        int n;
        // Loops until len is satisfied, so one call can block across several source reads. Drained
        // buffer bytes were already counted at refill and are not counted again here.
        for (; len > 0; len -= n )
        {
            if ( (n = source.read( dest, off, len )) < 0 )
            {
                // At end of stream, bytes already copied are returned first; -1 comes only when
                // nothing was copied.
                if ( total == 0 )
                {
                    return -1;
                }
                return total;
            }
            if ( byteCounter != null )
            {
                byteCounter[ 0 ] += n;
            }
            total += n;
            off += n;
        }
        return total;
    }

    // -----------------------------------------------------------------------
    // markSupported()
    // -----------------------------------------------------------------------
    public final boolean markSupported()
    {
        return false;
    }

    // -----------------------------------------------------------------------
    // close()
    // -----------------------------------------------------------------------
    public final void close() throws IOException
    {
        super.close();
        // Clearing bit 2 after adding keeps a second close() from adding the same count to the
        // totals again.
        if ( StringUtil.hasFlag( flags, 2 ) && byteCounter != null && byteCounter[ 0 ] > 0 )
        {
            Config.byteTotals[ 0 ] += byteCounter[ 0 ];
            flags = (byte) StringUtil.clearBit( flags, 2 );
        }
        if ( source != null )
        {
            source.close();
        }
        // A later close() skips the source because it is null here.
        buffer = null;
        source = null;
    }
}
