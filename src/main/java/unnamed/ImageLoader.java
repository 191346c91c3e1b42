package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images by path, and sprite sheets by number. Sheet n is the image "/sheets/n.png" with the
 * frame table "/sheets/n": a short frame count, then for each frame the shorts x, y, width,
 * height of its region of the image and the x, y of its offset. Each user loads a sheet and
 * unloads it again; a sheet stays until clearCache finds it unused, or release drops them all.
 */
public final class ImageLoader {
    private static final Image[] images = new Image[128];
    private static final RegionTable[] frames = new RegionTable[128];
    /**
     * Sheet ids index these arrays, so they must be 0 to 127.
     */
    private static final int[] users = new int[128];

    /** The image at that resource path, or null when there is none. */
    public static Image load(String path) {
        try {
            return Image.createImage(path.getClass().getResourceAsStream(path));
        } catch (Exception e) {
            return null;
        }
    }

    public static void load(int id) {
        // Every call counts, even when the sheet is already cached, so each load needs one unload.
        users[id]++;
        if (images[id] != null) {
            return;
        }
        String path = new StringBuffer("/sheets/").append(id).toString();
        images[id] = load(new StringBuffer(path).append(".png").toString());
        DataInputStream in = StreamUtils.openResource(path);
        try {
            int count = in.readShort();
            RegionTable table = new RegionTable(count);
            for (int i = 0; i < count; i++) {
                table.setRect(i, in.readShort(), in.readShort(), in.readShort(), in.readShort());
                table.setTile(i, in.readShort(), in.readShort());
            }
            // Stored only after every frame is read. On a failed read the image may be cached
            // while frames[id] stays null.
            frames[id] = table;
        } catch (Exception e) {
            // Read errors are ignored.
        }
        StreamUtils.closeQuietly(in);
    }

    public static void unload(int id) {
        // Never goes below 0, and extra unloads are ignored. Nothing is freed here, only by
        // clearCache.
        if (users[id] > 0) {
            users[id]--;
        }
    }

    /** Drops the sheets that nobody holds. */
    public static void clearCache() {
        for (int id = 0; id < images.length; id++) {
            if (users[id] == 0) {
                images[id] = null;
                frames[id] = null;
            }
        }
    }

    /** Drops every sheet. */
    public static void release() {
        for (int id = 0; id < images.length; id++) {
            // Zeroing the counts first makes clearCache drop every sheet.
            users[id] = 0;
        }
        clearCache();
    }

    public static Rect getRect(int id, int frame) {
        return frames[id].getRect(frame);
    }

    public static Offset getOffset(int id, int frame) {
        return frames[id].getTile(frame);
    }

    public static void drawFrame(Graphics g, int id, int frame, int x, int y, int anchor) {
        Rect r = getRect(id, frame);
        drawSprite(g, id, frame, x, y, r.width, r.height, anchor);
    }

    /** Draws the frame's region cut to w x h. */
    public static void drawSprite(Graphics g, int id, int frame, int x, int y, int w, int h, int anchor) {
        Rect r = getRect(id, frame);
        // The region is cut, never stretched. A 32x16 frame drawn with w 20 shows its left 20
        // pixels.
        w = w < r.width ? w : r.width;
        h = h < r.height ? h : r.height;
        if (w <= 0 || h <= 0) {
            return;
        }
        // Anchor 0 means top-left, and transform 0 draws the region unrotated.
        g.drawRegion(images[id], r.x, r.y, w, h, 0, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static void drawRect(Graphics g, Rect r, int color, boolean fill) {
        drawPanel(g, r.x, r.y, r.width, r.height, color, fill);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h, int color, boolean fill) {
        g.setColor(color);
        if (fill) {
            g.fillRect(x, y, w, h);
        } else {
            g.drawRect(x, y, w, h);
        }
    }

    public static void drawHighlight(Graphics g, int x, int y, int w, int h, int fill, int border) {
        drawPanel(g, x, y, w, h, fill, true);
        // The border is drawn after the fill so it stays visible. The outline covers w + 1 by h +
        // 1 pixels.
        drawPanel(g, x, y, w, h, border, false);
    }
}
