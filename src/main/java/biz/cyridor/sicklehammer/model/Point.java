/*
 * Holds a grid coordinate and the arithmetic on it: equality, squared distance, integer square
 * root, direction to another point, bounds checks and one-byte-per-axis serialization. copyFrom
 * and set return this so calls can be chained.
 */
package biz.cyridor.sicklehammer.model;

import biz.cyridor.util.ArrayDataInputStream;
import biz.cyridor.util.ArrayDataOutputStream;

import java.io.IOException;

public final class Point
{
    public int x;
    public int y;

    public Point(Point other)
    {
        this.x = other.x;
        this.y = other.y;
    }

    public Point(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public Point()
    {
        // just allocate or use set()
    }

    public final void invalidate()
    {
        x = -1;
        y = -1;
    }

    public final void read(ArrayDataInputStream s) throws IOException
    {
        x = s.readByte();
        y = s.readByte();
    }

    public final boolean equals(Object obj)
    {
        if (obj instanceof Point)
        {
            return x == ((Point) obj).x && y == ((Point) obj).y;
        }

        return false;
    }

    /**
     * x is compared first, so any x difference wins: 2 for larger x, 0 for smaller, then 3 and 1
     * for larger and smaller y; an identical point throws.
     */
    public final int directionTo(Point other) throws Exception
    {
        if (other.x > x)
            return 2;

        if (other.x < x)
            return 0;

        if (other.y > y)
            return 3;

        if (other.y < y)
            return 1;

        throw new Exception();
    }

    /**
     * (0, 0) to (3, 4) gives 25.
     */
    public final int distanceSquared(Point other)
    {
        // No square root is taken.
        int h = other.x - x;
        int v = other.y - y;

        return (h * h + v * v);
    }

    public static int isqrt(int value)
    {
        // The floor of the root; zero and negative inputs give 0.
        if (value <= 0)
            return 0;

        // Binary search for the root.
        int root = 32768;

        for (int step = 16384; step > 0; step >>= 1)
        {
            // The long product avoids int overflow, since 32768 squared exceeds the int range.
            if ((long) root * root > value)
            {
                root -= step;
            }
            else
            {
                if ((long) root * root >= value)
                    return root;

                root += step;
            }
        }

        // The last step can leave the root one above the floor, as for 17.
        return ((long) root * root > value) ? root - 1 : root;
    }
    /**
     * Indexed by x offset plus 1, then y offset plus 1; the centre -1 is the point itself.
     */
    private static final int[][] DIRECTIONS =
    {
        { 7, 1, 5 },
        { 3, -1, 2 },
        { 4, 0, 6 }
    };

    public final int tableDirection(Point other) throws Exception
    {
        // Only the eight neighbours pass the check: other at (x + 1, y - 1) gives px 2 and py 0,
        // so DIRECTIONS[2][0] is 4.
        int px = other.x - x + 1;
        int py = other.y - y + 1;

        if (px < 0 || px > 2 || py < 0 || py > 2)
        {
            throw new Exception("Unknown direction");
        }

        int dir = DIRECTIONS[px][py];

        if (dir < 0)
        {
            throw new Exception("Unknown direction");
        }

        return dir;
    }

    /**
     * Half-open bounds: x runs from 0 to width - 1, y from 0 to height - 1.
     */
    public final boolean isInside(int width, int height)
    {
        return x >= 0
            && x < width
            && y >= 0
            && y < height;
    }

    public final void write(ArrayDataOutputStream s) throws IOException
    {
        s.writeByte(x);
        s.writeByte(y);
    }

    public final Point copyFrom(Point other)
    {
        this.x = other.x;
        this.y = other.y;
        return this;
    }

    public final Point set(int x, int y)
    {
        this.x = x;
        this.y = y;
        return this;
    }
}
