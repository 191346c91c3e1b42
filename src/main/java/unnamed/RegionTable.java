package unnamed;

/**
 * Fixed-size table of rectangles and offsets, indexed identically.
 */
public final class RegionTable {

    /**
     * Stored rectangles. Index matches {@link #tiles}.
     * Entries can be null if never set; the array is null after clear() or for a zero size.
     */
    private Rect[] rects;

    /**
     * Stored offsets, indexed identically to {@link #rects}.
     */
    private Offset[] tiles;

    /**
     * Logical capacity (number of entries).
     */
    private int size;

    /**
     * Create a table with N logical entries.
     *
     * @param count number of entries
     */
    public RegionTable(int count) {
        size = count;

        // A zero size leaves both arrays null; getters then return null.
        if (size == 0) {
            rects = null;
            tiles = null;
            return;
        }

        rects = new Rect[size];
        tiles = new Offset[size];
    }

    /**
     * Clear stored entries and release the arrays.
     */
    public final void clear() {
        if (rects != null) {
            for (int i = 0; i < rects.length; i++) {
                rects[i] = null;
            }
        }

        rects = null;
        tiles = null;
    }

    /**
     * Store a rect for an index.
     * Caller is responsible for ensuring index is within bounds.
     *
     * @param index entry index
     * @param x rect x
     * @param y rect y
     * @param width rect width
     * @param height rect height
     */
    public final void setRect(int index, int x, int y, int width, int height) {
        // Callers must check the index; after clear() this throws because the array is null.
        if (rects[index] != null) {
            rects[index] = null;
        }

        rects[index] = new Rect(x, y, width, height);
    }

    /**
     * Store an offset for an index.
     * Caller is responsible for ensuring index is within bounds.
     *
     * @param index entry index
     * @param x offset x
     * @param y offset y
     */
    public final void setTile(int index, int x, int y) {
        if (tiles[index] != null) {
            tiles[index] = null;
        }

        tiles[index] = Offset.of(x, y);
    }

    /**
     * Get stored rect for an entry.
     * Returns null if index invalid or not stored.
     */
    public final Rect getRect(int index) {
        // size is kept after clear(), so the null array check below is still needed.
        if (index < 0 || index >= size) {
            return null;
        }
        if (rects == null) {
            return null;
        }
        return rects[index];
    }

    /**
     * Get stored offset for an entry.
     * Returns null if index invalid or not stored.
     */
    public final Offset getTile(int index) {
        if (index < 0 || index >= size) {
            return null;
        }
        if (tiles == null) {
            return null;
        }
        return tiles[index];
    }
}
