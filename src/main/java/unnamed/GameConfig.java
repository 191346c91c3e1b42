package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

/**
 * Shared game configuration loaded from a resource file plus runtime key state.
 */
public final class GameConfig {

    /** Screen width in pixels loaded from config. */
    public static short screenWidth;

    /** Half of {@link #screenWidth}. */
    public static short halfScreenWidth;

    /** Screen height in pixels loaded from config. */
    public static short screenHeight;

    /** Half of {@link #screenHeight}. */
    public static short halfScreenHeight;

    /**
     * Selects which key bit (32 or 64) is checked for action 8
     * in {@link #checkSoftKey(int, boolean)}.
     */
    public static byte modeFlag;

    public static byte soundFlag;

    public static byte vibrateFlag;

    // -------------------------
    // Key codes read from the config
    // -------------------------

    public static byte keyLeftSoft;

    public static byte keyRightSoft;

    public static byte keyFire;

    public static byte keyUp;

    public static byte keyDown;

    public static byte keyLeft;

    public static byte keyRight;

    public static byte key1;

    public static byte key2;

    public static byte key3;

    public static byte key4;

    public static byte key5;

    public static byte key6;

    public static byte key7;

    public static byte key8;

    public static byte key9;

    public static byte keyStar;

    public static byte key0;

    public static byte keyPound;

    // -------------------------
    // Internal key state
    // -------------------------

    /**
     * Bit mask of currently pressed keys, set by {@link #pressKey(int)},
     * cleared by {@link #releaseKey(int)} and read via {@link #checkKey(int, boolean)}.
     */
    public static int pressedFlags = 0;

    // -------------------------
    // Fonts, layout, maps, sprite sheets and actions
    // -------------------------

    public static Font bigFont = Font.getFont(0, 0, 16);

    public static Font smallFont = Font.getFont(0, 0, 8);

    /** Font height for {@link #smallFont}. */
    public static int fontHeight = GameConfig.smallFont.getHeight();

    public static int reviveMapId = 6;

    public static int scrollOffset = 0;

    public static int walkActions = 0;

    public static int armedWalkActions = 2;

    public static int lineWidth = 1;

    public static int fieldMenuSheet = 34;

    public static int optionMenuSheet = 65;

    public static int menuItemHeight = 36;

    public static int hudSheet = 31;

    public static int hudFillX = 24;

    public static int hudFillY = 1;

    public static int hudBarX = 26;

    public static int hudBarY = 16;

    /** Player role for a restored game and for battles. */
    public static int roleData = 0;

    /** Sprite type of the player in battle. */
    public static int battleActions = 3;

    /** Player role for a new game. */
    public static int newGameRoleData = 0;

    /** Map that a new game starts on. */
    public static int firstMapId = 1;

    /** Sprite sheet of the main menu. */
    public static int menuImages = 60;

    // -------------------------
    // Battle backgrounds, enemies and effects
    // -------------------------

    public static int[] themes = {57, 58};

    public static int[] enemyRoles = {27, 28, 29, 30, 31, 32, 33};

    public static int[] questEnemyRoles = {34, 35, 36};

    public static int[] attackEffects = {15, 16, 17, 18, 19};

    // -------------------------
    // Screen regions
    // -------------------------

    /** Number of entries in {@link #regions}. */
    public static int regionCount = 7;

    /** Screen regions built from the loaded screen size. */
    public static Rect[] regions;

    /**
     * Regions are built from the loaded screen size, so loadConfig must run first.
     */
    public GameConfig(String filename) {
        DataInputStream stream = StreamUtils.openResource(filename);
        loadConfig(stream);
        StreamUtils.closeQuietly(stream);

        regions = new Rect[regionCount];

        // Regions laid out on a grid of screen thirds.
        regions[0] = new Rect(0, screenHeight - screenHeight / 3, screenWidth / 3, screenHeight / 3);
        // Right cells start at width minus a third, so rounding remainders go to the middle
        // column.
        regions[1] = new Rect(screenWidth - screenWidth / 3, screenHeight - screenHeight / 3, screenWidth / 3, screenHeight / 3);
        regions[2] = new Rect(0, 0, screenWidth, screenHeight / 3);

        regions[3] = new Rect(0, screenHeight / 3, screenWidth / 3, screenHeight / 3);
        regions[4] = new Rect(screenWidth / 3, screenHeight / 3, screenWidth / 3, screenHeight / 3);
        regions[5] = new Rect(screenWidth - screenWidth / 3, screenHeight / 3, screenWidth / 3, screenHeight / 3);

        regions[6] = new Rect(screenWidth / 3, screenHeight - screenHeight / 3, screenWidth / 3, screenHeight / 3);
    }

    /**
     * Convert a key code into a held bit in {@link #pressedFlags}.
     *
     * @return 0 if handled; 1 if unknown.
     */
    public static int pressKey(int keyCode) {
        // Each configured key maps to one bit; if two config codes are equal, the first branch
        // wins.
        if (keyCode == key0) {
            pressedFlags |= 0x80;
        } else if (keyCode == key1) {
            pressedFlags |= 0x100;
        } else if (keyCode == key2) {
            pressedFlags |= 0x200;
        } else if (keyCode == keyUp) {
            pressedFlags |= 0x1;
        } else if (keyCode == key8) {
            pressedFlags |= 0x8000;
        } else if (keyCode == keyDown) {
            pressedFlags |= 0x2;
        } else if (keyCode == key4) {
            pressedFlags |= 0x800;
        } else if (keyCode == keyLeft) {
            pressedFlags |= 0x4;
        } else if (keyCode == key6) {
            pressedFlags |= 0x2000;
        } else if (keyCode == keyRight) {
            pressedFlags |= 0x8;
        } else if (keyCode == keyLeftSoft) {
            pressedFlags |= 0x20;
        } else if (keyCode == key5) {
            pressedFlags |= 0x1000;
        } else if (keyCode == keyFire) {
            pressedFlags |= 0x10;
        } else if (keyCode == key3) {
            pressedFlags |= 0x400;
        } else if (keyCode == keyRightSoft) {
            pressedFlags |= 0x40;
        } else if (keyCode == keyStar) {
            pressedFlags |= 0x20000;
        } else if (keyCode == keyPound) {
            pressedFlags |= 0x40000;
        } else if (keyCode == key7) {
            pressedFlags |= 0x4000;
        } else if (keyCode == key9) {
            pressedFlags |= 0x10000;
        } else {
            // Unmapped codes leave pressedFlags unchanged.
            return 1;
        }
        return 0;
    }

    /**
     * Clear one key's held bit from {@link #pressedFlags}.
     *
     * @return 0 if handled; 1 if unknown.
     */
    public static int releaseKey(int keyCode) {
        // keyStar and keyPound are not cleared here, so their bits 0x20000 and 0x40000 stay set
        // until a consuming check clears all keys.
        if (keyCode == key0) {
            pressedFlags &= ~0x80;
        } else if (keyCode == key1) {
            pressedFlags &= ~0x100;
        } else if (keyCode == key2) {
            pressedFlags &= ~0x200;
        } else if (keyCode == keyUp) {
            pressedFlags &= ~0x1;
        } else if (keyCode == key8) {
            pressedFlags &= ~0x8000;
        } else if (keyCode == keyDown) {
            pressedFlags &= ~0x2;
        } else if (keyCode == key4) {
            pressedFlags &= ~0x800;
        } else if (keyCode == keyLeft) {
            pressedFlags &= ~0x4;
        } else if (keyCode == key6) {
            pressedFlags &= ~0x2000;
        } else if (keyCode == keyRight) {
            pressedFlags &= ~0x8;
        } else if (keyCode == key5) {
            pressedFlags &= ~0x1000;
        } else if (keyCode == keyFire) {
            pressedFlags &= ~0x10;
        } else if (keyCode == keyLeftSoft) {
            pressedFlags &= ~0x20;
        } else if (keyCode == key3) {
            pressedFlags &= ~0x400;
        } else if (keyCode == keyRightSoft) {
            pressedFlags &= ~0x40;
        } else if (keyCode == key7) {
            pressedFlags &= ~0x4000;
        } else if (keyCode == key9) {
            pressedFlags &= ~0x10000;
        } else {
            return 1;
        }
        return 0;
    }

    private static boolean isKeyHeld(int mask) {
        // True only if every bit of the mask is held; a mask of 0 is always true.
        return (pressedFlags & mask) == mask;
    }

    /**
     * Check whether all bits of a mask are currently held; optionally clears all keys on success.
     */
    public static boolean checkKey(int mask, boolean consume) {
        if (isKeyHeld(mask)) {
            if (consume) {
                // Consuming clears every held key, not only the matched ones, so other keys must
                // be pressed again.
                clearKeys();
            }
            return true;
        }
        return false;
    }

    /**
     * Check whether any key bit mapped to the given action (0, 1, 2, 4 or 8) is held.
     */
    public static boolean checkSoftKey(int key, boolean consume) {
        // Each action accepts either of two bits, e.g. action 0 is bit 0x1 or 0x200.
        switch (key) {
            case 0:
                if (checkKey(1, consume)) return true;
                if (checkKey(512, consume)) return true;
                break;
            case 1:
                if (checkKey(2, consume)) return true;
                if (checkKey(32768, consume)) return true;
                break;
            case 2:
                if (checkKey(4, consume)) return true;
                if (checkKey(2048, consume)) return true;
                break;
            case 4:
                if (checkKey(8, consume)) return true;
                if (checkKey(8192, consume)) return true;
                break;
            case 8:
                if (checkKey(16, consume)) return true;
                if (checkKey(4096, consume)) return true;

                // Action 8 also accepts bit 32 or bit 64 depending on modeFlag.
                if (modeFlag == 0) {
                    if (checkKey(32, consume)) return true;
                } else {
                    if (checkKey(64, consume)) return true;
                }
                break;
        }
        return false;
    }

    private static void clearKeys() {
        pressedFlags = 0;
    }

    /**
     * Parse the config stream.
     *
     * Layout is sequential:
     * 4 skipped bytes, a length-prefixed string (skipped), u16 screen width,
     * u16 screen height, 3 flag bytes, 1 skipped byte, then 19 key code bytes.
     */
    private static void loadConfig(DataInputStream stream) {
        try {
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();

            // The string is read only to advance past it.
            StreamUtils.readString(stream);

            // readShort is signed, so sizes above 32767 would turn negative.
            screenWidth = stream.readShort();
            screenHeight = stream.readShort();

            halfScreenWidth = (short) (screenWidth >> 1);
            halfScreenHeight = (short) (screenHeight >> 1);

            modeFlag = stream.readByte();
            soundFlag = stream.readByte();
            vibrateFlag = stream.readByte();
            stream.readByte();

            keyLeftSoft = stream.readByte();
            keyRightSoft = stream.readByte();
            keyFire = stream.readByte();
            keyUp = stream.readByte();
            keyDown = stream.readByte();
            keyLeft = stream.readByte();
            keyRight = stream.readByte();
            key1 = stream.readByte();
            key2 = stream.readByte();
            key3 = stream.readByte();
            key4 = stream.readByte();
            key5 = stream.readByte();
            key6 = stream.readByte();
            key7 = stream.readByte();
            key8 = stream.readByte();
            key9 = stream.readByte();
            keyStar = stream.readByte();
            key0 = stream.readByte();
            keyPound = stream.readByte();
        } catch (Exception e) {
            // Read errors are ignored.
        }
    }
}
