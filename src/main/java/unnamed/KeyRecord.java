/*
 * Holds one mutable record in public fields. The references start null, the indices, kind and
 * state start at -1, count starts at zero and visible starts true.
 */
package unnamed;

public final class KeyRecord
{
    // ==============================
    // Instance fields
    // ==============================
    public short startIndex = -1;
    public short endIndex = -1;
    public KeyRecord parent = null;
    public String label = null;
    public String description = null;
    public byte kind = -1;
    public byte state = -1;
    public Object payload = null;
    public Object[] children = null;
    public int count = 0;
    public boolean visible = true;

}
