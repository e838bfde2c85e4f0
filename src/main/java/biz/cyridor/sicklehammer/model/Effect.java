/*
 * Decodes one effect record from a stream: a fixed header of event id, kind, timer and action,
 * then optional fields whose presence depends on kind and action. read never touches fields a
 * record does not carry, so they hold -1 or their defaults only on a fresh instance.
 */
package biz.cyridor.sicklehammer.model;

import biz.cyridor.util.ArrayDataInputStream;

import java.io.IOException;

public final class Effect
{
    public short eventId = -1;
    public short[] ids;

    public short extraValue = -1;

    public byte targetLevel = -1;
    public short param = -1;

    public short kind = -1;
    public byte subAction = -1;
    public byte action = -1;
    public short sourceId = -1;

    public short amount;
    public boolean flipped;
    public boolean hidden = false;
    public Point position;

    public int timer = -1;

    public final void read(ArrayDataInputStream s) throws IOException
    {
        position = new Point();

        eventId = s.readShort();
        kind = s.readByte();
        timer = s.readInt();

        // The optional fields below are read in this fixed order, which must match the stream;
        // action 11, for example, reads a position, then ids, then amount.
        action = s.readByte();

        // Only kind 1 carries extraValue, targetLevel and sourceId.
        if (kind == 1)
        {
            // Receive extra attributes.
            extraValue = s.readShort();
            targetLevel = s.readByte();
            sourceId = s.readShort();
        }

        if (action == 1
            || action == 3
            || action == 5
            || action == 11)
        {
            position.read(s);
        }
        else
        {
            // -1, -1 marks a missing position, as Point.invalidate does.
            position.x = -1;
            position.y = -1;
        }

        if (action == 2
            || action == 6)
        {
            flipped = s.readBoolean();
        }

        if (action == 3
            || action == 5
            || action == 2
            || action == 6
            || action == 11
            || action == 9
            || action == 10)
        {
            ids = s.readShortArray();
        }

        if (action == 4
            || action == 11)
        {
            amount = s.readShort();
        }

        if (action == 7
            || action == 8
            || action == 9
            || action == 10)
        {
            param = s.readShort();
        }

        if (action == 9
            || action == 10)
        {
            subAction = s.readByte();
        }
    }
}
