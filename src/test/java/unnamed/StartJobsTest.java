/*
 * Plays the start of the game through the running loop: these jobs leave the loop running, act
 * only through key presses, touches on screen regions or the MIDlet's lifecycle methods, and wait
 * for loop states between steps. They cover the splash, the state-11 question (whose soft keys set
 * the music flag read from firstFrame), the five-item main menu, help pages, pause and resume, and
 * exit. Each @Test method passes one job class to Host.run; exit also passes true.
 */
package unnamed;

import org.junit.Test;

import Ast2Game.GameLet;

/** The jobs of the start: splash, music question, main menu, help, music and exit. */
public class StartJobsTest {
    public static class Start extends Job {
        void play() {
            waitState(5);
            assertNotNull("the splash image", GameLoop.image);
            waitState(11);
            press(SOFT1);
            waitState(6);
            assertEquals(5, screen.selectionMenu.count);
            press(DOWN);
            // Two presses of UP from item 1 go to 0 and then wrap to item 4.
            assertEquals(1, screen.selectionMenu.selected);
            press(UP);
            press(UP);
            assertEquals(4, screen.selectionMenu.selected);
        }
    }

    public static class Help extends Job {
        void play() {
            toMenu();
            choose(2);
            waitState(10);
            assertTrue(screen.helpPanel.pageCount >= 2);
            press(DOWN);
            // Help has at least two pages, so DOWN moves to page 1 and UP back to 0.
            assertEquals(1, screen.helpPanel.pageIndex);
            press(UP);
            assertEquals(0, screen.helpPanel.pageIndex);
            press(SOFT1);
            waitState(6);
            // Going back to the menu drops the help panel.
            assertNull(screen.helpPanel);
        }
    }

    public static class Music extends Job {
        void play() {
            waitState(11);
            // The right soft key at the question leaves firstFrame false; the music item brings
            // the question back, and the left soft key sets it to true.
            press(SOFT2);
            waitState(6);
            assertFalse(screen.firstFrame);
            choose(3);
            waitState(11);
            press(SOFT1);
            waitState(6);
            assertTrue(screen.firstFrame);
        }
    }

    public static class Exit extends Job {
        void play() {
            toMenu();
            choose(4);
            // State 3 is the state that stopLoop forces to end the loop.
            waitState(3);
        }
    }

    public static class PauseAndResume extends Job {
        void play() throws Exception {
            toMenu();
            // Pausing pushes state 2 above the menu's state 6 and sets resumePending.
            invoke("pauseApp");
            assertEquals(2, GameLoop2.peekState(false));
            assertEquals(6, GameLoop2.peekState(true));
            assertTrue(GameLoop2.resumePending);
            press(DOWN);
            // While paused, DOWN leaves the selection at 0.
            assertEquals("paused, the menu takes no keys", 0, screen.selectionMenu.selected);
            invoke("startApp");
            waitState(6);
            press(DOWN);
            assertEquals(1, screen.selectionMenu.selected);
        }

        private void invoke(String name) throws Exception {
            // startApp and pauseApp are protected in MIDlet, so they are called through reflection
            // with access turned on.
            java.lang.reflect.Method method = GameLet.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(GameLet.instance);
        }
    }

    public static class Touch extends Job {
        void play() {
            waitState(11);
            touch(1);
            waitState(6);
            // Region 1 acts as the right soft key at the question.
            assertFalse("the right soft key: music off", screen.firstFrame);
            touch(6);
            // Region 6 moves the selection down and region 2 moves it up; from item 0, two more
            // presses of 6 reach help, region 4 opens it, and region 6 then turns the page.
            assertEquals(1, screen.selectionMenu.selected);
            touch(2);
            assertEquals(0, screen.selectionMenu.selected);
            touch(6);
            touch(6);
            touch(4);
            waitState(10);
            touch(6);
            assertEquals(1, screen.helpPanel.pageIndex);
            int[] bits = {0, 0, 0, 4, 0, 8};
            for (int region = 3; region <= 5; region += 2) {
                Rect r = GameConfig.regions[region];
                screen.pointerPressed(r.x + 1, r.y + 1);
                sleep(200);
                // Holding a point inside region 3 sets bit 4, and inside region 5 sets bit 8; a
                // release, even at 0,0, clears all the bits.
                assertEquals(bits[region], GameConfig.pressedFlags);
                screen.pointerReleased(0, 0);
                assertEquals(0, GameConfig.pressedFlags);
            }
            touch(0);
            waitState(6);
        }

        private void touch(int region) {
            Rect r = GameConfig.regions[region];
            // Presses at the region's centre and releases at its corner.
            screen.pointerPressed(r.x + r.width / 2, r.y + r.height / 2);
            sleep(200);
            screen.pointerReleased(r.x, r.y);
            sleep(120);
        }
    }

    @Test
    public void pauseAndResume() throws Exception {
        Host.run(PauseAndResume.class);
    }

    @Test
    public void touch() throws Exception {
        Host.run(Touch.class);
    }

    @Test
    public void start() throws Exception {
        Host.run(Start.class);
    }

    @Test
    public void help() throws Exception {
        Host.run(Help.class);
    }

    @Test
    public void music() throws Exception {
        Host.run(Music.class);
    }

    @Test
    public void exit() throws Exception {
        Host.run(Exit.class, true);
    }
}
