/*
 * Draws the game's current screen and turns touch input into key events. paint asks
 * GameLoop2.peekState for the state and draws the matching view: the map with player and task
 * marker, menus, text panels, chat, bag, battle or the sound prompt. It then clears
 * GameLoop2.resumePending and overlays up to three timed messages. Panels repaint only when their
 * drawn or dirty flag allows it, and resumePending forces a full repaint, with the map underneath
 * where one is drawn. Many fields are static and shared with other classes through instance, which
 * the constructor sets before starting GameLoop2.
 */
package unnamed;

import Ast2Game.GameLet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {
    public int textColor;
    public int backgroundColor;
    public static String statusText;
    /**
     * A three-slot ring: addMessage overwrites the slot at messageIndex, and messageTimers holds
     * each slot's age.
     */
    public String[] messages;
    public int[] messageTimers;
    public int messageIndex;
    public static long lastFrameTime = 0L;
    /**
     * Raised once a shown message's timer reaches 1500; the bag and active-screen branches of
     * paint read it to force a repaint.
     */
    public boolean messageDone;
    /**
     * Alternates between 0 and 1 on each drawArrow call, bobbing the marker by one pixel.
     */
    public int frameTick;
    public Image[] arrowImages;
    /**
     * Index of the touch region currently held, or -1 when none is held; while it is set, further
     * presses are ignored.
     */
    public static int pressedButton = -1;
    public boolean firstFrame;
    public GameConfig engine;
    public GameMap map;
    public static Dialog2 bag;
    public Dialog2 activeScreen = null;
    public Role player;
    public Task task;
    public ChatView chat;
    public Dialog selectionMenu;
    public Dialog optionMenu;
    public Dialog3 helpPanel;
    public Dialog3 statusPanel;
    public Dialog3 taskPanel;
    public Dialog3 infoPanel;
    public Game battle;
    public Inventory damageNumbers;
    public static SlideMenu fieldMenu;
    /**
     * Drawn in a bottom corner of the help and info panels.
     */
    public static String confirmLabel = "\u786e\u5b9a";
    public static boolean soundOn = false;
    public static int[] statValues;
    public static int bagSize = 24;
    public static Goods[] goodsList;
    public static boolean armed = false;
    public static int triggerId = 0;
    public static int taskId = 0;
    public static GameScreen instance;

    /**
     * Makes this object the shared instance before GameLoop2 is created with it, and resets
     * taskId.
     */
    public GameScreen(GameConfig engine) {
        this.firstFrame = true;
        this.damageNumbers = new Inventory();
        this.textColor = 16777215;
        this.backgroundColor = 0;
        this.messageDone = false;
        this.frameTick = 0;
        this.arrowImages = new Image[2];
        instance = this;
        this.engine = engine;
        // Full-screen mode is requested only when vibrateFlag is positive and soundFlag is zero.
        if (GameConfig.vibrateFlag > 0 && GameConfig.soundFlag == 0) {
            this.setFullScreenMode(true);
        }
        taskId = 0;
        new GameLoop2(GameLet.instance, instance);
    }

    /**
     * The slot at messageIndex is reused, so a fourth message replaces the first one; its timer
     * restarts at zero.
     */
    public final void addMessage(String message) {
        if (this.messages == null) {
            this.messages = new String[3];
            this.messageTimers = new int[3];
            this.messageIndex = 0;
        }
        this.messageTimers[this.messageIndex] = 0;
        if (this.messages[this.messageIndex] != null) {
            this.messages[this.messageIndex] = null;
        }
        this.messages[this.messageIndex] = message;
        this.messageIndex++;
        if (this.messageIndex >= 3) this.messageIndex = 0;
    }

    /**
     * Runs on every paint, so each timer grows by 80 per frame: a new message shows for 19 paints
     * (timer 0 through 1440) and is hidden from 1520 on. Visible messages stack down from the top
     * of the screen, each on a strip filled with backgroundColor, in slot order rather than by
     * age.
     */
    private void drawMessages(Graphics g) {
        if (this.messages == null) return;
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        int yPos = 0;
        g.setFont(GameConfig.smallFont);
        for (int i = 0; i < 3; i++) {
            if (this.messages[i] != null && this.messageTimers[i] < 1500) {
                g.setColor(this.backgroundColor);
                g.fillRect(0, yPos, GameConfig.screenWidth, GameConfig.fontHeight);
                g.setColor(this.textColor);
                g.drawString(this.messages[i], GameConfig.halfScreenWidth, yPos, 17);
                yPos += GameConfig.fontHeight;
            }
            this.messageTimers[i] += 80;
            // Expired messages stay in their slots, so this flag is raised again on every later
            // paint.
            if (this.messages[i] != null && this.messageTimers[i] >= 1500) {
                this.messageDone = true;
            }
        }
    }

    /**
     * The two arrow images are loaded on the first call only.
     */
    private void drawArrow(Graphics g, Rect rect) {
        if (this.arrowImages[0] == null) {
            this.arrowImages[0] = ImageLoader.load("/t1.png");
            this.arrowImages[1] = ImageLoader.load("/t2.png");
        }
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Passing requiredId as the stage makes the stage check in canTrigger pass, so the choice
        // of image rests on the level, goods and stat-12 checks.
        if (this.task.canTrigger(this.player, this.task.requiredId)) {
            // Anchor 33 puts the image's bottom centre on the rectangle's top-left corner, moved
            // into screen space by the camera offset.
            g.drawImage(this.arrowImages[0], rect.x - this.map.cameraX, rect.y - this.map.cameraY + this.frameTick, 33);
        } else {
            g.drawImage(this.arrowImages[1], rect.x - this.map.cameraX, rect.y - this.map.cameraY + this.frameTick, 33);
        }
        this.frameTick++;
        if (this.frameTick > 1) this.frameTick = 0;
    }

    public final void paint(Graphics g) {
        switch (GameLoop2.peekState(false)) {
            case 5:
                ImageLoader.drawPanel(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 16777215, true);
                g.drawImage(GameLoop.image, GameConfig.halfScreenWidth, GameConfig.halfScreenHeight, 3);
                break;
            case 1:
            case 9:
                Rect arrowRect = null;
                // the task marker is drawn behind the player when the player stands above its bottom edge
                boolean sortedForeground = true;
                // Scans the scene's type-B entries for the one whose xs value equals the task's
                // requiredId; only the first match is used.
                if (this.map.sceneData.typeBIndices != null) {
                    for (int i = 0; i < this.map.sceneData.typeBIndices.length; i++) {
                        if (this.task.requiredId == this.map.sceneData.xs[this.map.sceneData.typeBIndices[i]]) {
                            arrowRect = this.map.sceneData.rects[this.map.sceneData.typeBIndices[i]];
                            if (this.player.posY < arrowRect.y + arrowRect.height) {
                                sortedForeground = false;
                            }
                            break;
                        }
                    }
                }
                this.map.draw(g);
                // When the player's posY is at or below the marker's bottom edge, the marker is
                // drawn before the player, so the player covers it.
                if (sortedForeground && arrowRect != null) this.drawArrow(g, arrowRect);
                this.player.draw(g, this.map.cameraX, this.map.cameraY);
                Rect pRect = this.player.sprite.currentBounds();
                this.map.drawSprite(g, this.player.posX + pRect.x, this.player.posY + 1, pRect.width, 1);
                // Otherwise the marker is drawn after the player and covers it.
                if (!sortedForeground && arrowRect != null) this.drawArrow(g, arrowRect);
                this.map.drawHud(g);
                break;
            case 6:
                if (this.selectionMenu != null) this.selectionMenu.paint(g);
                break;
            case 4:
                GameLoop.drawLoading(g);
                break;
            case 10:
                if (this.helpPanel != null) {
                    // A pending resume clears drawn, so the panel repaints in full over whatever
                    // is on screen.
                    if (GameLoop2.resumePending) this.helpPanel.drawn = false;
                    this.helpPanel.draw(g);
                    g.setFont(GameConfig.smallFont);
                    g.setColor(16777215);
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    // modeFlag picks the corner: zero puts the label bottom-left, 20 pixels in
                    // from the edge; any other value puts it bottom-right.
                    if (GameConfig.modeFlag == 0) {
                        g.drawString(confirmLabel, 20, GameConfig.screenHeight, 36);
                    } else {
                        g.drawString(confirmLabel, GameConfig.screenWidth - 20, GameConfig.screenHeight, 40);
                    }
                }
                break;
            case 32:
                this.optionMenu.paint(g);
                break;
            case 27:
                if (this.activeScreen != null) {
                    // After a resume the map is drawn underneath and the screen is marked dirty so
                    // it repaints over it.
                    if (GameLoop2.resumePending) {
                        this.map.draw(g);
                        this.activeScreen.dirty = true;
                        this.activeScreen.draw(g);
                    } else {
                        // This branch leaves messageDone set, so once a message expires the screen
                        // is marked dirty on each paint until the bag branch clears the flag.
                        if (this.messageDone) this.activeScreen.dirty = true;
                        this.activeScreen.draw(g);
                    }
                }
                break;
            case 22:
            case 23:
                // After a resume the map is repainted beneath the chat; otherwise only the chat is
                // drawn.
                if (GameLoop2.resumePending) {
                    this.map.draw(g);
                    this.chat.paint(g);
                } else {
                    this.chat.paint(g);
                }
                break;
            case 31:
            case 30:
                if (this.infoPanel != null) {
                    if (GameLoop2.resumePending) this.infoPanel.drawn = false;
                    this.infoPanel.draw(g);
                    g.setColor(16777215);
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    if (GameConfig.modeFlag == 0) {
                        // Unlike the help panel, this label sits right against the screen edge.
                        g.drawString(confirmLabel, 0, GameConfig.screenHeight, 36);
                    } else {
                        g.drawString(confirmLabel, GameConfig.screenWidth, GameConfig.screenHeight, 40);
                    }
                }
                break;
            case 24:
                this.map.draw(g);
                // Same player drawing as the map view, with the slide menu laid over it before the
                // HUD.
                this.player.draw(g, this.map.cameraX, this.map.cameraY);
                Rect pRect2 = this.player.sprite.currentBounds();
                this.map.drawSprite(g, this.player.posX + pRect2.x, this.player.posY + 1, pRect2.width, 1);
                fieldMenu.paint(g);
                this.map.drawHud(g);
                break;
            case 25:
                if (this.statusPanel != null) {
                    if (GameLoop2.resumePending) this.statusPanel.drawn = false;
                    this.statusPanel.draw(g);
                }
                break;
            case 26:
                if (this.taskPanel != null) {
                    if (GameLoop2.resumePending) this.taskPanel.drawn = false;
                    this.taskPanel.draw(g);
                }
                break;
            case 28:
                // Both map and battle can sit under this overlay; the map is preferred when
                // it exists.
                if (GameLoop2.resumePending) {
                    if (this.map != null) {
                        this.map.draw(g);
                    } else {
                        this.battle.draw(g);
                    }
                    // A resume repaints the background, so the bag must redraw in full; an expired
                    // message does the same, and the flag is consumed here.
                    bag.dirty = true;
                } else if (this.messageDone) {
                    bag.dirty = true;
                    this.messageDone = false;
                }
                bag.draw(g);
                break;
            case 29:
                this.battle.draw(g);
                // The damage numbers are drawn over the battle view.
                this.damageNumbers.draw(g);
                break;
            case 11:
                g.setFont(GameConfig.smallFont);
                ImageLoader.drawPanel(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 0, true);
                g.setColor(16777215);
                // Sound prompt: one label centred on the screen and two choice labels in the
                // bottom-left and bottom-right corners.
                g.drawString("\u97F3\u4E50", GameConfig.halfScreenWidth, GameConfig.halfScreenHeight, 33);
                g.drawString("\u5F00", 0, GameConfig.screenHeight, 36);
                g.drawString("\u5173", GameConfig.screenWidth, GameConfig.screenHeight, 40);
                break;
        }
        // Clearing the flag here limits the forced full repaint to the first paint after it is
        // set.
        if (GameLoop2.resumePending) GameLoop2.resumePending = false;
        // Messages are drawn last so they stay above every state's view.
        this.drawMessages(g);
    }

    public final void keyPressed(int keyCode) {
        // In state 4, whose view is GameLoop.drawLoading, a garbage collection is requested before
        // the key is passed on.
        if (GameLoop2.peekState(false) == 4) System.gc();
        GameConfig.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        GameConfig.releaseKey(keyCode);
    }

    public final void pointerPressed(int x, int y) {
        // Only one region can be held at a time; a second touch is ignored until release.
        if (pressedButton != -1) return;
        // The first region containing the point wins; if none does, pressedButton stays -1 and no
        // key is sent.
        for (int i = 0; i < GameConfig.regionCount; i++) {
            if (MathUtil.contains(x, y, GameConfig.regions[i])) {
                pressedButton = i;
                break;
            }
        }
        // Regions 0 to 6 map to the two soft keys, up, left, fire, right and down; a higher index
        // is recorded and sends no key, yet still blocks presses until release.
        switch (pressedButton) {
            case 0:
                this.keyPressed(GameConfig.keyLeftSoft);
                break;
            case 1:
                this.keyPressed(GameConfig.keyRightSoft);
                break;
            case 2:
                this.keyPressed(GameConfig.keyUp);
                break;
            case 3:
                this.keyPressed(GameConfig.keyLeft);
                break;
            case 4:
                this.keyPressed(GameConfig.keyFire);
                break;
            case 5:
                this.keyPressed(GameConfig.keyRight);
                break;
            case 6:
                this.keyPressed(GameConfig.keyDown);
                break;
        }
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Releases the same key the held region pressed, then frees the region for the next touch; a
     * release with nothing held does nothing.
     */
    public final void pointerReleased(int x, int y) {
        if (pressedButton != -1) {
            switch (pressedButton) {
                case 0:
                    this.keyReleased(GameConfig.keyLeftSoft);
                    break;
                case 1:
                    this.keyReleased(GameConfig.keyRightSoft);
                    break;
                case 2:
                    this.keyReleased(GameConfig.keyUp);
                    break;
                case 3:
                    this.keyReleased(GameConfig.keyLeft);
                    break;
                case 4:
                    this.keyReleased(GameConfig.keyFire);
                    break;
                case 5:
                    this.keyReleased(GameConfig.keyRight);
                    break;
                case 6:
                    this.keyReleased(GameConfig.keyDown);
                    break;
            }
            pressedButton = -1;
            return;
        }
    }
}
