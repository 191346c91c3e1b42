/*
 * Drives the game's staged loading screens from a state stack kept in GameLoop2: update peeks the
 * top state and runs one step of the matching loader, and most loaders move the shared stage
 * counter forward, so heavy work is split across frames. Once stage passes 100 the step is
 * finished: update resets stage, drops the progress images and runs System.gc(), then either pops
 * the state or, after entering a map or starting a game, pushes state 1. Loaders read and write
 * shared statics on GameScreen and GameLoop2, such as the map, player, task, chat, bag and saved
 * position. drawLoading paints the progress screen from the same stage value. Every method returns
 * at once unless phaseKeyA or phaseKeyB equals its Keys.table entry.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameLoop 游戏加载处理器，负责图片加载、存档加载、地图加载等资源初始化。
 * 
 * 该类处理游戏各个阶段的资源加载逻辑：
 * - 启动加载：显示进度条并预加载启动资源
 * - 存档加载：读取游戏进度、位置和物品
 * - 地图加载：初始化场景和角色数据
 * - 帮助显示：加载并显示帮助文本
 * - 菜单构建：初始化游戏菜单项
 */
public final class GameLoop {
    // ========== 加载状态字段 ==========
    
    /** 加载阶段，0-100 表示进度百分比 */
    public static int stage;
    
    /** 图片加载索引，累计加载的图片数量 */
    public static int imageIndex;
    
    /** 当前正在加载或已加载的单张图片 */
    public static Image image;
    
    /** 读档标志，读取存档时为 true，进入地图后复位 */
    public static boolean loaded;
    
    /** 加载进度条图片数组，用于显示加载进度 */
    public static Image[] images;
    
    // ========== 完整性校验字段 ==========
    
    /** 启动逻辑完整性校验值（应等于 Keys.table[18]） */
    public static int phaseKeyA;
    
    /** 加载流程完整性校验值（应等于 Keys.table[19]） */
    public static int phaseKeyB;

    // ========== 静态初始化 ==========
    
    static {
        // These fixed values are what the guards compare with Keys.table[18] (phaseKeyA) and
        // Keys.table[19] (phaseKeyB); while they differ, the guarded methods do nothing.
        phaseKeyA = 4960;
        phaseKeyB = 41552;
        // imageIndex is never reset in this class, so state 5 keeps counting upward from /0.png
        // across all its calls.
        imageIndex = 0;          // 图片加载索引初始化
        loaded = false;          // 读档标志初始化
    }

    // ========== Public API ==========

    /**
     * 更新加载逻辑
     * 
     * 根据当前游戏状态执行相应的加载任务。
     * 从 stage 状态获取当前需要执行的操作，处理完成后自动切换回下一个状态。
     */
    public static void update() {
        // Every loading step is skipped unless phaseKeyB equals Keys.table[19]. When it doesn't
        // match, stage never advances and the current state is never popped.
        if (phaseKeyB != Keys.table[19]) {
            return;
        }

        // 获取当前顶部状态并执行对应的加载逻辑
        switch (GameLoop2.peekState(true)) {
        // State 3 has no loader of its own and only counts stage up by 10 per update: from 0 it
        // reaches 110 on the 11th call and pops on the 12th, after releasing the progress images.
        // It returns before the shared end check below and leaves stage as it is.
        case 3:
            if (stage <= 100) {
                stage += 10;
            } else {
                images = null;
                System.gc();
                GameLoop2.popState();
                return;
            }
            break;

        case 9:  // 场景加载
            // changeMap, like most loaders here, sets stage above 100 on its last step, and the
            // check after the switch then finishes the state.
            changeMap();
            break;
        
        case 18: // 进入地图
            // State 18 does not pop when it is done: once enterMap drives stage past 100, stage is
            // reset and state 1 is pushed on top, and the return skips the shared pop below.
            enterMap();
            if (stage > 100) {
                stage = 0;
                images = null;
                System.gc(); // 执行垃圾回收
                // 进入状态 1
                GameLoop2.pushState((byte)1);
                return;
            }
            break;
        
        case 5:  // 逐张加载图片
            // The previous image is dropped before the next load, so only one of these images is
            // held at a time.
            if (image != null) {
                // 释放前一张图片
                image = null;
                System.gc();
            }
            // 加载下一张图片（从 0.png 开始递增）
            image = ImageLoader.load(new StringBuffer("/")
                    .append(imageIndex).append(".png").toString());
            // The path is built from imageIndex before the increment, e.g. imageIndex 2 loads
            // "/2.png" and leaves imageIndex at 3 for the next call.
            imageIndex++;
            
            // A null result ends the run and pushes the menu-building state 6 together with state
            // 11. Otherwise the state is popped after GameLoop2.recordTime(). Either way stage
            // goes back to 0, so the end check below never fires for state 5.
            if (image == null) {
                // 没有更多图片，转到菜单构建
                images = null;
                System.gc();
                GameLoop2.pushStates((byte)6, (byte)11);
            } else {
                // 继续加载下一张
                GameLoop2.recordTime();
                GameLoop2.popState();
            }
            stage = 0;
            break;

        case 6:  // 菜单构建
            buildMenu();
            break;

        
        case 10: // 帮助显示
            showHelp();
            break;

        case 14: // 开始游戏
            // States 14 and 30 are handled the same way: startGame runs, and when stage passes 100
            // state 1 is pushed instead of this state being popped.
            startGame();
            if (stage > 100) {
                images = null;
                System.gc(); // 执行垃圾回收
                // 进入状态 1
                GameLoop2.pushState((byte)1);
                stage = 0;
                return;
            }
            break;

        case 29: // 启动处理
            // runStartup reaches 110 after ten calls, and the end check below then pops state 29.
            runStartup();
            break;
        
        case 30: // 开始游戏
            startGame();
            if (stage > 100) {
                images = null;
                System.gc(); // 执行垃圾回收
                // 进入状态 1
                GameLoop2.pushState((byte)1);
                stage = 0;
                return;
            }
            break;
        case 13: // 菜单选择处理
            // handleMapExit pushes the next states and, except for kind 5, sets stage to 0, so in
            // those cases the end check below does not pop state 13.
            handleMapExit();
            break;
        }

        // This is the shared end of a loading step: a loader that pushed stage above 100 has its
        // state popped here, and stage returns to 0 for the next loader. The progress images are
        // dropped so drawLoading loads them again.
        if (stage > 100) {
            stage = 0;  // 重置加载阶段
            images = null;
            System.gc(); // 执行垃圾回收
            GameLoop2.popState();
        }
    }

    
    /**
     * 启动阶段处理
     * 
     * 在此阶段：
     * 1. 停止所有播放的音乐
     * 2. 初始化玩家角色
     * 3. 创建游戏对象
     */
    private static void runStartup() {
        // Stage runs 0, 20, 30, 40, 50, 60, then 70 to 110 through the default branch, ten calls
        // in all before update pops state 29. The player is built in one call and the Game that
        // takes it in the next, so the Role must exist before step 20 runs.
        if (phaseKeyA != Keys.table[18]) {
            return;
        }

        switch (stage) {
        case 0:
            // 第一步：停止所有音乐
            MusicPlayer.stop();
            // 创建玩家角色
            GameScreen.instance.player = new Role(GameConfig.roleData, 0, 0, 3, GameConfig.battleActions);
            stage = 20;
            break;
            
        case 20:
            // 创建游戏对象
            GameScreen.instance.battle = new Game(
                    GameScreen.instance.player,
                    GameLoop2.questIndex);
            stage = 30;
            break;
            
        case 30:
            if (GameScreen.instance.firstFrame) {
                MusicPlayer.play(2);
            }
            stage = 40;
            break;
            
        case 40:
            stage = 50;
            break;
            
        case 50:
            stage = 60;
            break;
            
        default:
            stage += 10;
            break;
        }
    }

    
    /**
     * 加载游戏存档
     * 从存储中读取游戏进度、位置、物品等信息
     */
    public static void loadSaveData() {
        // The save record is read in a fixed order: six ints (map id, heading, target tile X/Y,
        // target pixel X/Y), an int count followed by that many attribute ints, the task id, three
        // item ints, the bag title as UTF, then GameScreen.bagSize label ints. Whatever writes
        // "RPGLib" must use this same layout.
        if (phaseKeyB != Keys.table[19]) {
            return;
        }

        // 从存储中加载存档数据
        byte[] data = Storage.load("RPGLib");
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        
        // Any read failure jumps to the empty catch. Fields assigned before the failure keep their
        // loaded values and later ones keep their old values; for example, a record cut off inside
        // the bag list leaves a new, partly filled bag.
        try {
            // 加载各项游戏数据
            GameLoop2.mapId = dis.readInt();           // 地图 ID
            GameLoop2.heading = dis.readInt();         // 玩家朝向
            GameLoop2.targetTileX = dis.readInt();     // 目标地图 X 坐标
            GameLoop2.targetTileY = dis.readInt();     // 目标地图 Y 坐标
            GameLoop2.targetPixelX = dis.readInt();
            GameLoop2.targetPixelY = dis.readInt();
            
            // 加载玩家属性值数组
            int attributeCount = dis.readInt();
            int[] attributes = new int[attributeCount];
            for (int i = 0; i < attributes.length; i++) {
                attributes[i] = dis.readInt();
            }
            GameScreen.statValues = attributes;
            
            // 加载当前关卡 ID
            GameScreen.taskId = dis.readInt();
            
            // 加载玩家持有的物品（最多 3 个物品）
            Goods[] inventory = new Goods[3];
            for (int i = 0; i < inventory.length; i++) {
                int itemType = dis.readInt();
                // A negative item type marks an empty slot, and 0 or above is passed to Goods.
                if (itemType < 0) {
                    // 空位置，设为 null
                    inventory[i] = null;
                } else {
                    // 创建物品对象
                    inventory[i] = new Goods(itemType);
                }
            }
            GameScreen.goodsList = inventory;
            
            // 创建包裹对话框
            GameScreen.bag = new Dialog2(
                    dis.readUTF(),
                    GameScreen.bagSize,
                    new Rect(10, 10, GameConfig.screenWidth - 20, GameConfig.screenHeight - 20)
            );
            
            // 加载包裹中的物品
            for (int i = 0; i < GameScreen.bagSize; i++) {
                // Exactly GameScreen.bagSize ints are read here, so bagSize must match the value
                // used when the record was written. Negative ids are read but not added.
                int labelId = dis.readInt();
                if (labelId >= 0) {
                    GameScreen.bag.add(labelId);
                }
            }

            dis.close();
            bis.close();
        } catch (Exception e) {
            // 读档失败，继续执行（不中断游戏）
        }
    }

    /**
     * 开始游戏处理
     * 有存档时读取存档，否则加载新场景
     */
    private static void startGame() {
        // Only step 0 does real work. It chooses a path by whether the "RPGLib" record exists and
        // returns with stage still 0, so update's end checks do not fire on that call. The pushed
        // pair carries on the loading: states 18 and 4 for a save, or the new-game states 9 and 4
        // without one.
        if (phaseKeyA != Keys.table[18]) {
            return;
        }

        switch (stage) {
        case 0:
            // 检查是否存在存档
            if (Storage.exists("RPGLib")) {
                // 加载存档
                loaded = true;
                // loadSaveData fills the map id, heading and target tile that enterMap uses in its
                // step 20. loaded stays true until enterMap's step 50 clears it.
                loadSaveData();
                GameScreen.triggerId = -1;
                // 创建关卡对象
                Task task = new Task(GameScreen.taskId);
                GameScreen.instance.task = task;
                // 创建互动界面
                ChatView dialog = new ChatView();
                // The chat loads the task's event chat and then its description chat, the same
                // order used in enterMap and changeMap.
                dialog.load(task.eventChatId);
                dialog.load(task.descriptionChatId);
                GameScreen.instance.task = task;
                // 加载互动界面
                GameScreen.instance.chat = dialog;
                GameScreen.fieldMenu = new SlideMenu();
                // 转入进入地图（状态 18）
                GameLoop2.pushStates((byte)18, (byte)4);
                return;
            } else {
                // 没有存档，转到场景加载（状态 9）
                GameLoop2.pushStates((byte)9, (byte)4);
                return;
            }
        
        case 10:
            stage = 20;
            break;

        case 20:
            stage = 40;
            break;
            
        case 40:
            stage = 50;
            break;
            
        default:
            stage += 10;
            break;
        }
    }

    /**
     * 显示帮助信息
     * 从帮助文本文件加载内容并显示
     */
    private static void showHelp() {
        // Stage runs 0, 20, then up by 20 to 120. The help panel is built on the first call, and
        // update pops state 10 after the sixth call.
        if (phaseKeyA != Keys.table[18]) {
            return;
        }

        switch (stage) {
        case 0:
            // 从帮助文本文件加载并创建帮助对话框
            GameScreen.instance.helpPanel = new Dialog3(
                    "帮助",
                    "/help.txt",
                    new Rect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight)
            );
            stage = 20;
            break;

        default:
            stage += 20;
            break;
        }
    }

    /**
     * 加载场景数据
     * 初始化地图、角色位置等
     */
    private static void enterMap() {
        // Stage runs 0, 20, 40, 50, 60, 70, 80, then 90 to 110 through the default branch, nine
        // calls in all. After that, update's state 18 branch pushes state 1 instead of popping.
        if (phaseKeyB != Keys.table[19]) {
            return;
        }

        // 释放之前的游戏对象资源
        if (GameScreen.instance.battle != null) {
            // This runs on every call, not only step 0, so a Game object left over from runStartup
            // is disposed as soon as map entry starts.
            GameScreen.instance.battle.dispose();
            GameScreen.instance.battle = null;
            GameLoop2.instance.releaseResources();
        }

        switch (stage) {
        // Step 0 clears the image cache and loads the map whose path is "/maps/" plus
        // GameLoop2.mapId, e.g. mapId 3 gives "/maps/3".
        case 0:
            // 清除图片缓存
            ImageLoader.clearCache();
            // 停止背景音乐
            MusicPlayer.stop();
            // 创建新的场景对象
            GameMap map = new GameMap(
                    new StringBuffer("/maps/").append(GameLoop2.mapId).toString(),
                    GameLoop2.mapId
            );
            // 设置当前地图
            GameScreen.instance.map = map;
            stage = 20;
            break;

        case 20:
            // oldMap here and newMap below both read GameScreen.instance.map, which step 0 has
            // just replaced, so both branches place the player on the newly loaded map.
            GameMap oldMap = GameScreen.instance.map;
            
            // When GameLoop2.active is set, the saved position is ignored: the flag is cleared and
            // the player starts at the scene object found by indexOfKind(0, (byte) 2). If none is
            // found, index is negative and the start tile stays 0,0 with index byte 0.
            if (GameLoop2.active) {
                // 将角色定位到种类为 2 的场景对象处
                GameLoop2.active = false;
                GameMap newMap = GameScreen.instance.map;
                // 查找种类为 2 的场景对象
                int index = newMap.sceneData.indexOfKind(0, (byte) 2);
                short startX = 0;
                short startY = 0;
                byte startIndex = 0;
                
                // The Role gets pixel coordinates as tile times tile size, e.g. tile 5 with
                // tileWidth 16 starts at x 80.
                if (index >= 0) {
                    startX = newMap.sceneData.ys[index];
                    startY = newMap.sceneData.xs[index];
                    startIndex = (byte) newMap.sceneData.widths[index];
                }
                
                // 创建玩家角色
                Role player = new Role(
                        GameConfig.newGameRoleData,
                        startX * newMap.tileWidth,
                        startY * newMap.tileHeight,
                        startIndex
                );
                player.map = newMap;
                GameScreen.instance.player = player;
                newMap.placePlayer(startY, startX);
            } else {
                // 根据读档数据定位角色
                Role player = new Role(
                        GameConfig.roleData,
                        GameLoop2.targetTileX * oldMap.tileWidth,
                        GameLoop2.targetTileY * oldMap.tileHeight,
                        GameLoop2.heading
                );
                // In this branch the position comes from the save: the target tile and heading
                // read by loadSaveData, e.g. targetTileX 4 with tileWidth 16 gives x 64.
                player.map = oldMap;
                GameScreen.instance.player = player;
                oldMap.placePlayer(GameLoop2.targetTileY, GameLoop2.targetTileX);
            }

            stage = 40;
            break;

        case 40:
            // 启动地图
            GameScreen.instance.map.start();
            stage = 50;
            break;

        // loaded is cleared at this step, so it is true only between startGame's save path and
        // here.
        case 50:
            // 复位读档标志并播放地图音乐
            loaded = false;
            if (GameScreen.instance.firstFrame) {
                MusicPlayer.play(1);
            }
            stage = 60;
            break;

        // Each object is created only when it is missing. The save path in startGame has already
        // built the task, chat and field menu; otherwise they are built here from
        // GameScreen.taskId.
        case 60:
            // 创建关卡对象（如果不存在）
            if (GameScreen.instance.task == null) {
                GameScreen.instance.task = new Task(GameScreen.taskId);
            }
            
            // 创建互动界面（如果不存在）
            if (GameScreen.instance.chat == null) {
                GameScreen.instance.chat = new ChatView();
                GameScreen.instance.chat.load(GameScreen.instance.task.eventChatId);
                GameScreen.instance.chat.load(GameScreen.instance.task.descriptionChatId);
            }

            // 创建游戏设置菜单（如果不存在）
            if (GameScreen.fieldMenu == null) {
                GameScreen.fieldMenu = new SlideMenu();
            }
            stage = 70;
            break;

        case 70:
            stage = 80;
            break;

        default:
            stage += 10;
            break;
        }
    }

    /**
     * 场景变更处理
     * 加载起始地图并重新初始化角色、关卡和包裹
     */
    private static void changeMap() {
        // This starts a new game on GameConfig.firstMapId in steps 0, 10, 20, 30, 40, 50 and 60,
        // then the default branch carries stage from 70 to 110. update pops state 9 after the
        // eleventh call.
        if (phaseKeyB != Keys.table[19]) {
            return;
        }

        // map is used only in step 0; it is declared here because all switch cases share one
        // scope.
        GameMap map = null;
        
        switch (stage) {
        case 0:
            // 停止所有音乐
            MusicPlayer.stop();
            // 创建新场景对象
            map = new GameMap(
                    new StringBuffer("/maps/").append(GameConfig.firstMapId).toString(),
                    GameConfig.firstMapId
            );

            // 清除所有旧地图对象
            while (GameScreen.instance.map != null) {
                // The new map is built before the old one is released, so both are held briefly.
                // The loop body runs once, since it sets the field to null.
                GameScreen.instance.map.release();
                GameScreen.instance.map = null;
                System.gc();
            }
            GameScreen.instance.map = map;
            stage = 10;
            break;

        case 10:
            // 清除旧关卡对象
            while (GameScreen.instance.task != null) {
                GameScreen.instance.task = null;
                System.gc();
            }
            // 初始化场景数据
            GameScreen.taskId = 0;
            // Setting taskId to 0 before the Task is created makes a new game always start from
            // screen 0.
            GameScreen.triggerId = -1;
            Task task = new Task(GameScreen.taskId);
            GameScreen.instance.task = task;

            // 清除旧互动界面对象
            while (GameScreen.instance.chat != null) {
                // The old chat is disposed only after the new Task exists, and the new ChatView
                // then loads that task's event chat and description chat.
                GameScreen.instance.chat.dispose();
                GameScreen.instance.chat = null;
                System.gc();
            }
            ChatView dialog = new ChatView();
            dialog.load(task.eventChatId);
            dialog.load(task.descriptionChatId);
            GameScreen.instance.chat = dialog;
            stage = 20;
            break;

        case 20:
            // 清除旧角色
            while (GameScreen.instance.player != null) {
                // The old player is released before the new Role is built from
                // GameConfig.newGameRoleData at the map's first kind 2 object. If there is none,
                // the start tile is 0,0.
                GameScreen.instance.player.release();
                GameScreen.instance.player = null;
                System.gc();
            }
            
            // 查找种类为 2 的场景对象作为起点
            GameMap newMapData = GameScreen.instance.map;
            int index = newMapData.sceneData.indexOfKind(0, (byte) 2);
            short startX = 0;
            short startY = 0;
            byte startIndex = 0;
            
            if (index >= 0) {
                startX = newMapData.sceneData.ys[index];
                startY = newMapData.sceneData.xs[index];
                startIndex = (byte) newMapData.sceneData.widths[index];
            }
            
            // 创建新玩家角色
            Role player = new Role(
                    GameConfig.newGameRoleData,
                    startX * newMapData.tileWidth,
                    startY * newMapData.tileHeight,
                    startIndex
            );
            player.map = newMapData;
            GameScreen.instance.player = player;
            newMapData.placePlayer(startY, startX);
            stage = 30;
            break;

        case 30:
            // 清除旧包裹对话框
            while (GameScreen.bag != null) {
                // The bag title is the player's stat key 0 followed by "的包裹", so this step needs
                // the Role created in step 20.
                GameScreen.bag.clear();
                GameScreen.bag = null;
                System.gc();
            }
            // 创建新包裹对话框
            GameScreen.bag = new Dialog2(
                    new StringBuffer()
                        .append(GameScreen.instance.player.stats.getKey((byte) 0))
                        .append("的包裹")
                        .toString(),
                    GameScreen.bagSize,
                    new Rect(10, 10, GameConfig.screenWidth - 20, GameConfig.screenHeight - 20)
            );
            stage = 40;
            break;

        case 40:
            // 创建游戏设置菜单
            GameScreen.fieldMenu = new SlideMenu();
            stage = 50;
            break;

        case 50:
            // 启动新场景
            GameScreen.instance.map.start();
            stage = 60;
            break;

        case 60:
            // 播放地图音乐
            if (GameScreen.instance.firstFrame) {
                MusicPlayer.play(1);
            }
            stage = 70;
            break;

        default:
            stage += 10;
            break;
        }
    }

    /**
     * Turns the choice made in the selection menu into the next loading states: the selected
     * item's label kind picks which states to push, and the menu is released first. The kinds
     * handled, 0, 1, 2, 4 and 5, are the same values buildMenu passes as the last argument of
     * addImageItem.
     */
    private static void handleMapExit() {
        if (phaseKeyB != Keys.table[19]) {
            return;
        }

        int mode = 0;
        
        // 获取选中的菜单项的按钮类型
        Dialog pauseMenu = GameScreen.instance.selectionMenu;
        // The kind is read before release(), because the menu is not used after that.
        mode = pauseMenu.labelKinds[pauseMenu.selected];
        // 释放菜单
        pauseMenu.release();
        GameScreen.instance.selectionMenu = null;
        System.gc();
        
        // 根据按钮类型切换到相应状态
        switch (mode) {
        // Kinds 0, 1 and 2 push the new-game, start and help states, each paired with state 4,
        // then reach the stage reset below. Kinds not listed only reset stage.
        case 0:
            // 场景加载
            GameLoop2.pushStates((byte)9, (byte)4);
            break;
        case 1:
            // 开始游戏
            GameLoop2.pushStates((byte)14, (byte)4);
            break;
        case 2:
            // 显示帮助
            GameLoop2.pushStates((byte)10, (byte)4);
            break;
        // Kind 4 pushes state 3, the counting state in update, and resets stage. Kind 5 pushes
        // menu building again and returns without touching stage.
        case 4:
            GameLoop2.pushStates((byte)3, (byte)4);
            stage = 0;
            return;
        case 5:
            // 重新构建菜单
            GameLoop2.pushStates((byte)6, (byte)11);
            return;
        default:
            break;
        }
        stage = 0;
    }

    /**
     * 构建菜单项
     */
    private static void buildMenu() {
        // The menu is built one item per call: step 0 creates the Dialog, steps 10 to 50 each add
        // one image item, and the default branch carries stage from 60 to 110. update pops state 6
        // after the eleventh call.
        if (phaseKeyA != Keys.table[18]) {
            return;
        }

        // menu is read before the switch, so at step 0 it still holds the previous menu or null.
        // It is used only from step 10 onward, after step 0 has stored the new Dialog.
        Dialog menu = GameScreen.instance.selectionMenu;
        
        switch (stage) {
        case 0:
            // 创建菜单对话框
            Dialog dialog = new Dialog();
            dialog.setAlignment(3);
            GameScreen.instance.selectionMenu = dialog;
            stage = 10;
            break;

        case 10:
            // 添加菜单项（类型 0）
            menu.addImageItem(
                    GameConfig.menuImages,
                    6, GameConfig.menuImages, 0,
                    (byte)0
            );
            stage = 20;
            break;

        case 20:
            // 添加菜单项（类型 1）
            menu.addImageItem(
                    GameConfig.menuImages,
                    7, GameConfig.menuImages, 1,
                    (byte)1
            );
            stage = 30;
            break;

        case 30:
            // 添加菜单项（类型 2）
            menu.addImageItem(
                    GameConfig.menuImages,
                    10, GameConfig.menuImages, 4,
                    (byte)2
            );
            stage = 40;
            break;

        case 40:
            // 添加菜单项（类型 5）
            menu.addImageItem(
                    GameConfig.menuImages,
                    9, GameConfig.menuImages, 3,
                    (byte)5
            );
            stage = 50;
            break;

        case 50:
            // 添加菜单项（类型 4）
            menu.addImageItem(
                    GameConfig.menuImages,
                    11, GameConfig.menuImages, 5,
                    (byte)4
            );
            stage = 60;
            break;

        default:
            stage += 10;
            break;
        }
    }

    /**
     * 绘制加载界面
     * 显示进度条和加载提示
     * 
     * @param g 图形上下文
     */
    public static void drawLoading(Graphics g) {
        // The progress screen is painted from stage, except in states 5, 7 and 17, where nothing
        // is drawn.
        if (phaseKeyA != Keys.table[18]) {
            return;
        }

        // 根据当前状态决定是否绘制加载界面
        int currentState = GameLoop2.peekState(true);
        
        switch (currentState) {
        case 5:
        case 7:
        case 17:
            // 不在这些状态下绘制加载界面
            return;
        default:
            break;
        }

        // 初始化加载界面图片
        if (images == null) {
            // The three images are loaded lazily and kept until update nulls images at the end of
            // a loading step, so each new loading screen loads them again.
            images = new Image[3];
            images[0] = ImageLoader.load("/loadtext.png");  // 加载文本
            images[1] = ImageLoader.load("/logo2.png");     // 加载 Logo
            images[2] = ImageLoader.load("/logo2a.png");    // 加载 Logo 背景
        }

        // 填充黑色背景
        g.setColor(0);
        // The screen is cleared to black every frame before the layers are drawn.
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        
        // 绘制进度条背景
        g.setColor(255, 255, 255);  // 白色
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the image is centred on
        // (halfScreenWidth, halfScreenHeight + 12).
        g.drawImage(images[2], GameConfig.halfScreenWidth, GameConfig.halfScreenHeight + 12, 3);
        
        // 绘制进度条（圆形）
        g.setColor(0);  // 黑色
        // The arc box is the image size, placed at (screenWidth - width) >> 1, e.g. 240 and 100
        // give 70, because subtraction binds before the shift. It starts at angle 0 with an extent
        // of 270 minus MathUtil.scale of stage, and is filled in black over the image.
        g.fillArc(
                GameConfig.screenWidth - images[2].getWidth() >> 1,
                (GameConfig.screenHeight - images[2].getHeight() >> 1) + 12,
                images[2].getWidth(),
                images[2].getHeight(),
                0,
                270 - MathUtil.scale(stage, 100, 270, 100)
        );
        
        // 绘制 Logo
        g.drawImage(images[1], GameConfig.halfScreenWidth, GameConfig.halfScreenHeight, 3);
        
        // 绘制进度百分比
        g.setColor(255, 100, 0);  // 橙色
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP. The text sits a quarter of the logo width
        // right of halfScreenWidth, e.g. 20 pixels for an 80-pixel logo, and reads like "40%".
        g.drawString(
                new StringBuffer()
                    .append(stage)
                    .append("%")
                    .toString(),
                GameConfig.halfScreenWidth + (images[1].getWidth() >> 2),
                GameConfig.halfScreenHeight + 38,
                17
        );
    }
}
