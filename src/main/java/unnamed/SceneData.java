/*
 * Reads a table of scene entries into parallel arrays of length count, each entry being a name, a
 * rectangle, a kind byte and four more shorts. After reading, the constructor collects the
 * positions of kind 1 and kind 3 entries into typeAIndices and typeBIndices, so other code can
 * walk those lists instead of scanning kinds. hitTest compares an entry's rectangle with another
 * one through MathUtil.intersects.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * A list of "scene objects" and helpers for querying by type and hit-testing.
 */
public final class SceneData {
    public String[] names;
    public Rect[] rects;
    public byte[] kinds;
    public short[] xs;
    public short[] ys;
    public short[] widths;
    public short[] heights;

    /**
     * Each is null when no entry has that kind, so callers must check before looping.
     */
    public int[] typeAIndices;
    public int[] typeBIndices;

    public int count;

    public SceneData(DataInputStream stream) {
        readEntries(stream);

        typeAIndices = indicesOfKind(0, (byte) 1);
        indicesOfKind(0, (byte) 2);
        typeBIndices = indicesOfKind(0, (byte) 3);
    }

    /**
     * Returns the first position at or after startIndex whose kind matches, or -1; calling again
     * with the result plus one walks all matches.
     */
    public final int indexOfKind(int startIndex, byte kind) {
        for (int i = startIndex; i < count; i++) {
            if (kinds[i] == kind) {
                return i;
            }
        }
        return -1;
    }

    private int countOfKind(int startIndex, byte kind) {
        int result = 0;
        for (int i = startIndex; i < count; i++) {
            if (kinds[i] == kind) {
                result++;
            }
        }
        return result;
    }

    /**
     * Counts first so the array is sized exactly, then fills it in a second pass; for example,
     * kinds {1, 3, 1} with kind 1 give {0, 2}.
     */
    private int[] indicesOfKind(int startIndex, byte kind) {
        int total = countOfKind(startIndex, kind);
        if (total <= 0) {
            return null;
        }

        int[] result = new int[total];
        int pos = 0;

        for (int i = startIndex; i < count; i++) {
            if (kinds[i] == kind) {
                result[pos++] = i;
            }
        }
        return result;
    }

    /** Hit test against another rect described by (sx,sy,sw,sh). */
    public final boolean hitTest(int index, int sx, int sy, int sw, int sh) {
        // Passes the entry's x, y, width and height, then the other rectangle's; an index outside
        // 0..count-1 throws.
        return MathUtil.intersects(rects[index].x, rects[index].y, rects[index].width, rects[index].height, sx, sy, sw, sh);
    }

    /** Hit test against another Rect. */
    public final boolean hitTest(int index, Rect other) {
        return MathUtil.intersects(rects[index].x, rects[index].y, rects[index].width, rects[index].height, other.x, other.y, other.width, other.height);
    }

    /**
     * kinds and count are kept.
     */
    public final void release() {
        names = null;
        rects = null;
        xs = null;
        ys = null;
        widths = null;
        heights = null;
        typeAIndices = null;
        typeBIndices = null;
    }

    private void readEntries(DataInputStream stream) {
        try {
            count = stream.readShort();

            names = new String[count];
            rects = new Rect[count];
            kinds = new byte[count];
            xs = new short[count];
            ys = new short[count];
            widths = new short[count];
            heights = new short[count];

            // A read error stops the loop; earlier entries stay filled while later names and rects
            // stay null.
            for (int i = 0; i < count; i++) {
                names[i] = StreamUtils.readString(stream);
                rects[i] = new Rect(stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
                kinds[i] = stream.readByte();
                xs[i] = stream.readShort();
                ys[i] = stream.readShort();
                widths[i] = stream.readShort();
                heights[i] = stream.readShort();
            }
        } catch (Exception e) {
            // Read errors are ignored.
        }
    }
}
