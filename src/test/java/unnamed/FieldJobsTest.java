/*
 * Drives the field maps through the running MIDlet, one Job body per test that Host.run starts
 * fresh. Jobs walk, talk, press keys or set stats, wait for loop states and check positions, the
 * camera, chats, tasks, gold, the bag and messages. States waited on: 22 and 23 while a chat
 * shows, 25 and 26 for the panels, 27 for a shop, 28 for the bag and 32 for the save menu.
 */
package unnamed;

import org.junit.Test;

/** The jobs on a field map: walking, portals, talking, tasks, the field menu, shops and saving. */
public class FieldJobsTest {
    /**
     * Menu choice 0 starts on firstMapId with task 0, whose event chat opens at once in state 22;
     * FIRE closes it, marks the task done and returns to state 9 at (80, 80).
     */
    public static class NewGame extends Job {
        void play() {
            toMenu();
            choose(0);
            waitState(22);
            assertEquals(GameConfig.firstMapId, screen.map.mapId);
            assertEquals(0, GameScreen.taskId);
            assertEquals(screen.task.eventChatId, screen.chat.currentId);
            assertEquals("\u6751\u957f\u6b63\u5728\u627e\u4f60,", screen.chat.lines[0]);
            press(FIRE);
            waitState(9);
            assertTrue(screen.task.done);
            assertEquals(80, screen.player.posX);
            assertEquals(80, screen.player.posY);
        }
    }

    public static class Walking extends Job {
        void play() {
            newGame();
            Role player = screen.player;
            // Each walk runs until stopped: by the elder above at y 64, a wall at x 64, the hunter
            // below at y 96.
            walk(UP);
            assertEquals("the elder stands in the way", 64, player.posY);
            walk(LEFT);
            assertEquals("the wall stops the player", 64, player.posX);
            walk(DOWN);
            assertEquals("the hunter stands in the way", 96, player.posY);
            assertEquals(0, screen.map.cameraX);
            // Walking right stops at x 304, the map's edge; moveView clamps cameraX to 320 - 176,
            // the map width less the screen width, so it reads 144.
            walk(RIGHT);
            assertEquals("the map's edge", 304, player.posX);
            assertEquals("the view follows", 320 - 176, screen.map.cameraX);
        }
    }

    public static class Portal extends Job {
        void play() {
            newGame();
            // The portal on the right leads to map 0 at (32, 32); walking left there returns to
            // map 1 at (128, 80).
            walk(RIGHT);
            waitState(1);
            assertEquals(0, screen.map.mapId);
            assertEquals(32, screen.player.posX);
            assertEquals(32, screen.player.posY);
            walk(LEFT);
            waitState(1);
            assertEquals(1, screen.map.mapId);
            assertEquals(128, screen.player.posX);
            assertEquals(80, screen.player.posY);
            // With the bag full, what the elder above x 80 gives cannot fit: the message shows and
            // 400 ms later the loop is in state 1.
            while (GameScreen.bag.count < GameScreen.bagSize) {
                GameScreen.bag.add(1);
            }
            screen.player.posX = 80;
            walk(UP);
            press(FIRE);
            assertTrue(shown("\u5305\u4f4d\u4e0d\u591f!"));
            sleep(400);
            assertEquals("a full bag keeps the player walking", 1, GameLoop2.peekState(false));
        }
    }

    public static class Talking extends Job {
        void play() {
            newGame();
            walk(DOWN);
            // Facing left after walking down, FIRE opens chat 14 in state 23 with the speaker as
            // status text; one FIRE turns the page, the next closes it, and talking again gives
            // chat 13.
            press(LEFT);
            press(FIRE);
            waitState(23);
            assertEquals("\u730e\u4eba", GameScreen.statusText);
            assertEquals(14, screen.chat.currentId);
            press(FIRE);
            assertEquals("a second page", 23, GameLoop2.peekState(false));
            press(FIRE);
            waitState(9);
            press(FIRE);
            waitState(23);
            assertEquals("the next thing said", 13, screen.chat.currentId);
        }
    }

    public static class FinishTask extends Job {
        void play() {
            newGame();
            // The elder finishes task 0: taskId becomes 1, gold goes from 100 to 150, and goods 1
            // and 5 join the bag.
            walk(UP);
            press(FIRE);
            waitState(22);
            assertEquals(1, GameScreen.taskId);
            assertEquals(150, stat(12));
            assertTrue("the reward", GameScreen.bag.has(1));
            assertTrue("the letter to hand over", GameScreen.bag.has(5));
            assertTrue(shown("\u83b7\u5f97\u91d1\u94b150"));
            press(FIRE);
            waitState(9);
            // Giving goods 5 to the NPC on the left moves to task 2 and chat 104.
            walk(DOWN);
            press(LEFT);
            press(FIRE);
            waitState(22);
            assertEquals(2, GameScreen.taskId);
            assertFalse("the letter is handed over", GameScreen.bag.has(5));
            assertEquals(104, screen.chat.currentId);
        }
    }

    public static class StatusAndTask extends Job {
        void play() {
            newGame();
            // Entry 0 opens the status panel in state 25 showing gold 100, and entry 3 the task
            // panel with the description chat's text; SOFT1 closes each back to state 9.
            fieldMenu(0);
            waitState(25);
            assertTrue(screen.statusPanel.text.indexOf("\u91d1\u94b1:100|") >= 0);
            press(SOFT1);
            waitState(9);
            assertNull(screen.statusPanel);
            fieldMenu(3);
            waitState(26);
            assertEquals(screen.chat.getChat(screen.task.descriptionChatId).text, screen.taskPanel.text);
            press(SOFT1);
            waitState(9);
        }
    }

    public static class Bag extends Job {
        void play() {
            newGame();
            // Places 0, 1 and 2 get goods 1, 20 and 22; life 10 plus the potion's 30 gives 40.
            GameScreen.bag.add(1);
            GameScreen.bag.add(20);
            GameScreen.bag.add(22);
            setStat(2, 10);
            fieldMenu(1);
            waitState(28);
            press(SOFT1);
            assertEquals("the potion restores 30", 40, stat(2));
            assertNull(GameScreen.bag.slots[0]);
            // RIGHT selects place 1; goods 20 goes to items[0] and the life maximum rises from 100
            // to 120.
            press(RIGHT);
            press(SOFT1);
            assertEquals(20, screen.player.items[0].id);
            assertEquals("the armour adds 20", 120, stat(3));
            // Goods 22 is refused for the level, leaving the equipment and the one-goods bag as
            // they were.
            press(RIGHT);
            press(SOFT1);
            assertTrue(shown("\u7b49\u7ea7\u4e0d\u591f!"));
            assertEquals(20, screen.player.items[0].id);
            assertEquals(1, GameScreen.bag.count);
            // add(21) takes the first free place, 0, so two LEFTs from place 2 select it; stat 9
            // goes from 5 to 8.
            GameScreen.bag.add(21);
            press(LEFT);
            press(LEFT);
            press(SOFT1);
            assertEquals("the helmet adds 3 once", 8, stat(9));
            press(SOFT2);
            waitState(9);
        }
    }

    public static class Stance extends Job {
        void play() {
            newGame();
            // Without a weapon in items[2], entry 2 stays in state 24; with goods 23 there the
            // player takes the stance, uses armedWalkActions and keeps (80, 80).
            fieldMenu(2);
            assertEquals("no weapon, no stance", 24, GameLoop2.peekState(false));
            press(SOFT2);
            waitState(9);
            screen.player.items[2] = new Goods(23);
            fieldMenu(2);
            waitState(1);
            assertTrue(screen.player.stance);
            assertEquals(GameConfig.armedWalkActions, screen.player.type);
            assertEquals(80, screen.player.posX);
            assertEquals(80, screen.player.posY);
        }
    }

    public static class ShopAndSelling extends Job {
        void play() {
            newGame();
            // The NPC below opens a shop of 3 goods in state 27: goods 20 costs 50 of the 100
            // gold, and the third is refused with gold and bag unchanged.
            walk(DOWN);
            press(FIRE);
            waitState(23);
            press(FIRE);
            waitState(27);
            assertEquals("\u80f8\u7532\u5e97", screen.activeScreen.label);
            assertEquals(3, screen.activeScreen.count);
            press(SOFT1);
            assertEquals(50, stat(12));
            assertTrue(GameScreen.bag.has(20));
            press(RIGHT);
            press(RIGHT);
            press(SOFT1);
            assertTrue(shown("\u91d1\u94b1\u4e0d\u591f!"));
            assertEquals(50, stat(12));
            assertEquals(1, GameScreen.bag.count);
            // A full bag refuses the first goods again, spending nothing.
            while (GameScreen.bag.count < GameScreen.bagSize) {
                GameScreen.bag.add(1);
            }
            press(LEFT);
            press(LEFT);
            press(SOFT1);
            assertTrue(shown("\u5305\u4f4d\u4e0d\u591f!"));
            assertEquals(50, stat(12));
            press(SOFT2);
            waitState(9);
            // The NPC to the right opens the bag in sell mode 2; goods 20 sells for 25, taking
            // gold from 50 to 75 and freeing one place.
            walk(RIGHT);
            press(FIRE);
            waitState(23);
            press(FIRE);
            waitState(28);
            assertEquals(2, GameScreen.bag.mode);
            press(SOFT1);
            assertEquals("the armour sells for 25", 75, stat(12));
            assertFalse(GameScreen.bag.has(20));
            assertEquals(GameScreen.bagSize - 1, GameScreen.bag.count);
            press(SOFT2);
            waitState(9);
        }
    }

    public static class SaveAndContinue extends Job {
        void play() {
            newGame();
            walk(UP);
            press(FIRE);
            waitState(22);
            press(FIRE);
            waitState(9);
            // With task 1 reached and goods 20 equipped, entry 4 opens the save menu in state 32,
            // and FIRE there returns to state 9.
            screen.player.items[0] = new Goods(20);
            fieldMenu(4);
            waitState(32);
            press(FIRE);
            waitState(9);
            fieldMenu(4);
            waitState(32);
            // The third option exits to state 6, clearing statValues and the bag; choice 1 then
            // restores map 1, (80, 64) facing 0, task 1, gold 150, the equipment and the labelled
            // bag.
            press(DOWN);
            press(DOWN);
            press(FIRE);
            waitState(6);
            assertNull(GameScreen.statValues);
            assertNull(GameScreen.bag);
            choose(1);
            waitState(1);
            assertEquals(1, screen.map.mapId);
            assertEquals(80, screen.player.posX);
            assertEquals(64, screen.player.posY);
            assertEquals(0, screen.player.direction);
            assertEquals(1, GameScreen.taskId);
            assertEquals(150, stat(12));
            assertEquals(20, screen.player.items[0].id);
            assertEquals("\u52c7\u8005\u7684\u5305\u88f9", GameScreen.bag.label);
            assertTrue(GameScreen.bag.has(1));
            assertTrue(GameScreen.bag.has(5));
            fieldMenu(4);
            waitState(32);
            assertNotNull("the option menu's sheet", ImageLoader.getRect(GameConfig.optionMenuSheet, 0));
        }
    }

    /**
     * Each test runs one job in a fresh MIDlet through Host.run, which also fails if the MIDlet is
     * not destroyed.
     */
    @Test
    public void newGame() throws Exception {
        Host.run(NewGame.class);
    }

    @Test
    public void walking() throws Exception {
        Host.run(Walking.class);
    }

    @Test
    public void portal() throws Exception {
        Host.run(Portal.class);
    }

    @Test
    public void talking() throws Exception {
        Host.run(Talking.class);
    }

    @Test
    public void finishTask() throws Exception {
        Host.run(FinishTask.class);
    }

    @Test
    public void statusAndTaskPanels() throws Exception {
        Host.run(StatusAndTask.class);
    }

    @Test
    public void bag() throws Exception {
        Host.run(Bag.class);
    }

    @Test
    public void weaponStance() throws Exception {
        Host.run(Stance.class);
    }

    @Test
    public void shopAndSelling() throws Exception {
        Host.run(ShopAndSelling.class);
    }

    @Test
    public void saveAndContinue() throws Exception {
        Host.run(SaveAndContinue.class);
    }
}
