package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The field map that the player walks on, read from "/maps/<id>": the name, the shorts tile width
 * and height and the map's width and height in tiles, then the scenery as SpriteGroup data, the
 * blocked areas as RectList data, and the map's objects as SceneData. An actor entry of the
 * SceneData (kind 3) has its trigger id in xs, its role id in ys and its direction in widths.
 */
public final class GameMap {
    public int mapId;
    public String name;
    public int tileWidth;
    public int tileHeight;
    public int width;
    public int height;
    public SpriteGroup scenery;
    public RectList blocked;
    public SceneData sceneData;
    public Role[] npcs;
    public int cameraX;
    public int cameraY;
    public int step;

    public GameMap(String path, int id) {
        mapId = id;
        DataInputStream in = StreamUtils.openResource(path);
        try {
            name = StreamUtils.readString(in);
            tileWidth = in.readShort();
            tileHeight = in.readShort();
            // Stored in pixels, not tiles: 20 tiles of 16 pixels give a width of 320.
            width = in.readShort() * tileWidth;
            height = in.readShort() * tileHeight;
            scenery = new SpriteGroup(in);
            blocked = new RectList(in);
            // The reads must follow the file's order. If one fails, the fields after it stay null
            // and the rest of the stream is not read.
            sceneData = new SceneData(in);
        } catch (Exception e) {
            // Read errors are ignored.
        }
        // Outside the try, so the stream is closed after a failed read as well.
        StreamUtils.closeQuietly(in);
    }

    /** Builds the NPCs from the actor entries. */
    public final void start() {
        int[] actors = sceneData.typeBIndices;
        npcs = new Role[actors == null ? 0 : actors.length];
        for (int i = 0; i < npcs.length; i++) {
            int e = actors[i];
            // Role gets the role id, the entry's position and its direction. The trigger id is not
            // passed.
            npcs[i] = new Role(sceneData.ys[e], sceneData.rects[e].x, sceneData.rects[e].y, sceneData.widths[e]);
        }
    }

    public final void release() {
        for (int i = 0; npcs != null && i < npcs.length; i++) {
            npcs[i].release();
        }
        // draw reads npcs.length, so start must run again before the next draw.
        npcs = null;
        scenery.release();
        blocked.clear();
        sceneData.release();
    }

    public final void scroll(int step) {
        // Until this is called the step is 0, and scrollEdge leaves the view where it is.
        this.step = step;
    }

    /** Moves the view by the scroll step: 1 up, 2 down, 3 left, 4 right. */
    public final void scrollEdge(byte edge) {
        switch (edge) {
            case 1:
                moveView(cameraX, cameraY - step);
                break;
            case 2:
                moveView(cameraX, cameraY + step);
                break;
            case 3:
                moveView(cameraX - step, cameraY);
                break;
            case 4:
                moveView(cameraX + step, cameraY);
                break;
        }
    }

    /** Centres the view on the player's tile. */
    public final void placePlayer(int tileY, int tileX) {
        // The parameters are y first. With tileX 10, tileWidth 16 and halfScreenWidth 120, cameraX
        // becomes 40 before clamping.
        moveView(tileX * tileWidth - GameConfig.halfScreenWidth, tileY * tileHeight - GameConfig.halfScreenHeight);
    }

    /** Sets the view, kept inside the map. */
    private void moveView(int x, int y) {
        // Max is applied last, so a map smaller than the screen pins the view at 0. With width 320
        // and screenWidth 240, cameraX stays within 0 to 80.
        cameraX = Math.max(0, Math.min(x, width - GameConfig.screenWidth));
        cameraY = Math.max(0, Math.min(y, height - GameConfig.screenHeight));
    }

    public final boolean isBlocked(int x, int y) {
        for (int i = 0; i < blocked.count; i++) {
            if (MathUtil.contains(x, y, blocked.rects[i])) {
                return true;
            }
        }
        return false;
    }

    /** Whether the box touches an actor. */
    public final boolean collides(int x, int y, int w, int h) {
        int[] actors = sceneData.typeBIndices;
        for (int i = 0; actors != null && i < actors.length; i++) {
            if (sceneData.hitTest(actors[i], x, y, w, h)) {
                return true;
            }
        }
        return false;
    }

    public final void draw(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        ImageLoader.drawPanel(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 0x306030, true);
        scenery.paintInRect(g, cameraX, cameraY, cameraX, cameraY, GameConfig.screenWidth, GameConfig.screenHeight);
        for (int i = 0; i < npcs.length; i++) {
            npcs[i].draw(g, cameraX, cameraY);
        }
    }

    /** Draws again the scenery that overlaps that map box. */
    public final void drawSprite(Graphics g, int x, int y, int w, int h) {
        scenery.paintInRect(g, cameraX, cameraY, x, y, w, h);
    }

    /** The map's name in the top corner. */
    public final void drawHud(Graphics g) {
        g.setFont(GameConfig.smallFont);
        g.setColor(16777215);
        g.drawString(name, 2, 2, Graphics.TOP | Graphics.LEFT);
    }
}
