/*
 * Reads a short count and then that many rectangles, four shorts each, from the stream into rects.
 */
package unnamed;

import java.io.DataInputStream;

public final class RectList {

    /** Parsed rectangles. */
    public Rect[] rects;

    /** Number of rects read. */
    public int count;

    public RectList(DataInputStream in) {
        readRects(in);
    }

    public final void clear() {
        rects = null;
    }

    private void readRects(DataInputStream in) {
        try {
            // If reading fails partway, rects keeps the entries read so far and later slots stay
            // null; clear drops the array but leaves count.
            count = in.readShort();
            rects = new Rect[count];

            for (int i = 0; i < count; i++) {
                int x = in.readShort();
                int y = in.readShort();
                int w = in.readShort();
                int h = in.readShort();
                rects[i] = new Rect(x, y, w, h);
            }
        } catch (Exception e) {
            // Read errors are ignored.
        }
    }
}
