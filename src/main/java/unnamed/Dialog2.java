package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A box of goods in two columns: the player's bag and each shop. mode 0 uses or equips the
 * selected goods, 1 buys it and 2 sells it. The box is drawn only while dirty is set.
 */
public final class Dialog2 {
    private static final int COLUMNS = 2;

    public String label;
    public Goods[] slots;
    public Rect area;
    public int selected;
    public int count;
    public int mode;
    public boolean dirty;

    public Dialog2(String title, int capacity, Rect area) {
        this.label = title;
        // Places are fixed at capacity and may have gaps; count is the number of filled places,
        // not the highest used index.
        this.slots = new Goods[capacity];
        this.area = area;
    }

    /** Puts a new goods into the first free place and returns that place, or -1 when full. */
    public final int add(int goodsId) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = new Goods(goodsId);
                count++;
                dirty = true;
                return i;
            }
        }
        return -1;
    }

    public final void add(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            add(ids[i]);
        }
    }

    /** Returns -1 when the goods do not all fit, otherwise how many were added. */
    public final int addItems(int[] ids) {
        // All or nothing: with capacity 10 and 8 places filled, 3 ids are refused and none is
        // added.
        if (slots.length - count < ids.length) {
            return -1;
        }
        add(ids);
        return ids.length;
    }

    public final Goods getSlot(int i) {
        return slots[i];
    }

    public final void removeSlot(int i) {
        // The place stays empty, so later goods keep their positions. Setting dirty is left to the
        // caller, as giveItem does.
        slots[i] = null;
        count--;
    }

    /** Takes one goods of that id out. */
    public final void giveItem(int id) {
        int i = indexOf(id);
        if (i >= 0) {
            removeSlot(i);
            dirty = true;
        }
    }

    public final boolean has(int id) {
        return indexOf(id) >= 0;
    }

    /** The first place that holds a goods of that id, or -1. */
    private int indexOf(int id) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    public final boolean hasGoods(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (!has(ids[i])) {
                return false;
            }
        }
        return true;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
        dirty = true;
    }

    /** 0 up, 1 down, 2 left, 3 right; the cursor stays inside the box. */
    public final void moveCursor(byte direction) {
        switch (direction) {
            case 0:
                // Index i sits at row i / 2, column i % 2. Up and down move by COLUMNS, and left
                // from column 0 lands on the previous row's right column, so 2 goes to 1.
                selected -= COLUMNS;
                break;
            case 1:
                selected += COLUMNS;
                break;
            case 2:
                selected--;
                break;
            case 3:
                selected++;
                break;
        }
        // With 5 places, down from 4 gives 6, which is clamped back to 4.
        if (selected < 0) {
            selected = 0;
        }
        if (selected >= slots.length) {
            selected = slots.length - 1;
        }
        dirty = true;
    }

    public final void draw(Graphics g) {
        if (!dirty) {
            return;
        }
        int line = GameConfig.fontHeight;
        // There are 4 pixels of margin on each side, then two equal columns; a width of 108 gives
        // columns of 50.
        int columnWidth = (area.width - 8) / COLUMNS;
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setFont(GameConfig.smallFont);
        ImageLoader.drawHighlight(g, area.x, area.y, area.width, area.height, 0, 16776960);
        g.setColor(16777215);
        g.drawString(label, area.x + (area.width >> 1), area.y + 2, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < slots.length; i++) {
            int x = area.x + 4 + i % COLUMNS * columnWidth;
            int y = area.y + 4 + line + i / COLUMNS * line;
            if (i == selected) {
                ImageLoader.drawHighlight(g, x, y, columnWidth, line, 255, 16776960);
            }
            if (slots[i] != null) {
                g.setColor(16777215);
                g.drawString(slots[i].name, x + 2, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        Goods goods = slots[selected];
        if (goods != null && mode != 0) {
            g.setColor(16776960);
            String value = mode == 1
                    ? new StringBuffer("\u4ef7\u683c:").append(goods.price).toString()
                    : new StringBuffer("\u552e\u4ef7:").append(goods.weight).toString();
            g.drawString(value, area.x + 4, area.y + area.height - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        // The box is drawn once per change; later calls skip it until something sets dirty again.
        dirty = false;
    }

    public final void clear() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                slots[i].clear();
            }
        }
        // After clear the box cannot be used again, and a new Dialog2 is needed.
        slots = null;
        label = null;
        area = null;
    }
}
