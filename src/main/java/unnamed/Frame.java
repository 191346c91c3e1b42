package unnamed;

import java.io.DataInputStream;

/**
 * A bounded sprite group read from a stream.
 */
public final class Frame {
    public Rect bounds;

    public SpriteGroup spriteGroup;

    /**
     * Reads one record:
     * - a string (skipped)
     * - bounds rect
     * - a second rect (skipped)
     * - SpriteGroup sprite entries
     */
    public Frame(DataInputStream stream) {
        try {
            StreamUtils.readString(stream);

            int bl = stream.readShort();
            int bt = stream.readShort();
            int br = stream.readShort();
            int bb = stream.readShort();
            bounds = new Rect(bl, bt, br, bb);

            int tl = stream.readShort();
            int tt = stream.readShort();
            int tr = stream.readShort();
            int tb = stream.readShort();
            // The second rect is read only to advance the stream.
            new Rect(tl, tt, tr, tb);

            spriteGroup = new SpriteGroup(stream);
        } catch (Exception e) {
            // Read errors are ignored.
        }
    }

    public final void release() {
        bounds = null;

        // spriteGroup is null when the constructor failed before it was created.
        if (spriteGroup != null) {
            spriteGroup.release();
        }
        spriteGroup = null;
    }
}
