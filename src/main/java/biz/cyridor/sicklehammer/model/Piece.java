package biz.cyridor.sicklehammer.model;

import biz.cyridor.util.ArrayDataInputStream;
import biz.cyridor.util.ArrayDataOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * A piece on the board: Unit's superclass and the item class. itemType 1 is a unit, 2 an item, 3 a
 * map object or explosive, 4 a weapon. Only pieces that are not units carry the item fields in the
 * stream.
 */
public class Piece
{
    public int itemType;
    public int id;
    public Point position = new Point();

    public int frame;
    public int usage; // Weapons: 0 area, otherwise direct. Items: 1 heals by amount, 2 is only carried.
    public int amount;
    public int reach;
    public int cost;
    public int damage;
    public boolean primed; // An explosive lying ready to go off.
    public int fuseCount;
    public boolean detonated;

    public Piece(int type)
    {
        itemType = type;
    }

    public void read(ArrayDataInputStream s) throws IOException
    {
        itemType = s.readByte();
        id = s.readShort();
        position.read(s);

        if (itemType != 1)
        {
            frame = s.readByte();
            usage = s.readByte();
            amount = s.readShort();
            reach = s.readByte();
            cost = s.readByte();
            damage = s.readShort();
            primed = s.readBoolean();
            fuseCount = s.readByte();
            detonated = s.readBoolean();
        }
    }

    public void write(ArrayDataOutputStream s) throws IOException
    {
        s.writeByte(itemType);
        s.writeShort(id);
        position.write(s);

        if (itemType != 1)
        {
            s.writeByte(frame);
            s.writeByte(usage);
            s.writeShort(amount);
            s.writeByte(reach);
            s.writeByte(cost);
            s.writeShort(damage);
            s.writeBoolean(primed);
            s.writeByte(fuseCount);
            s.writeBoolean(detonated);
        }
    }

    /**
     * Full damage up to reach; past it the damage falls in proportion, so twice the reach halves it.
     */
    public final int damageAt(int distance)
    {
        return (distance <= reach) ? damage : damage * reach / distance;
    }

    /**
     * The floor of a hit: the share of the damage that own strength wins against the other's,
     * halved at night. For example, damage 60 with strength 6 against 3 gives 40, or 20 at night.
     */
    public final int damageAgainst(int own, int other, int night)
    {
        return (damage * own / (own + other)) >> night;
    }

    public static Vector readItems(ArrayDataInputStream s) throws IOException
    {
        int count = s.readShort();
        Vector items = new Vector(count);

        for (int i = 0; i < count; i++)
        {
            Piece item = new Piece(0);
            item.read(s);
            items.addElement(item);
        }

        return items;
    }

    public static void writeItems(ArrayDataOutputStream s, Vector items) throws IOException
    {
        s.writeShort(items.size());

        for (int i = 0; i < items.size(); i++)
            ((Piece) items.elementAt(i)).write(s);
    }
}
