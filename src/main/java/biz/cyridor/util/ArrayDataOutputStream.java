package biz.cyridor.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This is a DataOutputStream that can write arrays to a OutputStream. See
 * ArrayDataInputStream for the corresponding Input.
 */
public final class ArrayDataOutputStream extends DataOutputStream {

    /**
     * Constructs an ArrayDataOutputStream and saves its OutputStream reference for later use.
     *
     * @param oos the OutputStream to save for later. See FilterOutputStream.
     */
    public ArrayDataOutputStream (OutputStream oos) { super (oos); }

    final public void writeStringArray (String [] array)
                        throws IOException {
        // The reader takes this as a signed short, so only lengths 0 to 32767 read back, and a
        // longer array is refused before anything is written; each string follows in the form
        // readUTF expects.
        if (array.length > Short.MAX_VALUE) {
            throw new IOException ("Array too long: " + array.length);
        }
        writeShort(array.length);

        for (short i = 0; i < array.length; i++) {
            writeUTF(array [i]);
        }
    }
}
