/*
 * Runs one battle screen between the player, placed at the right edge, and enemies in up to three
 * lanes at the left. The constructor builds the sprites, bars and enemies. After that, draw is
 * called once per frame and advances all timing and animation, while update reads keys for the
 * action menu and target selection. Timer bars race each other: when the player's bar empties the
 * menu opens, and when an enemy's bar empties that enemy attacks. The shared phase field and the
 * per-lane state bytes keep the other actors frozen meanwhile. The battle leaves by pushing game
 * states when the last enemy falls or the player's life reaches zero; dispose then releases images
 * and sprites.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 战斗状态处理者
public final class Game {
    /**
     * Number of enemies still alive. It starts as the number created, drops by one on each defeat,
     * and reaching zero ends the battle with rewards; after init it is no longer an array length.
     */
    public int laneCount;

    /**
     * Lanes laid out and processed, capped at 3. It never changes after init, so defeated lanes
     * stay counted and are skipped only through state 2.
     */
    public int activeLanes;

    /**
     * Screen position of an enemy while it acts away from its lane anchor (walking, projectile or
     * animation at the player), used in states 4, 5, 10, 11 and 12.
     */
    public int[] actorX;

    public int[] actorY;

    /**
     * Per-lane counter for the blinking fade-out of state 7, set to 0 at defeat.
     */
    public int[] actorFrames;

    /**
     * Width taken each frame from the lane's timer bar, derived from the enemy's stat 11 and kept
     * at least 1 so every bar empties.
     */
    public int[] actorSpeeds;

    /**
     * Enemy roles by lane; every per-lane array below uses the same index.
     */
    public Role[] actors;

    public Role player;

    /**
     * Action menu painted in phase 8; update reads the selected item's kind (14, 11 or 10) to
     * choose what happens.
     */
    public Dialog menu;

    /**
     * Player anchor: x is the screen width minus the player sprite width, y is half a sprite
     * height below the vertical centre; the player's timer bar also starts here.
     */
    public int boardX;

    public int boardY;

    /**
     * Left x shared by every enemy lane anchor and its two bars.
     */
    public int baseX = 10;

    /**
     * Top-left of HUD frame 0, placed flush with the right screen edge.
     */
    public int hudX;

    public int hudY;

    /**
     * Width and height of HUD frame 1; power is the part of that width actually drawn.
     */
    public int hudMaxW;

    public int hudH;

    public int hudBarW;

    /**
     * Drawn width of the HUD fill, recomputed by changeStats from stat 2 against stat 3.
     */
    public int power;

    public int[] laneY;

    /**
     * Per-lane state: 1 charging, 2 removed, 3 target of the player's effect, 4 walking, 5
     * attacking, 6 frozen, 7 fading out, 10 to 12 role-specific attacks. Every loop that resets
     * states leaves lanes in 2 and 7 untouched.
     */
    public byte[] actorStates;

    /**
     * Fill of each enemy's timer bar, one cell height below its life bar; it shrinks by
     * actorSpeeds each frame in state 1, and the enemy acts once it reaches 0.
     */
    public Rect[] bodyRects;

    /**
     * Outline of each timer bar; its width minus 2 is the full fill restored after that enemy
     * attacks.
     */
    public Rect[] slotRects;

    /**
     * Outline of each enemy's life bar; its width minus 2 is the fill width at full life.
     */
    public Rect[] slotBase;

    /**
     * Fill of each enemy's life bar, resized by changeEnemyLife.
     */
    public Rect[] frameRects;

    /**
     * Whether the hit reaction already started for this lane during the current effect, so it
     * starts only once; cleared by setupEffect.
     */
    public boolean[] actorHit;

    /**
     * Battle phase shared by draw and update: 1 timers running, 5 player's effect, 6 enemy
     * attacking, 7 then 2 leaving after defeat, 8 action menu, 9 choosing a target.
     */
    public int phase;

    /**
     * Fill of the player's timer bar. It drains by fallSpeed per frame in phase 1 and is refilled
     * to body.width - 2 after the player's attack.
     */
    public Rect border;

    public Rect body;

    /**
     * Per-frame drain of border, from the player's stat 11 and at least 1.
     */
    public int fallSpeed;

    public int colorYellow = 0xffff00;//Yellow color  黄色颜色

    public int colorGreen = 0x00ff00;//Green colour  绿色颜色

    public int colorBlue = 0x8888ff;//Blue colour
    public int colorCyan = 0x00ffff;//Cyan colour

    /**
     * Size of every bar outline; each fill is one pixel inside it, so it is 2 smaller in both
     * dimensions.
     */
    public int cellW = 30;

    public int cellH = 5;

    /**
     * Animation of the player's attack, drawn once per live particle; its frameDone ends a
     * particle in modes 17, 18 and 19.
     */
    public ActionPlayer effect;

    /**
     * Effect style picked at random in init from GameConfig.attackEffects and kept for the whole
     * battle; setupEffect and draw handle values 15 to 19.
     */
    public int mode;

    /**
     * The particle arrays are rebuilt by setupEffect for each attack. In mode 16, particleDX holds
     * a lifetime and particleDY counts up to it instead of moving.
     */
    public int particleCount;

    public boolean[] particleAlive;

    public int[] particleX;

    public int[] particleY;

    public int[] particleDX;

    public int[] particleDY;

    /**
     * Space kept above and below the lanes by laneYFor.
     */
    public int margin = 20;

    /**
     * Background image id picked at random, loaded in init and unloaded in dispose.
     */
    public int theme;

    /**
     * Lane targeted by the player. It is kept between attacks, so the next selection starts from
     * the previous target.
     */
    public int currentActor;

    /**
     * Screen bounds of the targeted or acting enemy from updateHitRect. It feeds the cyan target
     * outline, the mode 15 hit test and the stopping distance of a walking enemy.
     */
    public Rect hitRect;

    /**
     * Rewards summed from each defeated enemy's stats 12 and 15, added to the player only when the
     * last enemy falls.
     */
    public int gold = 0;

    public int score = 0;

    /**
     * Each method returns early, or returns 0, unless its guard equals the matching Keys.table
     * entry, so every guard must hold for the battle to run.
     */
    public static int setupGuard = 25478;

    public static int initGuard = 4400;

    public static int drawGuard = 14730;

    public static int moveGuard = 8204;

    public static int actorGuard = 41813;

    public static int disposeGuard = 46192;

    /**
     * Progress 0 to 3 through the first hidden key sequence; leftComboDone blocks it once it
     * completes.
     */
    public int comboStageLeft = 0;

    public boolean leftComboDone = false;

    public int comboStageRight = 0;

    public boolean rightComboDone = false;

    /**
     * Shared by both sequences: each accepted key resets it to 0, and each update call adds 80 for
     * every sequence in progress. At 2000 that sequence restarts, which is 25 calls without the
     * next key when only one sequence is running.
     */
    public int comboTimer;

    /**
     * The constructor runs init, so the player must already have a sprite and stats. A
     * non-negative actionId fixes a single enemy taken from GameConfig.questEnemyRoles; a negative one
     * picks random enemies.
     */
    public Game(Role player, int actionId) {
        this.player = player;
        init(actionId);
    }
    /** 初始化游戏界面 */
    private void init(int actionId) {
        if (initGuard != Keys.table[9]) {
            return;
        }
        int i;
        // The item kinds 14, 11 and 10 are the labelKinds values that update switches on.
        menu = new Dialog();
        menu.spacing = 0;
        menu.addImageItem(64, 0, 64, 1, (byte) 14);
        menu.addImageItem(64, 2, 64, 3, (byte) 11);
        menu.addImageItem(64, 4, 64, 5, (byte) 10);
        menu.setAlignment(36);
        menu.clipToScreen = false;
        i = GameConfig.themes.length;
        theme = GameConfig.themes[MathUtil.random(i)];
        ImageLoader.load(GameConfig.hudSheet);
        ImageLoader.load(theme);
        Rect r0 = player.sprite.currentBounds();
        boardX = GameConfig.screenWidth - r0.width;
        boardY = GameConfig.halfScreenHeight + (r0.height >> 1);

        r0 = ImageLoader.getRect(GameConfig.hudSheet, 0);
        hudX = GameConfig.screenWidth
                - r0.width;
        hudY = 0;
        r0 = ImageLoader.getRect(GameConfig.hudSheet, 1);

        hudMaxW = r0.width;
        hudH = r0.height;
        hudBarW = ImageLoader.getRect(GameConfig.hudSheet, 2).width;

        // Zero deltas leave the stats as they are, apart from clamping, and compute power so the
        // HUD fill is correct on the first draw.
        changeStats(0, 0);
        border = new Rect(boardX + 1, boardY + 1, cellW - 2, cellH - 2);
        body = new Rect(boardX, boardY, cellW, cellH);
        phase = 1;
        // Kept at least 1 so the player's bar always drains and tickTimer eventually opens the
        // menu.
        fallSpeed = MathUtil.scale(player.stats.getValue(((byte) 11)), 80, border.width, 100);
        if (fallSpeed == 0) {
            fallSpeed = 1;
        }
        player.sprite.play((byte) 3);
        // A quest enemy gives exactly one lane.
        if (actionId >= 0) {
            laneCount = 1;
        } else {
            laneCount = MathUtil.randomRange(1, 3);
        }
        // activeLanes must be set before the lane loop, because laneYFor divides by it.
        if (laneCount < 3) {
            activeLanes = laneCount;
        } else {
            activeLanes = 3;
        }
        actors = new Role[laneCount];
        laneY = new int[laneCount];
        actorStates = new byte[laneCount];
        bodyRects = new Rect[laneCount];
        slotRects = new Rect[laneCount];
        slotBase = new Rect[laneCount];
        frameRects = new Rect[laneCount];
        actorSpeeds = new int[laneCount];
        actorHit = new boolean[laneCount];
        actorX = new int[laneCount];
        actorY = new int[laneCount];
        actorFrames = new int[laneCount];

        // Each lane gets its own Role. With a quest id every lane uses the same role id; otherwise
        // each lane draws its own from enemyRoles.
        int n = 0;
        for (int j = 0; j < laneCount; j++) {
            if (actionId >= 0) {
                n = GameConfig.questEnemyRoles[actionId];
            } else {
                i = MathUtil.random(GameConfig.enemyRoles.length);
                n = GameConfig.enemyRoles[i];
            }
            actors[j] = new Role(n, 0, 0, 0);
            laneY[j] = laneYFor(j);
            actors[j].sprite.play((byte) 4);
            // Two bars stack at baseX: the life bar at laneY, and the timer bar one cell height
            // plus one pixel lower. Both fills start full.
            frameRects[j] = new Rect(baseX + 1, laneY[j] + 1, cellW - 2, cellH - 2);
            slotBase[j] = new Rect(baseX, laneY[j], cellW, cellH);
            bodyRects[j] = new Rect(baseX + 1, laneY[j] + 1 + cellH + 1, cellW - 2, cellH - 2);
            slotRects[j] = new Rect(baseX, laneY[j] + 1 + cellH, cellW, cellH);
            // Same scaling as the player's fallSpeed, including the minimum of 1.
            int cap = actors[j].stats.getValue((byte) 11);
            actorSpeeds[j] = MathUtil.scale(cap, 80, bodyRects[j].width, 100);
            if (actorSpeeds[j] == 0) {
                actorSpeeds[j] = 1;
            }
            actorHit[j] = false;
        }
        int k;
        // Only the first activeLanes lanes start charging.
        for (k = 0; k < activeLanes; k++) {
            actorStates[k] = 1;
        }
        i = GameConfig.attackEffects.length;
        k = MathUtil.random(i);
        mode = GameConfig.attackEffects[k];
        effect = new ActionPlayer(mode);
    }

    /**
     * A single lane sits at boardY, level with the player. Otherwise the screen height minus both
     * margins is split into activeLanes steps, and lane i sits at margin + (i + 1) * step. For
     * example, a height of 320 with 3 lanes gives step 93 and lanes at 113, 206 and 299.
     */
    private int laneYFor(int laneIdx) {
        if (initGuard != Keys.table[9]) {
            return 0;
        }
        if (activeLanes == 1) {
            return boardY;
        }
        int idx = laneIdx % activeLanes;
        int step = (GameConfig.screenHeight - (margin << 1)) / activeLanes;
        return margin + ((idx + 1) * step);
    }

    /**
     * Adds the deltas to the player's stats 2 and 4 (clamped to their maximums)
     * and returns the new value of stat 2.
     */
    public final int changeStats(int x0, int y0) {
        if (moveGuard != Keys.table[11]) {
            return 0;
        }
        // x starts as the delta, so when stat 3 is negative stat 2 is left alone and x0 itself is
        // returned.
        int x = x0;
        int max = player.stats.getValue((byte) 3);
        int value = player.stats.getValue((byte) 2);
        // Example: stat 2 = 30, stat 3 = 50, x0 = -40 gives -10, which is clamped to 0, stored and
        // returned; resetActor treats that 0 as the player's defeat.
        if (max >= 0) {
            value += x0;
            if (value < 0) {
                value = 0;
            }
            if (value > max) {
                value = max;
            }
            player.stats.setValue((byte) 2, value);
            x = value;
            power = MathUtil.scale(x, max, hudMaxW, 100);
        }
        // Stat 4 is clamped to 0 through stat 5 the same way, but affects neither the return value
        // nor the HUD.
        max = player.stats.getValue((byte) 5);
        value = player.stats.getValue((byte) 4);
        if (max >= 0) {
            value += y0;
            if (value < 0) {
                value = 0;
            }
            if (value > max) {
                value = max;
            }
            player.stats.setValue((byte) 4, value);
        }
        return x;
    }

    /**
     * Enemy counterpart of changeStats. It applies delta to the enemy's stat 2, clamped to 0..stat
     * 3, and resizes that lane's life bar. It returns the new stat 2, or the unchanged value if
     * stat 3 is negative.
     */
    private int changeEnemyLife(int actorIdx, int delta) {
        if (moveGuard != Keys.table[11]) {
            return 0;
        }
        int max = actors[actorIdx].stats.getValue((byte) 3);
        int value = actors[actorIdx].stats.getValue((byte) 2);
        int y = value;
        if (max >= 0) {
            value += delta;
            if (value < 0) {
                value = 0;
            }
            if (value > max) {
                value = max;
            }
            actors[actorIdx].stats.setValue((byte) 2, value);
            y = value;
            delta = max;
            // delta now holds the maximum, so the fill is the new life scaled against stat 3 over
            // the full inner width slotBase.width - 2.
            frameRects[actorIdx].width = MathUtil.scale(y, delta, slotBase[actorIdx].width - 2, 100);
        }
        return y;
    }

    /**
     * Releases the menu, both loaded images, every enemy role and the effect, then drops
     * references. draw and update read fields nulled here, so the battle must not be used
     * afterwards.
     */
    public final void dispose() {
        if (disposeGuard != Keys.table[13]) {
            return;
        }
        menu.release();
        ImageLoader.unload(GameConfig.hudSheet);
        ImageLoader.unload(theme);
        for (int i = 0; i < actors.length; i++) {
            actors[i].release();
            actors[i] = null;
        }
        actors = null;
        effect.dispose();
        effect = null;
        player = null;
        border = null;
        body = null;
        actorStates = null;
        bodyRects = null;
        slotRects = null;
        slotBase = null;
        frameRects = null;
        actorHit = null;
        actorFrames = null;
        particleAlive = null;
        particleDX = null;
        particleDY = null;
        hitRect = null;
    }

    /**
     * Called by draw only in phase 1, after the bars are painted. Example: a width of 28 with
     * fallSpeed 3 is -2 after ten calls, and the menu opens on the eleventh.
     */
    private void tickTimer() {
        if (actorGuard != Keys.table[12]) {
            return;
        }
        // Once the timer bar is empty, every lane not already removed (state 2) or fading out
        // (state 7) is frozen in state 6 while the action menu is shown.
        if (border.width <= 0) {
            for (int i = 0; i < activeLanes; i++) {
                if (actorStates[i] != 2 && actorStates[i] != 7) {
                    actorStates[i] = 6;
                }
            }
            phase = 8;
            return;
        }
        border.width = border.width - fallSpeed;
    }

    /**
     * Called by draw for each lane in state 1, after tickTimer. The first lane whose timer bar is
     * empty takes the turn, and the lanes it freezes are not updated for the rest of the frame.
     */
    private void updateActor(int ai) {
        if (actorGuard != Keys.table[12]) {
            return;
        }
        byte state = actorStates[ai];
        if (state == 2 || state == 7) {
            return;
        }
        // Phase 6 has no case in draw, so the player's bar stops draining until resetActor sets
        // phase 1 again.
        if (bodyRects[ai].width <= 0) {
            phase = 6;
            // hitRect now describes the acting enemy, so state 4's stopping distance uses that
            // enemy's width.
            updateHitRect(ai);
            // Roles 29 and 33 attack through the alternate sprite (a moving one from the lane, or
            // one playing at the player), role 32 plays an opening sequence before walking, and
            // all others walk straight at the player.
            switch (actors[ai].roleId) {
                case 29:
                    actorStates[ai] = 11;
                    actorX[ai] = baseX;
                    actorY[ai] = boardY - (player.sprite.currentBounds().height >> 1);
                    actors[ai].sprite.play((byte) 21);
                    actors[ai].sprite.reverse = true;
                    actors[ai].sprite.playAlt((byte) 25);
                    actors[ai].sprite.altReverse = true;
                    break;
                case 32:
                    actorStates[ai] = 10;
                    actorX[ai] = baseX;
                    actorY[ai] = laneY[ai];
                    actors[ai].sprite.play((byte) 32);
                    break;
                case 33:
                    actorStates[ai] = 12;
                    actorX[ai] = boardX + (player.sprite.currentBounds().width >> 1);
                    actorY[ai] = boardY;
                    actors[ai].sprite.play((byte) 21);
                    actors[ai].sprite.reverse = true;
                    actors[ai].sprite.playAlt((byte) 25);
                    actors[ai].sprite.altReverse = false;
                    break;
                default:
                    actorStates[ai] = 4;
                    actorX[ai] = baseX;
                    actorY[ai] = laneY[ai];
                    actors[ai].sprite.play((byte) 8);
                    break;
            }
            // Freezes every other remaining lane for the length of this attack.
            for (int i = 0; i < activeLanes; i++) {
                if (i != ai && actorStates[i] != 7 && actorStates[i] != 2) {
                    actorStates[i] = 6;
                }
            }
        } else {
            bodyRects[ai].width = bodyRects[ai].width - actorSpeeds[ai];
        }
    }

    /**
     * Wraps lane into 0..activeLanes-1 and returns it unless it is removed (state 2). Otherwise it
     * steps forward for step 1 or backward for step 0 until a lane is not removed, so at least one
     * lane must remain. With states [1, 2, 1], nextLane(1, 1) is 2 and nextLane(1, 0) is 0; lanes
     * in state 7 are not skipped.
     */
    private int nextLane(int lane, byte step) {
        if (actorGuard != Keys.table[12]) {
            return 0;
        }
        if (lane >= activeLanes) {
            lane = 0;
        }
        if (lane < 0) {
            lane = activeLanes - 1;
        }
        if (actorStates[lane] != 2) {
            return lane;
        }
        switch (step) {
            case 1:
                while (actorStates[lane] == 2) {
                    lane++;
                    if (lane >= activeLanes) {
                        lane = 0;
                    }
                }

                break;
            case 0:
                while (actorStates[lane] == 2) {
                    if (--lane < 0) {
                        lane = activeLanes - 1;
                    }
                }

                break;
        }
        return lane;
    }

    private void updateHitRect(int ai) {
        if (disposeGuard != Keys.table[13]) {
            return;
        }
        hitRect = null;
        Rect bounds = actors[ai].sprite.currentBounds();
        // Offsets the sprite's current bounds by the lane anchor (baseX, laneY).
        hitRect = new Rect(baseX + bounds.x, laneY[ai] + bounds.y, bounds.width, bounds.height);
    }

    /**
     * Called right after effect.setFrame(0) when an attack is confirmed. It turns the target into
     * state 3 and builds the particles that draw animates during phase 5.
     */
    private void setupEffect() {
        if (setupGuard != Keys.table[8]) {
            return;
        }
        int next = 2;
        byte seq;
        // Any result other than 0 takes the default branch, so one of sequences 25 and 26 always
        // plays.
        switch (next = MathUtil.random(2)) {
            case 0:
                seq = 25;
                player.sprite.play(seq);
                break;
            case 1:
            default:
                seq = 26;
                player.sprite.play(seq);
                break;
        }
        player.sprite.reverse = true;
        actorStates[currentActor] = 3;
        actorHit[currentActor] = false;
        // Mode 17 uses a single particle.
        particleCount = MathUtil.randomRange(1, 5);
        if (mode == 17) {
            particleCount = 1;
        }
        particleX = new int[particleCount];
        particleY = new int[particleCount];
        particleDX = new int[particleCount];
        particleDY = new int[particleCount];
        particleAlive = new boolean[particleCount];
        Rect bounds = actors[currentActor].sprite.currentBounds();
        switch (mode) {
            default:
                break;
            // Mode 15 starts near the player and flies left 10 to 15 pixels per frame; draw kills
            // it once it passes baseX.
            case 15:
                for (int n = 0; n < particleCount; n++) {
                    particleX[n] = boardX + MathUtil.random(8);
                    particleY[n] = MathUtil.randomRange(laneY[currentActor] + bounds.y, laneY[currentActor]);
                    particleDX[n] = -MathUtil.randomRange(10, 15);
                    particleAlive[n] = true;
                }
                effect.reverse = true;
                break;
            // Mode 16 sits on the enemy. particleDY starts at 0 in the fresh array and counts
            // frames up to the lifetime stored in particleDX.
            case 16:
                for (int n = 0; n < particleCount; n++) {
                    particleX[n] = MathUtil.randomRange(baseX + bounds.x, baseX + bounds.width);
                    particleY[n] = MathUtil.randomRange(laneY[currentActor] + bounds.y + (bounds.height >> 1), laneY[currentActor]);
                    particleDX[n] = MathUtil.randomRange(10, 15);
                    particleAlive[n] = true;
                }
                effect.reverse = true;
                break;
            // Mode 17 plays once at the lane anchor until the effect's frameDone.
            case 17:
                for (int n = 0; n < particleCount; n++) {
                    particleX[n] = baseX;
                    particleY[n] = laneY[currentActor];
                    particleAlive[n] = true;
                }
                effect.reverse = false;
                break;
            // Mode 18 drifts 2 left and 3 down each frame until frameDone.
            case 18:
                for (int n = 0; n < particleCount; n++) {
                    particleX[n] = MathUtil.randomRange(baseX + bounds.x, baseX + bounds.x + bounds.width);
                    particleY[n] = MathUtil.randomRange(laneY[currentActor] + bounds.y + (bounds.height >> 1), laneY[currentActor] - (bounds.height >> 1));
                    particleDX[n] = -2;
                    particleDY[n] = 3;
                    particleAlive[n] = true;
                }
                effect.reverse = false;
                break;
            // Mode 19 stays put until frameDone.
            case 19:
                for (int n = 0; n < particleCount; n++) {
                    particleX[n] = MathUtil.randomRange(baseX + bounds.x, baseX + bounds.x + bounds.width);
                    particleY[n] = MathUtil.randomRange(laneY[currentActor] + bounds.y + (bounds.height >> 1), laneY[currentActor]);
                    particleAlive[n] = true;
                }
                effect.reverse = false;
                break;
        }
    }

    /**
     * Per-frame input handler. Only phases 8 and 9 react to keys, and each branch returns after
     * one action, so at most one key is consumed per call.
     */
    public final void update() {
        if (setupGuard != Keys.table[8]) {
            return;
        }
        // These timers grow in every phase, and by 160 per call when both sequences are in
        // progress.
        if (!leftComboDone && comboStageLeft > 0) {
            comboTimer += 80;
            if (comboTimer >= 2000) {
                comboStageLeft = 0;
            }
        }
        if (!rightComboDone && comboStageRight > 0) {
            comboTimer += 80;
            if (comboTimer >= 2000) {
                comboStageRight = 0;
            }
        }
        if (phase == 8) {
            // hidden key sequences, each usable once per battle
            if (!leftComboDone) {
                // The first sequence needs keys 256, 1024, 16384 and 65536 in that order, each
                // while the previous stage holds. Completing it sets the player's stats 6 and 9 to
                // 1000.
                if (comboStageLeft == 0 && GameConfig.checkKey(256, true)) {
                    comboStageLeft = 1;
                    comboTimer = 0;
                    return;
                }
                if (comboStageLeft == 1 && GameConfig.checkKey(1024, true)) {
                    comboStageLeft = 2;
                    comboTimer = 0;
                    return;
                }
                if (comboStageLeft == 2 && GameConfig.checkKey(16384, true)) {
                    comboStageLeft = 3;
                    comboTimer = 0;
                    return;
                }
                if (comboStageLeft == 3 && GameConfig.checkKey(65536, true)) {
                    comboStageLeft = 0;
                    comboTimer = 0;
                    leftComboDone = true;
                    player.stats.setValue((byte) 6, 1000);
                    player.stats.setValue((byte) 9, 1000);
                    return;
                }
            }
            if (!rightComboDone) {
                if (comboStageRight == 0 && GameConfig.checkKey(65536, true)) {
                    comboStageRight = 1;
                    comboTimer = 0;
                    return;
                }
                if (comboStageRight == 1 && GameConfig.checkKey(16384, true)) {
                    comboStageRight = 2;
                    comboTimer = 0;
                    return;
                }
                if (comboStageRight == 2 && GameConfig.checkKey(256, true)) {
                    comboStageRight = 3;
                    comboTimer = 0;
                    return;
                }
                // The second sequence uses the same four keys in a different order. It adds 10000
                // to stat 14, calls levelUp, and re-runs changeStats(0, 0) so the HUD bar reflects
                // the changed stats.
                if (comboStageRight == 3 && GameConfig.checkKey(1024, true)) {
                    comboStageRight = 0;
                    comboTimer = 0;
                    rightComboDone = true;
                    player.stats.addValue((byte) 14, 10000);
                    player.levelUp();
                    changeStats(0, 0);
                    return;
                }
            }
            // The soft keys move the menu selection without leaving phase 8.
            if (GameConfig.checkSoftKey(0, true)) {
                menu.selectPrevious();
                return;
            }
            if (GameConfig.checkSoftKey(1, true)) {
                menu.selectNext();
                return;
            } else if ((GameConfig.checkKey(16, true))
                    || ((GameConfig.modeFlag == 0)
                    && (GameConfig.checkKey(32, true)))
                    || ((GameConfig.modeFlag != 0)
                    && (GameConfig.checkKey(64, true)))) {
                // Confirm is key 16, or 32 when modeFlag is 0 and 64 otherwise; in phase 9, the
                // other key of the 32 and 64 pair cancels.
                switch (menu.labelKinds[menu.selected]) {
                    case 10: {
                        GameLoop2.instance.buildStatusText();
                        GameLoop2.pushStates(GameLoop2.peekState(false), (byte) 25);
                        return;
                    }
                    // Breaks out to the final return, leaving the phase as it is.
                    case 11:
                        GameScreen.bag.setMode((byte) 0);
                        GameLoop2.pushStates(GameLoop2.peekState(false), (byte) 28);
                        break;
                    // activeLanes never shrinks, so target selection appears whenever the battle
                    // began with several lanes, even if one enemy is left. nextLane moves off a
                    // previous target that has been removed.
                    case 14:
                        if (activeLanes > 1) {
                            currentActor = nextLane(currentActor, (byte) 1);
                            updateHitRect(currentActor);
                            phase = 9;
                            return;
                        }
                        // With one lane there is nothing to choose, so the effect starts at once.
                        currentActor = 0;
                        updateHitRect(currentActor);
                        effect.setFrame(0);
                        setupEffect();
                        phase = 5;
                        return;
                }
            }
            return;
        }
        if (phase == 9) {

            // The soft keys step the target back or forward with wrap-around, skipping removed
            // lanes.
            if (GameConfig.checkSoftKey(0, true)) {
                currentActor = nextLane(currentActor - 1, (byte) 0);
                updateHitRect(currentActor);
                return;
            }
            if (GameConfig.checkSoftKey(1, true)) {
                currentActor = nextLane(currentActor + 1, (byte) 1);
                updateHitRect(currentActor);
                return;
            }
            if ((GameConfig.checkKey(16, true))
                    || ((GameConfig.modeFlag == 0)
                    && (GameConfig.checkKey(32, true)))
                    || ((GameConfig.modeFlag != 0)
                    && (GameConfig.checkKey(64, true)))) {
                // Rewinding the effect first makes sure frameDone refers to the new attack.
                effect.setFrame(0);
                setupEffect();
                phase = 5;
                return;
            }
            // Cancel returns to the menu; the lanes stay frozen in state 6.
            if (((GameConfig.modeFlag == 0)
                    && (GameConfig.checkKey(64, true)))
                    || ((GameConfig.modeFlag != 0)
                    && (GameConfig.checkKey(32, true)))) {
                phase = 8;
                return;
            }
        }
    }

    /**
     * Ends an enemy's attack. draw calls it when the attack animation (state 5), the projectile
     * (state 11) or the alternate animation (state 12) finishes.
     */
    private void resetActor(int actorIdx) {

        if (actorGuard != Keys.table[12]) {
            return;
        }
        int dmg = 0;
        // The enemy's damage against the player, shown at the player's anchor.
        dmg = actors[actorIdx].computeDamage(player);
        GameScreen.instance.damageNumbers.spawn(-dmg, boardX, boardY, 1, 0xffffff);
        int old = changeStats(-dmg, 0);
        int pow = old;
        // changeStats returning 0 means the player's life is gone.
        if (pow == 0) {
            phase = 7;
            bodyRects[actorIdx].width = slotRects[actorIdx].width - 2;
            player.stats.linkSlots();
            // The revive map and active flag are set for GameLoop2 before the battle leaves
            // through phase 7 and then 2.
            GameLoop2.mapId = GameConfig.reviveMapId;
            GameLoop2.active = true;
            for (int j = 0; j < activeLanes; j++) {
                if ((actorStates[j] != 2)
                        && (actorStates[j] != 7)) {
                    actorStates[j] = 6;
                    actors[j].sprite.play((byte) 4);
                    actors[j].sprite.playAlt((byte) 4);
                }
            }
            return;
        }
        // The player survived. Only this enemy's timer is refilled: the others keep their
        // progress, and the player's paused bar resumes where it stopped.
        phase = 1;
        player.sprite.play((byte) 3);
        bodyRects[actorIdx].width = slotRects[actorIdx].width - 2;
        for (int i = 0; i < activeLanes; i++) {
            if ((actorStates[i] != 2)
                    && (actorStates[i] != 7)) {
                actorStates[i] = 1;
                actors[i].sprite.play((byte) 4);
                actors[i].sprite.playAlt((byte) 4);
            }
        }
    }

    /**
     * Paints one frame and also advances the battle: background, player, phase parts, each lane by
     * its state, then the HUD and the menu on top.
     */
    public final void draw(Graphics g) {
        if (drawGuard != Keys.table[10]) {
            return;
        }
        boolean isSetup = false;
        boolean isEffect = false;
        boolean allDone = true;
        ImageLoader.drawFrame(g, theme, 0, 0, 0, 0);
        player.draw(g, -boardX, -boardY);
        switch (phase) {
            case 1: {
                ImageLoader.drawRect(g, border, colorBlue, true);
                ImageLoader.drawRect(g, body, colorYellow, false);
                tickTimer();
                break;
            }
            case 2: {
                // Returns before the lanes and HUD are drawn.
                GameLoop2.pushStates((byte) 18, (byte) 4);
                return;
            }
            case 5: {
                isEffect = true;
                break;
            }
            case 7: {
                // The next draw leaves the battle through case 2.
                phase = 2;
                player.sprite.play((byte) 17);
                break;
            }
            case 8: {
                isSetup = true;
                break;
            }
        }
        for (int i = 0; i < activeLanes; i++) {
            if (actorStates[i] == 2) {
                continue;
            }
            switch (actorStates[i]) {
                // A charging lane shows its life bar (green) and timer bar (blue), then
                // updateActor drains the timer.
                case 1: {
                    actors[i].draw(g, -baseX, -laneY[i]);
                    ImageLoader.drawRect(g, frameRects[i], colorGreen, true);
                    ImageLoader.drawRect(g, slotBase[i], colorYellow, false);
                    ImageLoader.drawRect(g, bodyRects[i], colorBlue, true);
                    ImageLoader.drawRect(g, slotRects[i], colorYellow, false);
                    updateActor(i);
                    break;
                }
                case 4: {
                    actors[i].draw(g, -actorX[i], -actorY[i]);
                    // Moves right by stat 10 per frame and stops once the enemy reaches a quarter
                    // of the acting enemy's width past boardX.
                    actorX[i] += actors[i].stats.getValue((byte) 10);
                    if (actorX[i] + (hitRect.width >> 2) > boardX) {
                        actors[i].sprite.play((byte) 21);
                        player.sprite.play((byte) 11);
                        actorStates[i] = 5;
                        break;
                    }
                    // Vertical movement runs only until x arrives, one direction per frame,
                    // clamped so it never overshoots. Example: y 100 toward boardY 130 with a step
                    // of 8 goes 108, 116, 124, then 130.
                    if (actorY[i] < boardY) {
                        actorY[i] += actors[i].stats.getValue((byte) 10);
                        if (actorY[i] > boardY) {
                            actorY[i] = boardY;
                        }
                        break;
                    }
                    if (actorY[i] > boardY) {
                        actorY[i] -= actors[i].stats.getValue((byte) 10);
                        if (actorY[i] < boardY) {
                            actorY[i] = boardY;
                        }
                    }
                    break;
                }
                case 5: {
                    actors[i].draw(g, -actorX[i], -actorY[i]);
                    // The attack hits when its animation finishes.
                    if (actors[i].sprite.frameDone) {
                        resetActor(i);
                        break;
                    }
                    break;
                }
                case 6: {
                    actors[i].draw(g, -baseX, -laneY[i]);
                    // In phase 9 the chosen target gets a cyan outline.
                    if (phase == 9 && hitRect != null && i == currentActor) {
                        ImageLoader.drawRect(g, hitRect, colorCyan, false);
                        break;
                    }
                    break;
                }
                case 7: {
                    // The counter is read before it increments, so the enemy is visible on 6 of 11
                    // frames; on the eleventh frame the counter reaches 11 and the lane is
                    // removed.
                    if (actorFrames[i]++ % 2 == 0) {
                        actors[i].draw(g, -baseX, -laneY[i]);
                    }
                    if (actorFrames[i] > 10) {
                        actorStates[i] = 2;
                        break;
                    }
                    break;
                }
                case 3: {
                    actors[i].draw(g, -baseX, -laneY[i]);
                    // The target only animates while phase 5 is on. allDone starts true, and any
                    // particle still running clears it.
                    if (isEffect) {
                        switch (mode) {
                            case 15: {
                                for (int j = 0; j < particleCount; j++) {
                                    if (particleAlive[j]) {
                                        effect.draw(g, particleX[j], particleY[j]);
                                        particleX[j] += particleDX[j];
                                        particleY[j] += particleDY[j];
                                        // Only mode 15 tests for a real hit, sweeping the particle
                                        // against hitRect along its step.
                                        if (!actorHit[i] && MathUtil.hitMoving(hitRect.x, hitRect.y, hitRect.width, hitRect.height, particleX[j], particleY[j], particleDX[j], 1)) {
                                            actorHit[i] = true;
                                            actors[i].sprite.play((byte) 12);
                                            actors[i].sprite.reverse = true;
                                        }
                                        if (particleX[j] < baseX) {
                                            particleAlive[j] = false;
                                        }
                                        allDone = false;
                                    }
                                }
                                break;
                            }
                            case 16: {
                                for (int j = 0; j < particleCount; j++) {
                                    if (particleAlive[j]) {
                                        effect.draw(g, particleX[j], particleY[j]);
                                        if (!actorHit[i]) {
                                            actorHit[i] = true;
                                            actors[i].sprite.play((byte) 12);
                                            actors[i].sprite.reverse = true;
                                        }
                                        // The counter is compared before it increments. With a
                                        // lifetime of 12, the particle survives comparisons 0
                                        // through 12 and dies on the fourteenth frame.
                                        if (particleDY[j]++ > particleDX[j]) {
                                            particleAlive[j] = false;
                                        }
                                        allDone = false;
                                    }
                                }
                                break;
                            }
                            case 17: {
                                for (int j = 0; j < particleCount; j++) {
                                    if (particleAlive[j]) {
                                        effect.draw(g, particleX[j], particleY[j]);
                                        if (!actorHit[i]) {
                                            actorHit[i] = true;
                                            actors[i].sprite.play((byte) 12);
                                            actors[i].sprite.reverse = true;
                                        }
                                        // In modes 17 and 19, the last live particle's frameDone
                                        // decides allDone.
                                        if (effect.frameDone) {
                                            particleAlive[j] = false;
                                            allDone = true;
                                        } else {
                                            allDone = false;
                                        }
                                    }
                                }
                                break;
                            }
                            case 18: {
                                for (int j = 0; j < particleCount; j++) {
                                    if (particleAlive[j]) {
                                        effect.draw(g, particleX[j], particleY[j]);
                                        if (!actorHit[i]) {
                                            actorHit[i] = true;
                                            actors[i].sprite.play((byte) 12);
                                            actors[i].sprite.reverse = true;
                                        }
                                        particleX[j] += particleDX[j];
                                        particleY[j] += particleDY[j];
                                        // Finished particles skip clearing allDone, so the effect
                                        // ends only when every particle has stopped.
                                        if (effect.frameDone) {
                                            particleAlive[j] = false;
                                            continue;
                                        }
                                        allDone = false;
                                    }
                                }
                                break;
                            }
                            case 19: {
                                for (int j = 0; j < particleCount; j++) {
                                    if (particleAlive[j]) {
                                        effect.draw(g, particleX[j], particleY[j]);
                                        if (!actorHit[i]) {
                                            actorHit[i] = true;
                                            actors[i].sprite.play((byte) 12);
                                            actors[i].sprite.reverse = true;
                                        }
                                        if (effect.frameDone) {
                                            particleAlive[j] = false;
                                            allDone = true;
                                        } else {
                                            allDone = false;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        // Once the effect is over, the player's bar refills and the timers resume.
                        if (allDone) {
                            border.width = body.width - 2;
                            phase = 1;
                            player.sprite.play((byte) 3);
                            for (int i2 = 0; i2 < activeLanes; i2++) {
                                if ((actorStates[i2] != 2)
                                        && (actorStates[i2] != 7)) {
                                    if (i2 == i) {
                                        int dmg = 0;
                                        // The player's damage against the target, shown at its
                                        // lane anchor.
                                        dmg = player.computeDamage(actors[i2]);
                                        GameScreen.instance.damageNumbers.spawn(-dmg, baseX, laneY[i], 1, 0xffffff);
                                        int mp = changeEnemyLife(i, -dmg);
                                        // A defeated target starts fading and banks its stats 12
                                        // and 15.
                                        if (mp <= 0) {
                                            actors[i2].sprite.play((byte) 4);
                                            actorStates[i2] = 7;
                                            actorFrames[i2] = 0;
                                            laneCount -= 1;
                                            gold += actors[i].stats.getValue((byte) 12);
                                            score += actors[i].stats.getValue((byte) 15);
                                            // When no enemies are left, the totals go to the
                                            // player and the battle ends.
                                            if (laneCount <= 0) {
                                                GameScreen.instance.addMessage(new StringBuffer("获得金钱").append(gold).toString());
                                                GameScreen.instance.addMessage(new StringBuffer("升级了!mygame.example分享").append(score).toString());
                                                // The banked totals are added to the player's stats
                                                // 12 and 14, and levelUp's result decides whether
                                                // the extra message is shown.
                                                player.stats.addValue((byte) 12, gold);
                                                player.stats.addValue((byte) 14, score);
                                                if (player.levelUp()) {
                                                    GameScreen.instance.addMessage(new StringBuffer("升级了!mygame.example分享").toString());
                                                }
                                                // -2 means no reward was attempted. A negative
                                                // result from add is shown as a full bag;
                                                // otherwise the granted item's name is shown.
                                                int gained = -2;
                                                // Quest indices 0, 1 and 2 each grant a fixed item.
                                                switch (GameLoop2.questIndex) {
                                                    case 0: {
                                                        gained = GameScreen.bag.add(35);
                                                        break;
                                                    }
                                                    case 1: {
                                                        gained = GameScreen.bag.add(36);
                                                        break;
                                                    }
                                                    case 2: {
                                                        gained = GameScreen.bag.add(37);
                                                        break;
                                                    }
                                                    default: {
                                                        // Outside the three fixed quest indices, there is a
                                                        // 30% chance, depending on randomRange, of one item.
                                                        // It is granted only if it is not yet owned, on its
                                                        // specific taskId and mapId, and only when the
                                                        // task's canTrigger check fails.
                                                        if (MathUtil.randomRange(0, 100) > 70) {
                                                            if ((!GameScreen.bag.has(31))
                                                                    && (GameScreen.taskId == 8)
                                                                    && (GameLoop2.mapId == 4)
                                                                    && (!GameScreen.instance.task.canTrigger(GameScreen.instance.player, GameScreen.instance.task.requiredId))) {
                                                                gained = GameScreen.bag.add(31);
                                                                break;
                                                            }
                                                            if ((!GameScreen.bag.has(33))
                                                                    && (GameScreen.taskId == 24)
                                                                    && (GameLoop2.mapId == 5)
                                                                    && (!GameScreen.instance.task.canTrigger(GameScreen.instance.player, GameScreen.instance.task.requiredId))) {
                                                                gained = GameScreen.bag.add(33);
                                                                break;
                                                            }
                                                            if ((!GameScreen.bag.has(34))
                                                                    && (GameScreen.taskId == 30)
                                                                    && (GameLoop2.mapId == 0)
                                                                    && (!GameScreen.instance.task.canTrigger(GameScreen.instance.player, GameScreen.instance.task.requiredId))) {
                                                                gained = GameScreen.bag.add(34);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }
                                                if (gained != -2) {
                                                    if (gained < 0) {
                                                        GameScreen.instance.addMessage("包位不够!");
                                                    } else {
                                                        // add returns a slot index, and getSlot uses it to
                                                        // look up the item name.
                                                        GameScreen.instance.addMessage(new StringBuffer("获得").append(GameScreen.bag.getSlot(gained).name).toString());
                                                    }
                                                }
                                                // The damage numbers are cleared before leaving, and
                                                // the return skips the rest of the frame, the HUD
                                                // included.
                                                GameScreen.instance.damageNumbers.clear();
                                                GameLoop2.pushStates((byte) 18, (byte) 4);
                                                return;
                                            }
                                            // Skips the reset below, so the defeated lane stays in
                                            // state 7.
                                            continue;
                                        }
                                    }
                                    // The other lanes, and a target that survived, go back to
                                    // charging.
                                    actorStates[i2] = 1;
                                    actors[i2].sprite.play((byte) 4);
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // Role 32 plays its opening sequence at the lane, then walks in state 4.
                case 10: {
                    actors[i].draw(g, -actorX[i], -actorY[i]);
                    if (actors[i].sprite.frameDone) {
                        actorStates[i] = 4;
                        actors[i].sprite.play((byte) 8);
                    }
                    break;
                }
                case 11: {
                    actors[i].draw(g, -baseX, -laneY[i]);
                    // The alternate sprite takes positive coordinates, unlike draw, and moves
                    // right by stat 10 per frame.
                    actors[i].sprite.drawAlt(g, actorX[i], actorY[i]);
                    actorX[i] += actors[i].stats.getValue((byte) 10);
                    if (actorX[i] + actors[i].sprite.altBounds().width > boardX) {
                        player.sprite.play((byte) 11);
                    }
                    // The attack lands once the projectile passes the player's right edge.
                    if (actorX[i] > boardX + player.sprite.currentBounds().width) {
                        resetActor(i);
                    }
                    break;
                }
                case 12: {
                    actors[i].draw(g, -baseX, -laneY[i]);
                    actors[i].sprite.drawAlt(g, actorX[i], actorY[i]);
                    // The player keeps reacting until the alternate animation ends, and then the
                    // attack lands.
                    if (actors[i].sprite.altDone) {
                        resetActor(i);
                        break;
                    }
                    player.sprite.play((byte) 11);
                    break;
                }
            }
        }
        // The HUD fill is clipped to the power width, then bar frame 2 and outer frame 0 are drawn
        // over it.
        ImageLoader.drawSprite(g, GameConfig.hudSheet, 1, hudX + GameConfig.hudFillX, hudY + GameConfig.hudFillY, power, hudH, 0);
        ImageLoader.drawFrame(g, GameConfig.hudSheet, 2, hudX + GameConfig.hudBarX, hudY + GameConfig.hudBarY, 0);
        ImageLoader.drawFrame(g, GameConfig.hudSheet, 0, hudX, hudY, 0);
        // The menu is drawn last so it stays above the HUD.
        if (isSetup) {
            menu.paint(g);
        }
    }
}
