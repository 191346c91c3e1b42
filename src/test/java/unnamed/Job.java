package unnamed;

import org.junit.Assert;

/**
 * A test body that runs inside the host's MIDlet class loader and plays the running game as the
 * device does: it presses and releases keys on the game screen, while the host paints each frame
 * that the loop asks for.
 */
public abstract class Job extends Assert implements Runnable {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    GameScreen screen;

    public final void run() {
        try {
            // This waits at most 100 × 20 ms for the screen. If none appears, screen stays null.
            for (int i = 0; i < 100 && GameScreen.instance == null; i++) {
                Thread.sleep(20);
            }
            screen = GameScreen.instance;
            play();
        } catch (Exception e) {
            // Checked exceptions are wrapped to fit Runnable. Assertion errors are not Exceptions,
            // so they pass through unchanged.
            throw new RuntimeException(e);
        }
    }

    abstract void play() throws Exception;

    /** Ends the game loop, so that a test of the rules has the game's statics to itself. */
    static void stopLoop() {
        // It needs three reads of state 3 in a row, 100 ms apart. A different state resets the
        // count and writes 3 again.
        for (int still = 0; still < 3; sleep(100)) {
            if (GameLoop2.peekState(false) == 3) {
                still++;
            } else {
                GameLoop2.stateHistory[0] = 3;
                still = 0;
            }
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds a key for a little over two frames of the loop. */
    final void press(int key) {
        screen.keyPressed(key);
        // The hold and the gap are both long enough for the loop to see the press and then the
        // release.
        sleep(200);
        screen.keyReleased(key);
        sleep(120);
    }

    final void press(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    final void waitState(int state) {
        for (int i = 0; GameLoop2.peekState(false) != state; i++) {
            // This fails after 500 polls of 40 ms, about 20 s.
            assertTrue("state " + state + " not reached, at " + GameLoop2.peekState(false), i < 500);
            sleep(40);
        }
    }

    /** Holds a direction until the player has stood still for a few frames or left the map. */
    final void walk(int key) {
        screen.keyPressed(key);
        Role player = screen.player;
        int x = player.posX, y = player.posY, still = 0;
        // The wait also stops when screen.player is replaced, as on a map change, or after 200
        // polls.
        for (int i = 0; still < 4 && screen.player == player && i < 200; i++) {
            sleep(80);
            still = x == player.posX && y == player.posY ? still + 1 : 0;
            x = player.posX;
            y = player.posY;
        }
        screen.keyReleased(key);
        sleep(120);
    }

    /** From the start to the main menu, with the music on. */
    final void toMenu() {
        waitState(11);
        press(SOFT1);
        waitState(6);
    }

    /** Main menu item: 0 new game, 1 continue, 2 help, 3 music, 4 exit. */
    final void choose(int item) {
        // item must be 0 to 4, or this loop never ends.
        while (screen.selectionMenu.selected != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** A new game, past the first task's text, standing on the town's start tile. */
    final void newGame() {
        toMenu();
        choose(0);
        waitState(22);
        press(FIRE);
        waitState(9);
    }

    /** Field menu item: 0 status, 1 bag, 2 weapon stance, 3 task, 4 options. */
    final void fieldMenu(int item) {
        press(SOFT2);
        waitState(24);
        for (int i = 0; GameScreen.fieldMenu.state != 2; i++) {
            assertTrue("the field menu does not slide in", i < 100);
            sleep(40);
        }
        while (GameScreen.fieldMenu.selected != item) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Through the town's portal to the field, then walking until an encounter starts a battle. */
    final void toBattle() {
        walk(RIGHT);
        waitState(1);
        // The key is held, not pressed, so the player keeps walking on the field until state 29
        // begins.
        screen.keyPressed(RIGHT);
        waitState(29);
        screen.keyReleased(RIGHT);
        waitPhase(8);
    }

    final void waitPhase(int phase) {
        for (int i = 0; screen.battle.phase != phase; i++) {
            assertTrue("battle phase " + phase + " not reached", i < 500);
            sleep(40);
        }
    }

    /** Attacks until the battle is over. */
    final void fight() {
        for (int i = 0; GameLoop2.peekState(false) == 29; i++) {
            assertTrue("the battle does not end", i < 1000);
            // FIRE is pressed only in phases 8 and 9, and the other phases run on their own.
            if (screen.battle.phase == 8 || screen.battle.phase == 9) {
                press(FIRE);
            }
            sleep(40);
        }
    }

    final int stat(int code) {
        return screen.player.stats.getValue((byte) code);
    }

    final void setStat(int code, int value) {
        screen.player.stats.setValue((byte) code, value);
    }

    final boolean shown(String message) {
        // A null messages array counts as nothing shown.
        for (int i = 0; screen.messages != null && i < screen.messages.length; i++) {
            if (message.equals(screen.messages[i])) {
                return true;
            }
        }
        return false;
    }
}
