/*
 * Holds a mutable rectangle as its top-left corner and size; copyOf builds a new Rect with the
 * same four values.
 */
package unnamed;

/**
 * Mutable rectangle: top-left corner and size.
 */
public final class Rect {
    public int x, y, width, height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static Rect copyOf(Rect r) {
        return new Rect(r.x, r.y, r.width, r.height);
    }
}
