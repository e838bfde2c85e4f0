/*
 * Reads and writes one unit's movement order, whose kind byte selects the payload and whose
 * duration ends the record, and steps along a route of points. write mirrors read field for field;
 * cursor is not part of the record.
 */
package biz.cyridor.sicklehammer.model;

import biz.cyridor.util.ArrayDataInputStream;
import biz.cyridor.util.ArrayDataOutputStream;

import java.io.IOException;

/**
 * Unit movement order. kind decides which payload follows in the stream, and duration always ends
 * the record.
 */
public final class TurnOrder
{
    public byte kind;
    /**
     * Position in entries used by next; only kind 1 fills entries.
     */
    public int cursor = 0;
    public byte level;
    public Point[] entries;
    public Point entry;
    public int duration;
    public short count;

    public final void read(ArrayDataInputStream s) throws IOException
    {
        kind = s.readByte();

        switch (kind)
        {
            case 1:
                // The count is one unsigned byte, so a route holds at most 255 points.
                entries = new Point[s.readUnsignedByte()];
                for (int i = 0; i < entries.length; i++)
                {
                    entries[i] = new Point();
                    entries[i].read(s);
                }

                break;

            case 2:
                entry = new Point();
                entry.read(s);
                break;

            case 3:
            case 4:
                level = s.readByte();
                break;

            case 5:
                count = s.readShort();
                break;
        }

        duration = s.readInt();
    }

    /**
     * Needs kind 1 and non-empty entries. With 3 entries and cursor 2, reaching entries[2] wraps
     * cursor to 0 and returns entries[0].
     */
    public final Point next(Point activeUnit)
    {
        // Step to the next entry once the current one has been reached.
        if (entries[cursor].equals(activeUnit))
        {
            cursor++;

            if (cursor >= entries.length)
                cursor = 0;
        }

        return entries[cursor];
    }

    public final void write(ArrayDataOutputStream s) throws IOException
    {
        s.writeByte(kind);

        // A kind outside 1 to 5 writes nothing between kind and duration, just as read expects
        // nothing there.
        switch (kind)
        {
            case 1:
                s.writeByte(entries.length);
                for (int i = 0; i < entries.length; i++)
                    entries[i].write(s);

                break;
            case 2:
                entry.write(s);
                break;
            case 3:
            case 4:
                s.writeByte(level);
                break;
            case 5:
                s.writeShort(count);
                break;
        }

        s.writeInt(duration);
    }
}
