/*
 * Shows a titled, framed block of wrapped text one page at a time. A constructor wraps the text to
 * an inner text area, works out lines per page and a rounded-up page count, and loads image 59 for
 * the corner frames. prevPage and nextPage step through pages with wrap-around and clear the drawn
 * flag, because draw paints only while drawn is false. reset drops the references and unloads
 * image 59, pairing with the load done in each constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Dialog3 {
    public int textColor;
    public String text;
    public String[] lines;
    public Rect area;
    public String title;
    public Rect textArea;
    public boolean drawn;
    public boolean showFrame;
    public int padding;
    public int pageIndex;
    public int pageCount;
    public int linesPerPage;

    /**
     * Treats text as a resource name and reads its contents through StreamUtils.readResourceText;
     * padding is fixed at 5.
     */
    public Dialog3(String title, String text, Rect area) {
        this.drawn = false;
        this.showFrame = true;
        this.textColor = 16777215;
        this.padding = 5;
        this.title = title;
        this.area = area;
        this.text = StreamUtils.readResourceText(text);
        // The text area starts one font height below the top inner edge to leave room for the
        // title, and gives up a second font height at the bottom for the page counter: area
        // (0,0,176,208) with padding 5 and font height 12 gives (5,17,166,174).
        this.textArea = new Rect(area.x + this.padding, area.y + this.padding + GameConfig.fontHeight, area.width - (this.padding << 1), area.height - (this.padding << 1) - (GameConfig.fontHeight << 1));
        this.lines = StreamUtils.wrapText(GameConfig.smallFont, this.text, this.textArea.width);
        this.pageIndex = 0;
        this.linesPerPage = this.textArea.height / GameConfig.smallFont.getHeight();
        // Ceiling division: 17 lines at 8 per page give 17 / 8 = 2, plus one page for the
        // remainder, so 3.
        this.pageCount = this.lines.length / this.linesPerPage;
        if (this.lines.length % this.linesPerPage != 0) this.pageCount++;
        this.drawn = false;
        ImageLoader.load(59);
    }

    /**
     * Uses text as given; the padding argument shapes only textArea.
     */
    public Dialog3(String title, String text, Rect area, int padding) {
        this.drawn = false;
        this.showFrame = true;
        this.textColor = 16777215;
        this.padding = 5;
        this.title = title;
        this.area = area;
        this.text = text;
        this.textArea = new Rect(area.x + padding, area.y + padding + GameConfig.fontHeight, area.width - (padding << 1), area.height - (padding << 1) - (GameConfig.fontHeight << 1));
        this.lines = StreamUtils.wrapText(GameConfig.smallFont, this.text, this.textArea.width);
        this.pageIndex = 0;
        this.linesPerPage = this.textArea.height / GameConfig.smallFont.getHeight();
        this.pageCount = this.lines.length / this.linesPerPage;
        if (this.lines.length % this.linesPerPage != 0) this.pageCount++;
        this.drawn = false;
        ImageLoader.load(59);
    }

    public final void reset() {
        this.text = null;
        this.lines = null;
        this.area = null;
        this.title = null;
        this.textArea = null;
        ImageLoader.unload(59);
    }

    public final void prevPage() {
        this.drawn = false;
        this.pageIndex--;
        if (this.pageIndex < 0) this.pageIndex = this.pageCount - 1;
    }

    public final void nextPage() {
        this.drawn = false;
        this.pageIndex++;
        if (this.pageIndex >= this.pageCount) this.pageIndex = 0;
    }

    public final void draw(Graphics g) {
        // Nothing is repainted until prevPage, nextPage or a caller clears drawn.
        if (this.drawn) return;
        if (this.showFrame) {
            ImageLoader.drawPanel(g, this.area.x, this.area.y, this.area.width, this.area.height, 0, true);
        }
        g.setFont(GameConfig.smallFont);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(16776960);
        g.drawRect(this.area.x, this.area.y, this.area.width, this.area.height);
        ImageLoader.drawFrame(g, 59, 0, this.area.x, this.area.y, 0);
        ImageLoader.drawFrame(g, 59, 1, this.area.x + this.area.width, this.area.y, 24);
        ImageLoader.drawFrame(g, 59, 2, this.area.x, this.area.y + this.area.height, 36);
        ImageLoader.drawFrame(g, 59, 3, this.area.x + this.area.width, this.area.y + this.area.height, 40);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(this.textColor);
        if (this.title != null) g.drawString(this.title, GameConfig.halfScreenWidth, this.area.y, 17);
        for (int i = 0; i < this.linesPerPage && i + this.linesPerPage * this.pageIndex < this.lines.length; i++) {
            g.drawString(this.lines[i + this.linesPerPage * this.pageIndex], this.textArea.x, this.textArea.y + i * GameConfig.smallFont.getHeight(), 0);
        }
        // The counter shows pageIndex + 1 over pageCount, centred on the screen just below the
        // text area.
        g.drawString(new StringBuffer().append(this.pageIndex + 1).append("/").append(this.pageCount).toString(), GameConfig.halfScreenWidth, this.textArea.y + this.textArea.height, 17);
        this.drawn = true;
    }
}
