package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A collection of sprites that are drawn together.
 */
public final class SpriteGroup {
    /** Sprite sheet ids for each sprite entry. */
    public byte[] spriteIds;

    /** Frame index inside the sprite sheet for each entry. */
    public byte[] frameIndices;

    /** Per-entry byte read from the stream; not used by the drawing code. */
    public byte[] flips;

    /** Per-entry byte read from the stream; not used by the drawing code. */
    public byte[] palettes;

    /** X offset for each entry. */
    public short[] xOffsets;

    /** Y offset for each entry. */
    public short[] yOffsets;

    /** Bounding box of the whole group computed from entries. */
    public Rect bounds;

    /** Number of entries. */
    public int count;

    /**
     * Read sprite array from stream, load the sprites and build computed bounds.
     */
    public SpriteGroup(DataInputStream stream) {
        // Order matters: sprites must be loaded before computeBounds queries their frame rects.
        readSprites(stream);
        loadSprites();
        computeBounds();
    }

    /**
     * Paint this group at a given (x,y) offset.
     */
    public final void paint(Graphics g, int x, int y) {
        Rect r = null;

        for (int i = 0; i < count; i++) {
            r = ImageLoader.getRect(spriteIds[i], frameIndices[i]);
            ImageLoader.drawSprite(g,
                    spriteIds[i],
                    frameIndices[i],
                    x + xOffsets[i],
                    y + yOffsets[i],
                    r.width,
                    r.height,
                    0);
        }
    }

    /**
     * Paint all entries that intersect (worldX, worldY, w, h), relative to (worldX, worldY).
     */
    public final void paintInRect(Graphics g, int worldX, int worldY, int w, int h) {
        Rect r = null;

        for (int i = 0; i < count; i++) {
            r = ImageLoader.getRect(spriteIds[i], frameIndices[i]);
            // Entries are tested in world coordinates and drawn relative to the query corner.
            if (MathUtil.intersects(worldX, worldY, w, h, xOffsets[i], yOffsets[i], r.width, r.height)) {
                ImageLoader.drawSprite(g,
                        spriteIds[i],
                        frameIndices[i],
                        xOffsets[i] - worldX,
                        yOffsets[i] - worldY,
                        r.width,
                        r.height,
                        0);
            }
        }
    }

    /**
     * Paint all entries that intersect (worldX, worldY, w, h), relative to the camera.
     */
    public final void paintInRect(Graphics g, int cameraX, int cameraY, int worldX, int worldY, int w, int h) {
        Rect r = null;

        for (int i = 0; i < count; i++) {
            r = ImageLoader.getRect(spriteIds[i], frameIndices[i]);
            if (MathUtil.intersects(worldX, worldY, w, h, xOffsets[i], yOffsets[i], r.width, r.height)) {
                ImageLoader.drawSprite(g,
                        spriteIds[i],
                        frameIndices[i],
                        xOffsets[i] - cameraX,
                        yOffsets[i] - cameraY,
                        r.width,
                        r.height,
                        0);
            }
        }
    }

    private void loadSprites() {
        for (int i = 0; i < count; i++) {
            ImageLoader.load(spriteIds[i]);
        }
    }

    private void unloadSprites() {
        for (int i = 0; i < count; i++) {
            ImageLoader.unload(spriteIds[i]);
        }
    }

    private void computeBounds() {
        // Bounds start at the origin (0,0), so the box always includes it even if all entries lie
        // elsewhere.
        bounds = new Rect();
        Rect r = null;

        for (int i = 0; i < count; i++) {
            r = ImageLoader.getRect(spriteIds[i], frameIndices[i]);

            // Moving the left or top edge out keeps the right and bottom edges where they were.
            if (xOffsets[i] < bounds.x) {
                bounds.width += bounds.x - xOffsets[i];
                bounds.x = xOffsets[i];
            }
            if (yOffsets[i] < bounds.y) {
                bounds.height += bounds.y - yOffsets[i];
                bounds.y = yOffsets[i];
            }

            // Width is measured from the current left edge.
            int right = xOffsets[i] + r.width - bounds.x;
            if (right > bounds.width) {
                bounds.width = right;
            }

            int bottom = yOffsets[i] + r.height - bounds.y;
            if (bottom > bounds.height) {
                bounds.height = bottom;
            }
        }
    }

    public final void release() {
        unloadSprites();

        spriteIds = null;
        frameIndices = null;
        flips = null;
        palettes = null;
        xOffsets = null;
        yOffsets = null;
        bounds = null;
    }

    private void readSprites(DataInputStream stream) {
        try {
            // A negative count makes the array allocation throw, which is caught, leaving the
            // arrays null.
            count = stream.readShort();
            spriteIds = new byte[count];
            frameIndices = new byte[count];
            flips = new byte[count];
            palettes = new byte[count];
            xOffsets = new short[count];
            yOffsets = new short[count];

            for (int i = 0; i < count; i++) {
                spriteIds[i] = stream.readByte();
                frameIndices[i] = stream.readByte();
                flips[i] = stream.readByte();
                palettes[i] = stream.readByte();
                // One byte per entry is skipped; each record is 9 bytes.
                stream.readByte();
                xOffsets[i] = stream.readShort();
                yOffsets[i] = stream.readShort();
            }
        } catch (Exception e) {
            // Read errors are ignored.
        }
    }
}
