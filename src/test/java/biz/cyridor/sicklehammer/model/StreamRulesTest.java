/*
 * Exercises the binary records that are written with ArrayDataOutputStream and read with
 * ArrayDataInputStream, along with Point geometry. Each test writes into the shared bytes buffer
 * through out. It then reads back through in(), which wraps everything written so far;
 * bytes.reset() starts the buffer over.
 */
package biz.cyridor.sicklehammer.model;

import static org.junit.Assert.*;

import biz.cyridor.util.ArrayDataInputStream;
import biz.cyridor.util.ArrayDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

/** The records the levels and saves are made of, and the geometry they rest on. */
public class StreamRulesTest
{
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final ArrayDataOutputStream out = new ArrayDataOutputStream(bytes);

    /**
     * Each call returns a new reader positioned at the start of the buffer, so a record can be
     * read more than once.
     */
    private ArrayDataInputStream in()
    {
        return new ArrayDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void matricesAreReadRowMajorAndNegativeLengthsAreRefused() throws IOException
    {
        // A matrix is written as two shorts, rows then columns, followed by the values row by row.
        // With 2 rows of 3 holding 0 to 5, matrix[1][2] is 1 * 3 + 2 = 5.
        out.writeShort(2);
        out.writeShort(3);
        for (int i = 0; i < 6; i++)
            out.writeShort(i);
        short[][] matrix = in().readShortMatrix();
        assertEquals(2, matrix.length);
        assertEquals(5, matrix[1][2]);

        bytes.reset();
        // A negative length makes readShortArray throw IOException instead of returning an array.
        out.writeShort(-1);
        try
        {
            in().readShortArray();
            fail();
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void pointDirectionsDistancesAndRoots() throws Exception
    {
        Point p = new Point(1, 1);
        // From (1, 1), point (4, 0) is direction 2 and (1, 5) is direction 3. tableDirection to
        // (2, 0) gives 4. Identical points throw, tableDirection rejects (3, 1), and
        // distanceSquared to (4, 5) is 3 * 3 + 4 * 4 = 25.
        assertEquals(2, p.directionTo(new Point(4, 0)));
        assertEquals(3, p.directionTo(new Point(1, 5)));
        assertEquals(4, p.tableDirection(new Point(2, 0)));
        assertEquals(25, p.distanceSquared(new Point(4, 5)));
        try
        {
            p.directionTo(new Point(1, 1));
            fail();
        }
        catch (Exception expected)
        {
        }
        try
        {
            p.tableDirection(new Point(3, 1));
            fail();
        }
        catch (Exception expected)
        {
        }

        // Each pair is an input and its rounded-down square root, for example 24 gives 4 and 25
        // gives 5. Integer.MAX_VALUE gives 46340, because 46340 squared is 2147395600 and 46341
        // squared already passes the int range.
        int[][] roots = { { 0, 0 }, { 3, 1 }, { 4, 2 }, { 5, 2 }, { 17, 4 }, { 18, 4 }, { 24, 4 }, { 25, 5 }, { 26, 5 },
            { Integer.MAX_VALUE, 46340 } };
        for (int i = 0; i < roots.length; i++)
            assertEquals(roots[i][1], Point.isqrt(roots[i][0]));

        // A negative x and a y of 127 both survive a write and read.
        new Point(-3, 127).write(out);
        Point back = new Point();
        back.read(in());
        assertEquals(new Point(-3, 127), back);
    }

    @Test
    public void aPatrolRoundTripsAndStepsOnOnlyFromAReachedEntry() throws IOException
    {
        TurnOrder order = new TurnOrder();
        order.kind = 1;
        order.entries = new Point[] { new Point(1, 1), new Point(5, 1) };
        order.duration = 7;
        order.write(out);
        TurnOrder read = new TurnOrder();
        read.read(in());
        assertEquals(new Point(5, 1), read.entries[1]);
        assertEquals(7, read.duration);

        // From a point not on the patrol, such as (0, 0), next goes to the first entry. From an
        // entry it goes to the following one, and from the last it wraps back to the first.
        assertEquals(new Point(1, 1), read.next(new Point(0, 0)));
        assertEquals(new Point(5, 1), read.next(new Point(1, 1)));
        assertEquals(new Point(1, 1), read.next(new Point(5, 1)));
    }

    @Test
    public void aTriggerReadsTheFieldsItsKindAndActionCarry() throws IOException
    {
        // Two records with different layouts are written back to back. The first, whose fourth
        // field is 1, ends with a level byte and a point. The second, with 2 there, carries a
        // boolean and an id list of length 2 instead.
        out.writeShort(-1);
        out.writeByte(1);
        out.writeInt(-1);
        out.writeByte(1);
        out.writeShort(-1);
        out.writeByte(4);
        out.writeShort(-1);
        new Point(22, 8).write(out);

        out.writeShort(200);
        out.writeByte(2);
        out.writeInt(-1);
        out.writeByte(2);
        out.writeBoolean(false);
        out.writeShort(2);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(99);

        ArrayDataInputStream s = in();
        Effect change = new Effect();
        change.read(s);
        assertEquals(4, change.targetLevel);
        assertEquals(new Point(22, 8), change.position);

        Effect defeat = new Effect();
        defeat.read(s);
        assertEquals(200, defeat.eventId);
        assertEquals(-1, defeat.targetLevel);
        assertEquals(-1, defeat.position.x);
        assertEquals(1, defeat.ids[1]);
        // Reading 99 right after the second record shows that the reader stopped exactly at the
        // end of its id list.
        assertEquals(99, s.readShort());
    }

    @Test
    public void itemsRoundTripAndTheirDamageFallsPastReachAndAtNight() throws IOException
    {
        // writeItems and readItems keep the type, damage, primed flag and position.
        Piece rifle = new Piece(4);
        rifle.reach = 5;
        rifle.damage = 60;
        rifle.primed = true;
        rifle.position.set(3, 4);
        Vector items = new Vector();
        items.addElement(rifle);
        Piece.writeItems(out, items);
        Piece back = (Piece) Piece.readItems(in()).firstElement();
        assertEquals(4, back.itemType);
        assertEquals(60, back.damage);
        assertTrue(back.primed);
        assertEquals(new Point(3, 4), back.position);

        // Damage is the full 60 at reach 5 and halves to 30 at distance 10. damageAgainst gives 40
        // with a last argument of 0, and half that, 20, with 1.
        assertEquals(60, rifle.damageAt(5));
        assertEquals(30, rifle.damageAt(10));
        assertEquals(40, rifle.damageAgainst(6, 3, 0));
        assertEquals(20, rifle.damageAgainst(6, 3, 1));
    }
}
