/*
 * Drives battles through the running MIDlet, one Job body per test that Host.run starts fresh.
 * Each job starts a new game and reaches a battle, sets stats, presses keys or waits for loop
 * states, then checks the map, position, stats, bag and shown messages.
 */
package unnamed;

import org.junit.Test;

/** The jobs of a battle: winning, the bag and the status inside it, losing, quests, key sequences. */
public class BattleJobsTest {
    public static class Won extends Job {
        void play() {
            newGame();
            toBattle();
            // Stats 6 and 14 are set before fighting; the won fight and the level 2 asserted below
            // rest on these values.
            setStat(6, 500);
            setStat(14, 19);
            int gold = stat(12);
            // Taken before the fight, because afterwards the released enemy's stats are checked
            // for null.
            Role enemy = screen.battle.actors[0];
            fight();
            waitState(1);
            assertEquals(0, screen.map.mapId);
            // After the win the player stands on GameLoop2's target tile, at 16 pixels per tile.
            assertEquals(GameLoop2.targetTileX * 16, screen.player.posX);
            assertEquals(GameLoop2.targetTileY * 16, screen.player.posY);
            assertTrue("gold is won", stat(12) > gold);
            assertEquals("the experience levels up", 2, stat(1));
            assertTrue(shown("\u5347\u7ea7\u4e86!mygame.example\u5206\u4eab"));
            assertNull("the defeated enemy is released", enemy.stats);
        }
    }

    public static class ItemAndStatus extends Job {
        void play() {
            newGame();
            GameScreen.bag.add(1);
            toBattle();
            // From life 100, changeStats(-90, 0) leaves 10; the potion in the bag adds 30, so stat
            // 2 reads 40 and the status text later shows 40/100.
            screen.battle.changeStats(-90, 0);
            press(DOWN);
            press(FIRE);
            waitState(28);
            int power = screen.battle.power;
            press(SOFT1);
            assertEquals(40, stat(2));
            assertTrue("the life bar grows", screen.battle.power > power);
            press(SOFT2);
            waitState(29);
            press(DOWN);
            press(FIRE);
            waitState(25);
            assertTrue(screen.statusPanel.text.indexOf("\u751f\u547d:40/100|") >= 0);
            press(SOFT1);
            waitState(29);
        }
    }

    public static class Lost extends Job {
        void play() {
            newGame();
            walk(RIGHT);
            waitState(1);
            screen.keyPressed(RIGHT);
            waitState(29);
            screen.keyReleased(RIGHT);
            // With life at 1 and every actor's speed at 100 the battle ends lost, and the player
            // revives on reviveMapId with full life.
            setStat(2, 1);
            for (int i = 0; i < screen.battle.actorSpeeds.length; i++) {
                screen.battle.actorSpeeds[i] = 100;
            }
            waitState(1);
            assertEquals(GameConfig.reviveMapId, screen.map.mapId);
            assertEquals("full life", stat(3), stat(2));
        }
    }

    public static class Quest extends Job {
        void play() {
            newGame();
            // Task 3 with taskId 39 makes the battle a quest one: quest index 1, one active lane
            // and the enemy from questEnemyRoles[1].
            screen.task = new Task(3);
            GameScreen.taskId = 39;
            toBattle();
            assertEquals(1, GameLoop2.questIndex);
            assertEquals(1, screen.battle.activeLanes);
            assertEquals(GameConfig.questEnemyRoles[1], screen.battle.actors[0].roleId);
            setStat(6, 500);
            fight();
            waitState(1);
            // The quest win puts goods 36 in the bag.
            assertTrue(GameScreen.bag.has(36));
            assertTrue(shown("\u83b7\u5f97\u72fc\u738b\u4e4b\u7259"));
        }
    }

    public static class KeySequences extends Job {
        void play() {
            newGame();
            toBattle();
            // Sequence 1,3,7,9 sets stats 6 and 9 to 1000; 9,7,1,3 raises the level to 2.
            press(new int[] {'1', '3', '7', '9'});
            assertEquals(1000, stat(6));
            assertEquals(1000, stat(9));
            press(new int[] {'9', '7', '1', '3'});
            assertEquals("a level up", 2, stat(1));
        }
    }

    /**
     * Each test runs one job in a fresh MIDlet through Host.run, which also fails if the MIDlet is
     * not destroyed.
     */
    @Test
    public void won() throws Exception {
        Host.run(Won.class);
    }

    @Test
    public void itemAndStatus() throws Exception {
        Host.run(ItemAndStatus.class);
    }

    @Test
    public void lost() throws Exception {
        Host.run(Lost.class);
    }

    @Test
    public void questBattle() throws Exception {
        Host.run(Quest.class);
    }

    @Test
    public void keySequences() throws Exception {
        Host.run(KeySequences.class);
    }
}
