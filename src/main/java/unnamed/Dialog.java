/*
 * Holds up to 13 menu entries, each a sprite frame, and tracks their stacked total height and
 * widest width so it can place the block on screen and draw it with one selected entry
 * highlighted. Each add call loads the item's sprite sheets through ImageLoader, grows totalHeight
 * and maxWidth, then reruns setAlignment because vertical placement depends on totalHeight. paint
 * walks the items top to bottom from the origin, and release unloads the sheets that the add calls
 * loaded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Simple menu dialog that renders a list of labels and/or images.
 */
public final class Dialog {

    public String[] labels;
    /**
     * Stores the kind byte passed to each add call, one per item.
     */
    public byte[] labelKinds;
    /**
     * Despite the names, itemY holds each item's frame index and itemX its sprite id; paint and
     * release pass this pair to ImageLoader.
     */
    public int[] itemY;
    public int[] itemX;
    public int[] imageX;       // Only used when use image
    public int[] imageY;       // Only used when use image
    /**
     * True when the item has a second frame (imageX, imageY) that is drawn in place of the base
     * frame while selected, and whose sheet release must also unload.
     */
    public boolean[] itemIsImage;

    /**
     * Number of filled slots; the add calls refuse new items once it reaches 13.
     */
    public int count;
    public int selected;
    /**
     * Gap in pixels added below every item, including the last, so totalHeight ends with one extra
     * spacing.
     */
    public int spacing;
    public int totalHeight;

    /**
     * Widest base frame among added items; paint uses it as the highlight width and to shift the
     * block for right and centred layouts.
     */
    public int maxWidth;
    public int originX;
    public int originY;
    public int margin;
    /**
     * Current layout code; setAlignment maps each accepted value to an origin and replaces any
     * other value with 20.
     */
    public int alignment;

    public int textColor;
    /**
     * When true, paint first calls ImageLoader.drawPanel over the whole screen; otherwise it only
     * resets the clip to the screen.
     */
    public boolean clipToScreen;

    public Dialog() {
        spacing = 4;
        margin = 5;
        textColor = 1788868;
        clipToScreen = true;

        // Fixed max item count.
        labels = new String[13];
        labelKinds = new byte[13];
        itemY = new int[13];
        itemX = new int[13];
        imageX = new int[13];
        imageY = new int[13];
        itemIsImage = new boolean[13];

        // The block starts empty with alignment still 0, so the first add call's setAlignment
        // takes the default branch and stores 20.
        count = 0;
        selected = 0;
    }

    /** Set alignment and compute the origin point. */
    public final void setAlignment(int align) {
        alignment = align;
        // Example for a 240x320 screen with margin 5 and totalHeight 100: case 24 gives (235, 5),
        // case 10 gives (235, 110) since 160 - 50 = 110, and case 40 gives (235, 215) since 320 -
        // 100 - 5 = 215.
        switch (alignment) {
            case 24:
                originX = GameConfig.screenWidth - margin;
                originY = margin;
                break;
            case 10:
                originX = GameConfig.screenWidth - margin;
                originY = (GameConfig.screenHeight >> 1) - (totalHeight >> 1);
                break;
            case 40:
                originX = GameConfig.screenWidth - margin;
                originY = GameConfig.screenHeight - totalHeight - margin;
                break;
            case 33:
                originX = GameConfig.screenWidth >> 1;
                originY = GameConfig.screenHeight - totalHeight - margin;
                break;
            case 6:
                originX = margin;
                originY = (GameConfig.screenHeight >> 1) - (totalHeight >> 1);
                break;
            case 17:
                originX = GameConfig.screenWidth >> 1;
                originY = margin;
                break;
            case 3:
                originX = GameConfig.screenWidth >> 1;
                originY = (GameConfig.screenHeight >> 1) - (totalHeight >> 1);
                break;
            case 20:
                originX = margin;
                originY = margin;
                break;
            case 36:
                originX = margin;
                originY = GameConfig.screenHeight - totalHeight - margin;
                break;
            // Any other value anchors at the top-left margin and is rewritten as 20, so later
            // calls and paint see a known value.
            default:
                originX = originY = margin;
                alignment = 20;
                break;
        }
    }

    /** Add an item drawn from a single sprite frame. */
    public final boolean addItem(int spriteId, int frameIndex, byte kind) {
        // With a full table nothing is stored or loaded and the caller gets false.
        if (count >= 13) return false;

        labelKinds[count] = kind;
        labels[count] = null;
        itemX[count] = spriteId;
        itemY[count] = frameIndex;
        itemIsImage[count] = false;
        count++;

        // The sheet must be loaded before getRect reads the frame size below.
        ImageLoader.load(spriteId);
        Rect bounds = ImageLoader.getRect(spriteId, frameIndex);
        // Example: a frame 30 pixels high with spacing 4 adds 34.
        totalHeight += bounds.height + spacing;

        if (bounds.width > maxWidth) {
            maxWidth = bounds.width;
        }

        // Rerun so a centred or bottom-aligned block moves to fit the new height.
        setAlignment(alignment);
        return true;
    }

    /** Add an item with a second sprite frame that is drawn while the item is selected. */
    public final boolean addImageItem(int spriteId, int frameIndex, int imageX_, int imageY_, byte kind) {
        if (count >= 13) return false;

        labelKinds[count] = kind;
        labels[count] = null;
        itemX[count] = spriteId;
        itemY[count] = frameIndex;
        imageX[count] = imageX_;
        imageY[count] = imageY_;
        itemIsImage[count] = true;
        count++;

        ImageLoader.load(spriteId);
        // The selected frame's sheet is loaded too, but only the base frame is measured for
        // layout.
        ImageLoader.load(imageX_);

        Rect bounds = ImageLoader.getRect(spriteId, frameIndex);
        totalHeight += bounds.height + spacing;

        if (bounds.width > maxWidth) {
            maxWidth = bounds.width;
        }

        setAlignment(alignment);
        return true;
    }

    public final void selectPrevious() {
        // Wraps around: with count 3, stepping back from 0 gives 2; with count 0, selected becomes
        // -1.
        selected--;
        if (selected < 0) {
            selected = count - 1;
        }
    }

    public final void selectNext() {
        // Wraps to 0 after the last item.
        selected++;
        if (selected >= count) {
            selected = 0;
        }
    }

    /**
     * Static and independent of any Dialog; it only forwards (13, 4) to GameLoop2.pushStates.
     */
    public static void reset() {
        GameLoop2.pushStates((byte) 13, (byte) 4);
    }

    public final void release() {
        // Each item loaded its sprites when it was added, so each unloads them here.
        for (int index = 0; index < count; index++) {
            if (itemIsImage[index]) {
                ImageLoader.unload(imageX[index]);
            }
            ImageLoader.unload(itemX[index]);
        }

        // itemIsImage, count and selected are left as they are.
        labels = null;
        labelKinds = null;
        itemX = null;
        itemY = null;
        imageX = null;
        imageY = null;
    }

    public final void paint(Graphics g) {
        if (clipToScreen) {
            ImageLoader.drawPanel(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 0, true);
        } else {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }

        // drawY moves down the column by each item's height plus spacing.
        int drawY = originY;
        int drawX = originX;

        g.setFont(GameConfig.smallFont);

        // Anchor is derived from alignment.
        int anchor = 20;
        // Right layouts move drawX left by maxWidth and centred ones by half of it, so sprites and
        // highlights start at the block's left edge; alignment 6 matches no case and keeps anchor
        // 20 with no shift.
        switch (alignment) {
            case 40:
            case 24:
            case 10:
                anchor = 24;
                drawX -= maxWidth;
                break;
            case 3:
            case 33:
                anchor = 17;
                drawX -= maxWidth >> 1;
                break;
            case 36:
            case 20:
                anchor = 20;
                break;
            case 17:
                anchor = 17;
                drawX -= maxWidth >> 1;
                break;
        }

        for (int index = 0; index < count; index++) {
            // Selection highlight for items without a selected frame
            if (selected == index && !itemIsImage[index]) {
                // The highlight resets the clip to the full screen before drawing.
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

                if (labels[index] != null) {
                    // Text rows are highlighted one font line high and sprite rows the base
                    // frame's height; both span maxWidth.
                    ImageLoader.drawHighlight(g, drawX, drawY, maxWidth, GameConfig.smallFont.getHeight(), 16773120, 16711680);
                } else {
                    Rect bounds = ImageLoader.getRect(itemX[index], itemY[index]);
                    ImageLoader.drawHighlight(g, drawX, drawY, maxWidth, bounds.height, 16773120, 16711680);
                }
            }

            if (labels[index] == null) {
                // Sprite item; the second frame is drawn while selected
                if (itemIsImage[index] && selected == index) {
                    ImageLoader.drawFrame(g, imageX[index], imageY[index], drawX, drawY, 0);
                } else {
                    ImageLoader.drawFrame(g, itemX[index], itemY[index], drawX, drawY, 0);
                }

                // Advances by the base frame's height even when the selected frame was drawn.
                Rect bounds = ImageLoader.getRect(itemX[index], itemY[index]);
                drawY += bounds.height + spacing;
            } else {
                // Text item
                g.setColor(textColor);
                // Text is drawn at originX with the anchor, not at the shifted drawX used by
                // sprites.
                g.drawString(labels[index], originX, drawY, anchor);
                drawY += GameConfig.smallFont.getHeight() + spacing;
            }
        }
    }
}
