/*
 * Checks the game's rule code directly, without playing: each nested job first calls stopLoop so
 * it has the game's statics to itself, then builds tables, roles, tasks, goods, bags, battles,
 * streams and stores by hand and asserts on what they return. Each @Test method hands one job
 * class to Host.run. The helpers writeString and in build data-file bytes in memory and read them
 * back, and player() resets the shared bag, stat values and goods list before it builds a role
 * from the new-game data, so groups that need a player start alike.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules that the jobs rest on, each group run in the host with the game loop ended. */
public class RulesTest {
    /** A data file string: its length in bytes, then UTF-16LE. */
    static void writeString(DataOutputStream out, String s) throws Exception {
        // writeByte keeps only the low 8 bits, so the length byte is right for strings of up to
        // 127 chars; "HL*10+5", with 7 chars, writes 14.
        out.writeByte(s.length() * 2);
        for (int i = 0; i < s.length(); i++) {
            // The low byte goes first and the high byte second, which is the UTF-16LE order; 'n'
            // becomes 0x6E, 0x00.
            out.writeByte(s.charAt(i) & 255);
            out.writeByte(s.charAt(i) >> 8);
        }
    }

    /**
     * Reads back everything written to bytes so far, from its start.
     */
    static DataInputStream in(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * Replacing the bag and clearing the cached statics keeps goods or values left by an earlier
     * group or call out of this role; Moves calls this twice for two roles from the same data.
     */
    static Role player() {
        GameScreen.statValues = null;
        GameScreen.goodsList = null;
        GameScreen.bag = new Dialog2("bag", GameScreen.bagSize, new Rect(0, 0, 100, 100));
        return new Role(GameConfig.newGameRoleData, 0, 0, 1);
    }

    public static class Values extends Job {
        void play() throws Exception {
            stopLoop();
            // one entry for each stat code of /Roles/setup: 0 1 2 3 4 5 6 7 9 10 11 12 13 14 15
            String[] keys = {"n", "3,1", "0", "HL*10+5", "0", "0", "2+3*4", "7", "9", "0", "0", "0", "0", "0", "0"};
            // Paired with keys by index: the name "n" has type 1, the base,step pair "3,1" type 2,
            // the two expressions type 3 and the rest 0.
            int[] types = {1, 2, 0, 3, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0};
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A leading int, written as 0, and a short entry count come before the entries.
            out.writeInt(0);
            out.writeShort(keys.length);
            for (int i = 0; i < keys.length; i++) {
                out.writeByte(types[i]);
                writeString(out, keys[i]);
            }
            ValueTable table = new ValueTable(in(bytes));
            assertEquals("n", table.getKey((byte) 0));
            // "3,1" is read as base 3 and step 1, so before any level up the stat holds its base.
            assertEquals("base of base,step", 3, table.getValue((byte) 1));
            // HL*10+5 gives 35, so HL reads 3 here, the value of stat 1; after the level up below
            // both become 4, giving 45.
            assertEquals("expressions read the level", 35, table.getValue((byte) 3));
            // Stat 2's own key is "0", yet it reads 35, the value of stat 3.
            assertEquals("the maximum fills its gauge", 35, table.getValue((byte) 2));
            // 2+3*4 gives 20 only when read as (2+3)*4; with the usual precedence it would be 14.
            assertEquals("left to right, no precedence", 20, table.getValue((byte) 6));
            // Stat 7 is set to 1 and evaluate(..., true) is treated as a level up: stat 1 moves
            // from 3 to 4 by its step, and stat 7 keeps the 1 it was given rather than going back
            // to its key "7".
            table.setValue((byte) 7, 1);
            table.evaluate(table.values, true);
            assertEquals("a level up adds the step", 4, table.getValue((byte) 1));
            assertEquals(45, table.getValue((byte) 3));
            assertEquals("constants stay", 1, table.getValue((byte) 7));
            // Evaluating with false puts stat 1 back at its base, 3.
            table.evaluate(table.values, false);
            assertEquals("a reset goes back to the base", 3, table.getValue((byte) 1));
            // The table has no entry for code 8, since the keys skip it, and addValue answers -1.
            assertEquals(-1, table.addValue((byte) 8, 1));
            // Taking 8 from a value of 1 would go below zero, and addValue answers
            // Roles.indexOfRole(7); taking 7 reaches exactly 0 and answers -2.
            assertEquals("no stat below zero", Roles.indexOfRole((byte) 7), table.addValue((byte) 7, -8));
            assertEquals(-2, table.addValue((byte) 7, -7));
        }
    }

    public static class Tasks extends Job {
        void play() {
            stopLoop();
            Role player = player();
            Task first = new Task(0);
            assertTrue(first.matchesStage(player, GameConfig.newGameRoleData));
            assertFalse(first.matchesStage(player, 5));
            Task letter = new Task(1);
            // Task 1 fails until goods 5 is in the bag, and then passes for NPC 7 but not NPC 1.
            assertFalse("the goods are missing", letter.canTrigger(player, 7));
            GameScreen.bag.add(5);
            assertTrue(letter.canTrigger(player, 7));
            assertFalse("another NPC", letter.canTrigger(player, 1));
            Task costly = new Task(2);
            // Passing -1 as the NPC makes the check skip it; with stat 12 at 29 the check fails.
            assertTrue("-1 skips the NPC", costly.canTrigger(player, -1));
            player.stats.setValue((byte) 12, 29);
            assertFalse("30 gold short", costly.canTrigger(player, 1));
            // Task 3 fails for the new player.
            assertFalse("the level is never reached", new Task(3).canTrigger(player, 1));
        }
    }

    public static class GoodsRules extends Job {
        void play() {
            stopLoop();
            Role player = player();
            player.stats.setValue((byte) 2, 90);
            // Goods 1 adds a flat 30 to stat 2 up to a maximum of 100: 90 becomes 100, 10 becomes
            // 40.
            new Goods(1).applyEffects(player);
            assertEquals("capped at the maximum", 100, player.stats.getValue((byte) 2));
            player.stats.setValue((byte) 2, 10);
            new Goods(1).applyEffects(player);
            assertEquals("flat", 40, player.stats.getValue((byte) 2));
            // Goods 2 adds half the maximum: 40 + 50 = 90.
            new Goods(2).applyEffects(player);
            assertEquals("half of the maximum", 90, player.stats.getValue((byte) 2));
            // For goods 22 the answer is Roles.indexOfRole(1); for goods 20 it is -1.
            assertEquals(Roles.indexOfRole((byte) 1), new Goods(22).findUnmetIndex(player));
            assertEquals(-1, new Goods(20).findUnmetIndex(player));
        }
    }

    public static class Moves extends Job {
        void play() {
            stopLoop();
            Role player = player();
            Role weak = player();
            // With stat 6 at 0, twenty rolls check that each hit stays between 0 and 3.
            weak.stats.setValue((byte) 6, 0);
            for (int i = 0; i < 20; i++) {
                int damage = weak.computeDamage(player);
                assertTrue("a hit that the defence stops does 0 to 3", damage >= 0 && damage <= 3);
            }
            // With no map the step is not bounded; one step of direction 1 leaves posY at 8.
            player.move((byte) 1);
            assertEquals("no map, no bounds", 8, player.posY);
            player.posY = 0;
            GameMap map = new GameMap("/maps/6", 6);
            player.map = map;
            // At 0,0 the moves 0 and 2 keep the role on the map, so both coordinates stay 0.
            player.move((byte) 0);
            player.move((byte) 2);
            assertEquals(0, player.posX);
            assertEquals(0, player.posY);
            // The role is 16 wide and 16 high on the map, so width - 16 is the last x where it
            // fits and a step right from there is refused.
            player.posX = map.width - 16;
            player.move((byte) 3);
            assertEquals("the right edge", map.width - 16, player.posX);
            player.posY = map.height - 16;
            player.move((byte) 1);
            assertEquals("the bottom edge", map.height - 16, player.posY);
            // A step left from width - 16 reaches width - 24, so one step is 8.
            player.move((byte) 2);
            assertEquals(map.width - 24, player.posX);
        }
    }

    public static class States extends Job {
        void play() {
            stopLoop();
            // After pushStates(9, 22) the top is 22, with 9 beneath it.
            GameLoop2.pushStates((byte) 9, (byte) 22);
            assertEquals(22, GameLoop2.peekState(false));
            assertEquals(9, GameLoop2.peekState(true));
            // Pushing 24 leaves 22 beneath it and drops 9, since only one state is kept below the
            // top.
            GameLoop2.pushState((byte) 24);
            assertEquals("only one state is kept beneath", 22, GameLoop2.peekState(true));
            // Pushing 2 sets resumePending, and popping it restores both 24 on top and 22 beneath.
            GameLoop2.pushState((byte) 2);
            assertTrue(GameLoop2.resumePending);
            GameLoop2.popState();
            assertEquals("leaving the pause restores both", 24, GameLoop2.peekState(false));
            assertEquals(22, GameLoop2.peekState(true));
            // The first pop leaves 22 on top; the second has no deeper state to return to and
            // leaves 22.
            GameLoop2.popState();
            GameLoop2.popState();
            assertEquals("a second pop goes no further", 22, GameLoop2.peekState(false));
        }
    }

    public static class KeyBits extends Job {
        void play() {
            stopLoop();
            // UP (-1) and '8' set bits 1 and 32768 together.
            GameConfig.pressKey(-1);
            GameConfig.pressKey('8');
            assertEquals(1 | 32768, GameConfig.pressedFlags);
            assertTrue(GameConfig.checkSoftKey(1, false));
            // A consuming check (true) clears the whole flag word, including the bit of the other
            // key.
            assertTrue(GameConfig.checkSoftKey(0, true));
            assertEquals("a consuming check clears every key", 0, GameConfig.pressedFlags);
            GameConfig.pressKey('5');
            assertTrue("fire's alternative", GameConfig.checkSoftKey(8, false));
            GameConfig.releaseKey('5');
            // The left soft key (-6) counts as check 8, and the right one (-7) does not.
            GameConfig.pressKey(-6);
            assertTrue("the left soft key confirms while modeFlag is 0", GameConfig.checkSoftKey(8, false));
            GameConfig.releaseKey(-6);
            GameConfig.pressKey(-7);
            assertFalse(GameConfig.checkSoftKey(8, false));
            assertEquals(1, GameConfig.pressKey(100));
        }
    }

    public static class Streams extends Job {
        void play() throws Exception {
            stopLoop();
            byte[] escaped = {(byte) 255, 0, 5, 'a', 0, 'b', 0, 'c'};
            assertEquals("ab", StreamUtils.readString(new DataInputStream(new ByteArrayInputStream(escaped))));
            // A trailing separator yields an empty last part: "a,b," splits into "a", "b" and "".
            String[] parts = StreamUtils.split("a,b,", ',');
            assertEquals(3, parts.length);
            assertEquals("", parts[2]);
            // A '|' breaks the line even when the width, 1000, would fit the whole text.
            String[] lines = StreamUtils.wrapText(GameConfig.smallFont, "ab|cd", 1000);
            assertEquals(2, lines.length);
            assertEquals("cd", lines[1]);
            int width = GameConfig.smallFont.stringWidth("aaaa");
            // With the width of "aaaa" as the limit, eight a's make two lines.
            assertEquals(2, StreamUtils.wrapText(GameConfig.smallFont, "aaaaaaaa", width).length);
            String help = StreamUtils.readResourceText("/help.txt");
            // The text must begin with the text's own chars, not with the mark before them.
            assertTrue("the mark is dropped", help.startsWith("\u64cd\u4f5c"));
        }
    }

    public static class Particles extends Job {
        void play() {
            stopLoop();
            Inventory numbers = new Inventory();
            for (int i = 0; i < 5; i++) {
                // Each of the first five spawns takes the next free slot, 0 to 4.
                assertEquals(i, numbers.spawn(-12, 0, 0, 1, 0));
            }
            assertEquals("a sixth is dropped", -1, numbers.spawn(3, 0, 0, 1, 0));
            // -12 fills its slot with 2 cells.
            assertEquals(2, numbers.cells[0].length);
            assertFalse("a minus sign", numbers.flagged[0]);
            // clear frees every slot, so the next spawn takes slot 0 again.
            numbers.clear();
            assertEquals(0, numbers.spawn(3, 0, 0, 1, 0));
        }
    }

    public static class Bags extends Job {
        void play() {
            stopLoop();
            // The bag has 3 slots.
            Dialog2 bag = new Dialog2("bag", 3, new Rect(0, 0, 100, 100));
            assertEquals(0, bag.add(1));
            // Four items don't fit in the 2 free slots, and the call answers -1 and adds none of
            // them, since count stays 1.
            assertEquals("not all fit", -1, bag.addItems(new int[] {2, 3, 5}));
            assertEquals(1, bag.count);
            assertEquals(2, bag.addItems(new int[] {5, 5}));
            assertEquals("full", -1, bag.add(1));
            // giveItem(5) brings the count from 3 down to 2, and the bag still holds 1 and 5.
            bag.giveItem(5);
            assertEquals(2, bag.count);
            assertTrue(bag.hasGoods(new int[] {1, 5}));
            bag.removeSlot(0);
            assertEquals(1, bag.count);
            assertFalse(bag.has(1));
            // After removeSlot(0) the emptied slot 0 is the first free one again.
            assertEquals("the first free place", 0, bag.add(3));
            bag.moveCursor((byte) 1);
            bag.moveCursor((byte) 3);
            // Two cursor moves end on 2, the last of the 3 slots.
            assertEquals("the cursor stays inside", 2, bag.selected);
        }
    }

    /** Each way of attacking ends in damage at the player and a new round. */
    public static class EnemyAttacks extends Job {
        void play() {
            stopLoop();
            // Draws into an offscreen 176 by 220 image, so battles run without the screen.
            javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 220).getGraphics();
            int[] roles = {27, 29, 32, 33};
            for (int r = 0; r < roles.length; r++) {
                GameConfig.enemyRoles = new int[] {roles[r]};
                Role player = player();
                Game battle = new Game(player, -1);
                for (int i = 0; i < battle.laneCount; i++) {
                    // Every lane gets speed 100 before the battle runs.
                    battle.actorSpeeds[i] = 100;
                }
                int life = player.stats.getValue((byte) 2);
                // Draws until the battle is back in phase 1 and stat 2 has changed, with 300
                // rounds of about 20 ms as the limit.
                for (int i = 0; battle.phase != 1 || player.stats.getValue((byte) 2) == life; i++) {
                    assertTrue("role " + roles[r] + " does not finish its attack", i < 300);
                    battle.draw(g);
                    sleep(20);
                }
                // After its attack the enemy's state is 1.
                assertEquals(1, battle.actorStates[0]);
                battle.dispose();
            }
        }
    }

    /** An enemy that fades out when the timer runs out is not frozen, and dispose releases it. */
    public static class Fading extends Job {
        void play() {
            stopLoop();
            GameConfig.enemyRoles = new int[] {27};
            Game battle = new Game(player(), -1);
            // The enemy is saved before dispose, so its stats can be checked afterwards.
            Role enemy = battle.actors[0];
            // One draw in this setup must leave state 7 in place.
            battle.actorStates[0] = 7;
            battle.laneCount--;
            battle.border.width = 0;
            battle.draw(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
            assertEquals(7, battle.actorStates[0]);
            battle.dispose();
            assertNull(enemy.stats);
        }
    }

    /** A group's box holds every entry, and a released menu lets its sheet go. */
    public static class Sprites extends Job {
        void play() throws Exception {
            stopLoop();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Two entries, each five bytes followed by x and y shorts: first 10,10, then -10,-10.
            out.writeShort(2);
            for (int x = 10; x >= -10; x -= 20) {
                out.write(new byte[] {1, 0, 0, 0, 0});
                out.writeShort(x);
                out.writeShort(x);
            }
            SpriteGroup group = new SpriteGroup(in(bytes));
            assertEquals(-10, group.bounds.x);
            // The box spans from -10 to the second entry's 10 plus 16: 10 + 16 - (-10) = 36, the
            // same for the height.
            assertEquals("from -10 to 10 + 16", 36, group.bounds.width);
            assertEquals(36, group.bounds.height);
            Dialog menu = new Dialog();
            menu.addImageItem(65, 0, 65, 1, (byte) 0);
            menu.release();
            // After release and clearCache, getRect for sheet 65 must throw NullPointerException,
            // which shows that nothing still holds the sheet.
            ImageLoader.clearCache();
            try {
                ImageLoader.getRect(65, 0);
                fail("the released menu still holds its sheet");
            } catch (NullPointerException e) {
            }
        }
    }

    public static class Stores extends Job {
        void play() throws Exception {
            stopLoop();
            assertNull(Storage.load("none"));
            // Loading a store that is absent gives null, and exists answers false.
            assertFalse("an empty store counts as absent", Storage.exists("none"));
            Storage.save("test", new byte[] {1, 2});
            // The second save replaces the first, so loading gives 1 byte with value 3.
            Storage.save("test", new byte[] {3});
            assertTrue(Storage.exists("test"));
            byte[] data = Storage.load("test");
            assertEquals("save replaces the store", 1, data.length);
            assertEquals(3, data[0]);
            // Deleting the store leaves no "test" store for the next run.
            RecordStore.deleteRecordStore("test");
        }
    }

    @Test
    public void valueTable() throws Exception {
        Host.run(Values.class);
    }

    @Test
    public void tasks() throws Exception {
        Host.run(Tasks.class);
    }

    @Test
    public void goods() throws Exception {
        Host.run(GoodsRules.class);
    }

    @Test
    public void damageAndMapEdges() throws Exception {
        Host.run(Moves.class);
    }

    @Test
    public void stateHistory() throws Exception {
        Host.run(States.class);
    }

    @Test
    public void keyBits() throws Exception {
        Host.run(KeyBits.class);
    }

    @Test
    public void streams() throws Exception {
        Host.run(Streams.class);
    }

    @Test
    public void damageNumbers() throws Exception {
        Host.run(Particles.class);
    }

    @Test
    public void bag() throws Exception {
        Host.run(Bags.class);
    }

    @Test
    public void enemyAttacks() throws Exception {
        Host.run(EnemyAttacks.class);
    }

    @Test
    public void fadingEnemy() throws Exception {
        Host.run(Fading.class);
    }

    @Test
    public void sprites() throws Exception {
        Host.run(Sprites.class);
    }

    @Test
    public void storage() throws Exception {
        Host.run(Stores.class);
    }
}
