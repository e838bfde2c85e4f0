package biz.cyridor.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is a DataInputStream that can read arrays from a InputStream. See
 * ArrayDataOutputStream for the corresponding Output.
 */
public final class ArrayDataInputStream extends DataInputStream {

    /**
     * Constructs an ArrayDataInputStream and saves its InputStream reference for later use.
     *
     * @param iis the InputStream to save for later. See FilterInputStream.
     */
    public ArrayDataInputStream (InputStream iis)		{ super (iis); }

    /**
     * Rejects a negative length read from the stream with an IOException, so a bad header fails
     * like other malformed input rather than with NegativeArraySizeException; valid lengths are 0
     * to 32767.
     */
    private static short checkLength (short length)
                throws IOException {
        if (length < 0) {
            throw new IOException ("Negative array length: " + length);
        }
        return length;
    }

    final public short		[]	[]	readShortMatrix ()
                throws IOException {
        short 		dim1 = checkLength (readShort());
        short		dim2 = checkLength (readShort());
        // Both sizes come before the data, which is row-major, and every row gets dim2 entries, so
        // dim1 = 2, dim2 = 3 reads six shorts.
        short	[]	[]	tmp = new short [dim1] [];

        for (short i = 0; i < dim1; i++) {
            tmp [i] = new short [dim2];
            for (short j = 0; j < dim2; j++) {
                tmp [i] [j] = readShort ();
            }
        }

        return tmp;
    }

    final public String	[]		readStringArray ()
                throws IOException {
        short 		length = checkLength (readShort());
        String	[]	tmp = new String [length];

        for (short i = 0; i < length; i++) {
            tmp [i] = readUTF();
        }

        return tmp;
    }

    final public short	[]		readShortArray ()
                    throws IOException {
        short 		length = checkLength (readShort());
        short	[]	tmp = new short [length];

        for (short i = 0; i < length; i++) {
            tmp [i] = readShort();
        }

        return tmp;
    }
}
