/*
 * Runs the game's main loop on its own thread, giving each 80 ms frame to a handler chosen by the
 * current state code in stateHistory. The handlers read keys through GameConfig and drive the
 * field (walking, portals, encounters, talking to actors), the field menu, the bag, shops, task
 * events, text panels, the option menu and saving. They change screens only through pushState,
 * pushStates and popState. Most shared data lives in static fields here or on GameScreen, so a
 * handler writes values such as the target map and tile into these fields before releaseResources
 * clears the scene.
 */
package unnamed;

import Ast2Game.GameLet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class GameLoop2
implements Runnable
{
    /**
     * The MIDlet-side object that is told to destroy itself and notifyDestroyed once run leaves
     * its loop.
     */
    public GameLet gameLet;
    /**
     * The screen whose map, player, chat, task, panels and menus the handlers read and replace;
     * run repaints it every frame.
     */
    public GameScreen game;
    /**
     * Set by the constructor to the most recently built loop.
     */
    public static GameLoop2 instance;
    /**
     * Start of the wait in state 5; recordTime sets it, and run compares the time since then
     * against stateTimeout.
     */
    public static long lastTickTime;
    /**
     * State stack: index 0 is the current state, index 1 the one beneath it, and index 2 is
     * shifted only when state 2 is pushed or popped. It starts as all zeros until the constructor
     * pushes.
     */
    public static byte[] stateHistory=new byte[3];
    /**
     * Milliseconds state 5 waits after lastTickTime before switching to state 4.
     */
    public static long stateTimeout=1500L;
    /**
     * mapId, the target tiles, heading and the target pixels are written just before the scene is
     * released, so they outlive the player and map objects. This class reads back only mapId, in
     * the questIndex check.
     */
    public static int mapId;
    public static int targetTileY;
    public static int targetTileX;
    public static int heading;
    public static int targetPixelX;
    public static int targetPixelY;
    /**
     * 0 to 2 when an encounter starts under one of three task conditions in updateWalk, otherwise
     * -1.
     */
    public static int questIndex;
    public static boolean active;
    /**
     * Set only when pushState receives state 2.
     */
    public static boolean resumePending;
    /**
     * Milliseconds of walking counted by rollEncounter, 80 per moving frame to match the frame
     * length in run.
     */
    public int idleTimer=0;
    /**
     * Walking time needed before an encounter; it starts at 4000 and is redrawn from 4000 to 8000
     * after each encounter.
     */
    public int idleThreshold=4000;
    
    // Each method runs only while its value matches the entry in Keys.table
    public static int integrityKey0 = 46192;
    public static int integrityKey1 = 32745;
    public static int integrityKey2 = 35387;
    public static int integrityKey3 = 10713;
    public static int integrityKey4 = 41813;
    public static int integrityKey5 = 20776;
    public static int integrityKey6 = 36711;
    public static int integrityKey7 = 46192; 
    
    
    /**
     * Stores the screens, publishes the instance, seeds the state stack and only then starts the
     * loop thread, so run never sees an empty stack. pushStates(5, 4) leaves stateHistory as {4,
     * 5, 0}.
     */
    public GameLoop2(GameLet gameLet, GameScreen game) {
    	this.gameLet = gameLet;
    	this.game = game;
    	instance = this;
    	pushStates((byte) 5, (byte) 4);
    	(new Thread(this)).start();
	}
    
    /**
     * Runs one handler per frame until the current state becomes 3, then destroys the app. If its
     * integrity check fails, the thread ends at once without destroying the app.
     */
    public final void run() {
    	if(integrityKey4 != Keys.table[4]) return;
    	while(stateHistory[0] != 3) {
    		long start = System.currentTimeMillis();
    		// peekState(false) returns the current state. A failed check inside it yields 0, which
    		// matches no case, so the frame only repaints and sleeps.
    		switch(GameLoop2.peekState(false)) {
    		case 1:
    		case 9:
    			// Clears soundOn once 3000 ms or more have passed since GameScreen.lastFrameTime.
    			if(GameScreen.soundOn && System.currentTimeMillis() - GameScreen.lastFrameTime >= 3000L) {
    				GameScreen.soundOn = false;
    			}
    			updateWalk();
    			break;
    		case 4:
    			GameLoop.update();
    			break;
    		// Waits here until stateTimeout has passed since lastTickTime, then pushes 5 and 4 so
    		// that state 4 runs with 5 beneath it.
    		case 5:
    			if(System.currentTimeMillis() - lastTickTime >= stateTimeout) {
    				pushStates((byte) 5, (byte) 4);
    			}
    			break;
    		case 6:
    			handleSelectionMenu();
    			break;
    		case 10:
    			handleDialogInput();
    			break;
    		case 11:
    			handleMenuSelect();
    			break;
    		case 22:
    			handleEventInput();
    			break;
    		case 23:
    			openShopMenu();
    			break;
    		case 24:
    			handleMenuInput();
    			break;
    		case 25:
    			handleStatusInput();
    			break;
    		case 26:
    			handleTaskInput();
    			break;
    		case 27:
    			handleShopInput();
    			break;
    		case 28:
    			handleItemInput();
    			break;
    		case 29:
    			game.battle.update();
    			break;
    		case 30:
    			handleInfoInput();
    			break;
    		case 31:
    			handleMessageInput();
    			break;
    		case 32:
    			handleSelection();
    			break;
    		}

    		// Repaints every frame whatever the state, even when the handler changed nothing.
    		game.repaint();
    		long elapsed;
    		// Keeps frames about 80 ms apart. If the work took 30 ms, it sleeps 50 ms; if the work
    		// took 80 ms or more, it does not sleep.
    		if((elapsed = System.currentTimeMillis() - start) < 80L) {
    			try {
    				Thread.sleep(80L - elapsed);
    			} catch (Exception ignored) {

    			}
    		}
    	}

    	// Reached only after some handler or other code sets stateHistory[0] to 3.
    	this.gameLet.destroyApp(true);
    	this.gameLet.notifyDestroyed();
    }
    
    /**
     * Starts the stateTimeout wait used by state 5.
     */
    public static void recordTime() {
		if(integrityKey6 != Keys.table[6]) return;
        lastTickTime = System.currentTimeMillis();
     }
    /**
     * Handles the shop's opening text. On confirm, and only once chat.advance() reports the text
     * finished, it opens the screen named by chat.current.action. Any other action value, including
     * 0, pops back.
     */
    private void openShopMenu() {
    	if(integrityKey2 != Keys.table[2]) return;
		// index is reused, first as the entry count and then as the loop counter.
		int index = 0;
		if((GameConfig.checkKey(16, true) || GameConfig.checkKey(4096, true) || GameConfig.checkKey(2, true)) && this.game.chat.advance()) {
			// The four shop cases below differ only in the title string; action 6 instead opens
			// the bag in mode 2.
			if(this.game.chat.current.action != 0) {
				switch(this.game.chat.current.action) {
				case 6:
					GameScreen.bag.setMode((byte)2);
					// pushStates(peekState(true), 28) replaces the current shop-text state with 28
					// and keeps the state beneath it. From {23, 1} it gives {28, 1}, so backing
					// out of the bag returns to state 1, not to this text.
					pushStates(GameLoop2.peekState(true), (byte)28);
					return;
				case 9:
					if(this.game.activeScreen != null) {
						this.game.activeScreen.clear();
						this.game.activeScreen = null;
					}

					// Mode 0 treats range as an inclusive pair of ids: range {3, 7} gives 7 - 3 +
					// 1 = 5 entries, ids 3 through 7. Mode 1 adds every id listed in range.
					switch(this.game.chat.current.mode) {
					case 0:
						index = this.game.chat.current.range[1] - this.game.chat.current.range[0] + 1;
						this.game.activeScreen = new Dialog2("\u80f8\u7532\u5e97", index, new Rect(10, 10, GameConfig.screenWidth - 20, GameConfig.screenHeight - 20));

						for(index = this.game.chat.current.range[0]; index <= this.game.chat.current.range[1]; ++index) {
							this.game.activeScreen.add(index);
						}
						break;
					case 1:
						this.game.activeScreen = new Dialog2("\u80f8\u7532\u5e97", this.game.chat.current.range.length, new Rect(10, 10, GameConfig.screenWidth - 20, GameConfig.screenHeight - 20));
						this.game.activeScreen.add(this.game.chat.current.range);
					}

					// Mode 1 is the only activeScreen mode in which handleShopInput buys.
					this.game.activeScreen.setMode((byte)1);
					pushStates(GameLoop2.peekState(true), (byte)27);
					return;
				case 17:
					if(this.game.activeScreen != null) {
						this.game.activeScreen.clear();
						this.game.activeScreen = null;
					}

					switch(this.game.chat.current.mode) {
					case 0:
						index = this.game.chat.current.range[1] - this.game.chat.current.range[0] + 1;
						this.game.activeScreen = new Dialog2("\u6b66\u5668\u5e97", index, new Rect(10, 10, GameConfig.screenWidth - 20, GameConfig.screenHeight - 20));

						for(index = this.game.chat.current.range[0]; index <= this.game.chat.current.range[1]; ++index) {
							this.game.activeScreen.add(index);
						}
						break;
					case 1:
						this.game.activeScreen = new Dialog2("\u6b66\u5668\u5e97", this.game.chat.current.range.length, new Rect(10, 10, GameConfig.screenWidth - 20, GameConfig.screenHeight - 20));
						this.game.activeScreen.add(this.game.chat.current.range);
					}

					this.game.activeScreen.setMode((byte)1);
					pushStates(GameLoop2.peekState(true), (byte)27);
					return;
				case 33:
					if(this.game.activeScreen != null) {
						this.game.activeScreen.clear();
						this.game.activeScreen = null;
					}

					switch(this.game.chat.current.mode) {
					case 0:
						index = this.game.chat.current.range[1] - this.game.chat.current.range[0] + 1;
						this.game.activeScreen = new Dialog2("\u6742\u8d27\u5e97", index, new Rect(10, 10, GameConfig.screenWidth - 20, GameConfig.screenHeight - 20));

						for(index = this.game.chat.current.range[0]; index <= this.game.chat.current.range[1]; ++index) {
							this.game.activeScreen.add(index);
						}
						break;
					case 1:
						this.game.activeScreen = new Dialog2("\u6742\u8d27\u5e97", this.game.chat.current.range.length, new Rect(10, 10, GameConfig.screenWidth - 20, GameConfig.screenHeight - 20));
						this.game.activeScreen.add(this.game.chat.current.range);
					}

					this.game.activeScreen.setMode((byte)1);
					pushStates(GameLoop2.peekState(true), (byte)27);
					return;
				case 65:
					if(this.game.activeScreen != null) {
						this.game.activeScreen.clear();
						this.game.activeScreen = null;
					}

					switch(this.game.chat.current.mode) {
					case 0:
						index = this.game.chat.current.range[1] - this.game.chat.current.range[0] + 1;
						this.game.activeScreen = new Dialog2("\u9a6c\u5e97", index, new Rect(10, 10, GameConfig.screenWidth - 20, GameConfig.screenHeight - 20));

						for(index = this.game.chat.current.range[0]; index <= this.game.chat.current.range[1]; ++index) {
							this.game.activeScreen.add(index);
						}
						break;
					case 1:
						this.game.activeScreen = new Dialog2("\u9a6c\u5e97", this.game.chat.current.range.length, new Rect(10, 10, GameConfig.screenWidth - 20, GameConfig.screenHeight - 20));
						this.game.activeScreen.add(this.game.chat.current.range);
					}

					this.game.activeScreen.setMode((byte)1);
					pushStates(GameLoop2.peekState(true), (byte)27);
					return;
				}
			}

			popState();
		}
		
    }
    /**
     * Uses or equips the goods in bag slot slot on role. A non-negative findUnmetIndex means a
     * requirement is unmet, and its entry in Roles.names is shown in the message.
     */
    private void useItem(Role role, int slot) {
    	if(integrityKey6 != Keys.table[6]) return;
		Goods goods;
		if((goods = GameScreen.bag.getSlot(slot)) == null) {
			return;
		} else {
			int missing;
			if((missing = goods.findUnmetIndex(this.game.player)) >= 0) {
				this.game.addMessage(new StringBuffer(String.valueOf(Roles.names[missing])).append("\u4e0d\u591f!").toString());
			} else {
				// Kind 1 is consumed and its slot emptied. Kinds 2 to 4 swap into equipment slots
				// 0 to 2, and whatever swapItem returns goes back into the bag slot, so the slot
				// stays filled when something was already equipped. Any other kind changes nothing
				// but still marks the bag dirty.
				switch(goods.kind) {
				case 1:
					goods.applyEffects(role);
					GameScreen.bag.slots[slot] = null;
					// When the state beneath the bag is 29, the one run hands to battle.update,
					// the battle is told to refresh its stats.
					if(GameLoop2.peekState(true) == 29) {
						this.game.battle.changeStats(0, 0);
					}
					break;
				case 2:
					GameScreen.bag.slots[slot] = role.swapItem((byte)0, goods);
					role.restore();
					break;
				case 3:
					GameScreen.bag.slots[slot] = role.swapItem((byte)1, goods);
					role.restore();
					break;
				case 4:
					GameScreen.bag.slots[slot] = role.swapItem((byte)2, goods);
					role.restore();
					break;
				}

				// count drops only when the slot really emptied, so a swap that returned an item
				// keeps the count.
				if(GameScreen.bag.slots[slot] == null) {
					--GameScreen.bag.count;
				}

				GameScreen.bag.dirty = true;
			}
		}
	}
    
    /**
     * Bag screen, state 28. Soft keys 0, 1, 2 and 4 move the cursor in directions 0 to 3. With
     * modeFlag 0, key 32 selects and key 64 backs out; any other modeFlag swaps the two keys, and
     * the same rule holds in the other handlers.
     */
    private void handleItemInput() {
    	if(integrityKey3 != Keys.table[3]) return;
    	if(GameConfig.checkSoftKey(0, true)) {
    		GameScreen.bag.moveCursor((byte)0);
    	} else if(GameConfig.checkSoftKey(1, true)) {
    		GameScreen.bag.moveCursor((byte)1);
    	} else if(GameConfig.checkSoftKey(2, true)) {
    		GameScreen.bag.moveCursor((byte)2);
    	} else if(GameConfig.checkSoftKey(4, true)) {
    		GameScreen.bag.moveCursor((byte)3);
    	} else if((GameConfig.modeFlag == 0 && GameConfig.checkKey(32, true)) || (GameConfig.modeFlag != 0 && GameConfig.checkKey(64, true))) {
    		int selected = GameScreen.bag.selected;
    		Goods goods = GameScreen.bag.slots[selected];
    		// Mode 0 uses the item. Mode 2 adds the goods' weight to stat 12, the stat that
    		// purchases subtract from and task bonuses add to, then removes it from the bag.
    		switch(GameScreen.bag.mode) {
    		case 0:
    			this.useItem(game.player, selected);
    			break;
    		case 2:
    			if(goods != null) {
    				this.game.player.stats.addValue((byte)12, goods.weight);
    				GameScreen.bag.removeSlot(selected);
    				GameScreen.bag.dirty = true;
    			}
    		}
    	} else if((GameConfig.modeFlag == 0 && GameConfig.checkKey(64, true)) || (GameConfig.modeFlag != 0 && GameConfig.checkKey(32, true))) {
    		GameScreen.bag.dirty = true;
    		popState();
    	}
    }
    /**
     * State 11, a yes/no choice pushed by the option menu. Key 32 sets firstFrame and key 64
     * clears it; clearing it also stops the music.
     */
    private void handleMenuSelect() {
    	 if(integrityKey1 != Keys.table[1]) return;
    	int i=0;
        if(GameConfig.checkKey(32, true)){
         	game.firstFrame=true;
            i=1;
        }
        else if(GameConfig.checkKey(64, true)){
             game.firstFrame=false;
            i=1;
        }
        if(i!=0 && !game.firstFrame)
        	MusicPlayer.stop();
        if(i!=0) {
        	 // Acts on the state beneath. For 1 or 9 it pops straight back. For 6 it pops once; a
        	 // second pop then leaves the current state at 6 as well, because a plain pop copies
        	 // the previous entry without shifting it. Any other state returns and stays in 11.
        	 switch(GameLoop2.peekState(true)) {
        	 case 1:
        	 case 9:
                 break;
        	 case 6:
                 if(game.selectionMenu==null)
                 {
                 	// Without a selection menu it goes to state 4 with 6 beneath it instead of
                 	// popping.
                 	pushStates((byte)6, (byte)4);
                 	return;
                 }
                 popState();
                 break;
        	 default:
        		 return;
        	 }
        	 // Music starts again only if the choice was 32 and no player is running.
        	 if(game.firstFrame && MusicPlayer.player == null){ 
        		 MusicPlayer.play(1);
        	 }
        	 popState();
        }
    }
  
    /**
     * Shop screen. Buying is refused while the bag holds bagSize items or more.
     */
    private void handleShopInput() {
		if(integrityKey4 != Keys.table[4]) return;
    	// cursor is the selected index in activeScreen's slots.
    	int cursor = 0;
		if(GameConfig.checkSoftKey(0, true)) {
			this.game.activeScreen.moveCursor((byte)0);
		} else if(GameConfig.checkSoftKey(1, true)) {
			this.game.activeScreen.moveCursor((byte)1);
		} else if(GameConfig.checkSoftKey(2, true)) {
			this.game.activeScreen.moveCursor((byte)2);
		} else if(GameConfig.checkSoftKey(4, true)) {
			this.game.activeScreen.moveCursor((byte)3);
		} else if((GameConfig.modeFlag == 0 && GameConfig.checkKey(32, true)) || (GameConfig.modeFlag != 0 && GameConfig.checkKey(64, true))) {
			if(GameScreen.bag.count >= GameScreen.bagSize) {
				this.game.addMessage("\u5305\u4f4d\u4e0d\u591f!");
			} else {
				cursor = this.game.activeScreen.selected;
				Goods goods = this.game.activeScreen.slots[cursor];
				switch(this.game.activeScreen.mode) {
				case 1:
					if(goods != null) {
						int result;
						// The return value of addValue decides the result: -2 means the price was
						// taken and the goods' id goes into the bag, -1 does nothing, and any
						// other value is an index into Roles.names for the shortfall message.
						switch(result = this.game.player.stats.addValue((byte)12, -goods.price)) {
						case -2:
							GameScreen.bag.add(goods.id);
							this.game.activeScreen.dirty = true;
							break;
						case -1:
							break;
						default:
							this.game.addMessage(new StringBuffer(String.valueOf(Roles.names[result])).append("\u4e0d\u591f!").toString());
						}
					}
					break;
				}
			}
		} else if((GameConfig.modeFlag == 0 && GameConfig.checkKey(64, true)) || (GameConfig.modeFlag != 0 && GameConfig.checkKey(32, true))) {
			this.game.activeScreen.dirty = true;
			popState();
		}
	
	}
    /**
     * Status panel, state 25. Soft keys 0 and 1 turn pages. Only the select key closes it, and the
     * panel is nulled so buildStatusText builds a fresh one next time.
     */
    private void handleStatusInput() {
    	if(integrityKey6 != Keys.table[6]) return;
		if(GameConfig.checkSoftKey(0, true)) {
			this.game.statusPanel.prevPage();
		} else if(GameConfig.checkSoftKey(1, true)) {
			this.game.statusPanel.nextPage();
		} else if((GameConfig.modeFlag == 0 && GameConfig.checkKey(32, true)) || (GameConfig.modeFlag != 0 && GameConfig.checkKey(64, true))) {
			this.game.statusPanel.reset();
			this.game.statusPanel = null;
			popState();
		}
	
	}
    
    /**
     * Task panel, state 26, handled like the status panel. handleMenuInput builds a new Dialog3
     * each time it is opened.
     */
    private void handleTaskInput() {
    	if(integrityKey2 != Keys.table[2]) return;
		if(GameConfig.checkSoftKey(0, true)) {
			this.game.taskPanel.prevPage();
		} else if(GameConfig.checkSoftKey(1, true)) {
			this.game.taskPanel.nextPage();
		} else if((GameConfig.modeFlag == 0 && GameConfig.checkKey(32, true)) || (GameConfig.modeFlag != 0 && GameConfig.checkKey(64, true))) {
			this.game.taskPanel.reset();
			this.game.taskPanel = null;
			popState();
		}
	
	}
	
	/**
	 * Help panel, state 10. Closing does not pop; it moves to state 4 with 6 beneath it.
	 */
	private void handleDialogInput() {
		if(integrityKey3 != Keys.table[3]) return;
		if(GameConfig.checkSoftKey(0, true)) {
			this.game.helpPanel.prevPage();
		} else if(GameConfig.checkSoftKey(1, true)) {
			this.game.helpPanel.nextPage();
		} else if(GameConfig.modeFlag == 0 && GameConfig.checkKey(32, true)) {
			this.game.helpPanel.reset();
			this.game.helpPanel = null;
			pushStates((byte)6, (byte)4);
		} else if(GameConfig.modeFlag != 0 && GameConfig.checkKey(64, true)) {
			this.game.helpPanel.reset();
			this.game.helpPanel = null;
			pushStates((byte)6, (byte)4);
		}
	
	}
	/**
	 * Info panel, state 30. Closing moves to state 4 with 30 beneath it, so the same state comes
	 * back after state 4.
	 */
	private void handleInfoInput() {
		if(integrityKey0 != Keys.table[0]) return;
		if(GameConfig.checkSoftKey(0, true)) {
			this.game.infoPanel.prevPage();
		} else if(GameConfig.checkSoftKey(1, true)) {
			this.game.infoPanel.nextPage();
		} else if(GameConfig.modeFlag == 0 && GameConfig.checkKey(32, true)) {
			this.game.infoPanel.reset();
			this.game.infoPanel = null;
			pushStates((byte)30, (byte)4);
		} else if(GameConfig.modeFlag != 0 && GameConfig.checkKey(64, true)) {
			this.game.infoPanel.reset();
			this.game.infoPanel = null;
			pushStates((byte)30, (byte)4);
		}
	
	}
	/**
	 * State 31 shares infoPanel with state 30, but closing moves to state 4 with 6 beneath it.
	 */
	private void handleMessageInput() {
		if(integrityKey1 != Keys.table[1]) return;
		if(GameConfig.checkSoftKey(0, true)) {
			this.game.infoPanel.prevPage();
		} else if(GameConfig.checkSoftKey(1, true)) {
			this.game.infoPanel.nextPage();
		} else if(GameConfig.modeFlag == 0 && GameConfig.checkKey(32, true)) {
			this.game.infoPanel.reset();
			this.game.infoPanel = null;
			pushStates((byte)6, (byte)4);
		} else if(GameConfig.modeFlag != 0 && GameConfig.checkKey(64, true)) {
			this.game.infoPanel.reset();
			this.game.infoPanel = null;
			pushStates((byte)6, (byte)4);
		}
	
	}
	/**
	 * Event text. The first confirm after the text finishes only marks the task done. The next
	 * confirm pays the rewards and either loads the next event or pops.
	 */
	private void handleEventInput() {
		if(integrityKey1 != Keys.table[1]) return;
		int index = 0;
		// Keys 16, 4096 and 2 act only once chat.advance() returns true.
		if((GameConfig.checkKey(16, true) || GameConfig.checkKey(4096, true) || GameConfig.checkKey(2, true)) && this.game.chat.advance()) {
			if(this.game.task.done) {
				// Both chats of the finished task are unloaded before the bag check, so a retry
				// after a full bag runs with them already unloaded.
				this.game.chat.unload(this.game.task.eventChatId);
				this.game.chat.unload(this.game.task.descriptionChatId);
				int added;
				// A full bag stops payout before the required goods and the bonus are handled. The
				// task stays done, so the next confirm tries again.
				if((added = GameScreen.bag.addItems(this.game.task.rewardItems)) == -1) {
					this.game.addMessage("\u5305\u4f4d\u4e0d\u591f!");
					popState();
					return;
				}

				if(added > 0) {
					this.game.addMessage("\u83b7\u5f97\u4e86\u7269\u54c1!");
				}

				if(this.game.task.reqGoods != null) {
					for(index = 0; index < this.game.task.reqGoods.length; ++index) {
						// Each required goods entry is handed to bag.giveItem after the reward
						// items were added.
						GameScreen.bag.giveItem(this.game.task.reqGoods[index]);
					}
				}

				if(this.game.task.bonus > 0) {
					this.game.addMessage(new StringBuffer("\u83b7\u5f97\u91d1\u94b1").append(this.game.task.bonus).toString());
				} else if(this.game.task.bonus < 0) {
					// The deduction message appends the bonus as it is, minus sign included.
					this.game.addMessage(new StringBuffer("\u6263\u9664\u91d1\u94b1").append(this.game.task.bonus).toString());
				}

				// The bonus, positive or negative, is applied to stat 12.
				this.game.player.stats.addValue((byte)12, this.game.task.bonus);
				// When the next event applies at once, the state stays 22 so that event follows
				// without leaving this screen.
				if(this.loadNextEvent()) {
					return;
				}
			} else {
				// The pop below follows, and because done is now set, updateWalk's first check no
				// longer reopens this event. The payout branch runs only when state 22 is entered
				// again while the task is done.
				this.game.task.done = true;
			}

			popState();
		}
	
	}
	/**
	 * Field menu, state 24. Soft keys 2 and 4 move the selection, and the back key sets the menu
	 * to state 3. Confirm acts only while fieldMenu.state is 2.
	 */
	private void handleMenuInput() {
		if(integrityKey1 != Keys.table[1]) return;
		if(GameConfig.checkSoftKey(2, true)) {
			GameScreen.fieldMenu.moveSelection(true);
		} else if(GameConfig.checkSoftKey(4, true)) {
			GameScreen.fieldMenu.moveSelection(false);
		} else if((GameConfig.modeFlag == 0 && GameConfig.checkKey(64, true)) || (GameConfig.modeFlag != 0 && GameConfig.checkKey(32, true))) {
			GameScreen.fieldMenu.setState((byte)3);
        } else if((GameConfig.modeFlag == 0 && GameConfig.checkKey(32, true)) || (GameConfig.modeFlag != 0 && GameConfig.checkKey(64, true)) || GameConfig.checkKey(16, true) || GameConfig.checkKey(4096, true)) {
			// Each choice replaces state 24 with the new screen's state but keeps the state
			// beneath, so closing that screen returns to the field.
			if(GameScreen.fieldMenu.state == 2) {
				switch(GameScreen.fieldMenu.selected) {
				case 0:
					this.buildStatusText();
					GameScreen.fieldMenu.setState((byte)0);
					pushStates(GameLoop2.peekState(true), (byte)25);
					return;
				case 1:
					GameScreen.bag.setMode((byte)0);
					pushStates(GameLoop2.peekState(true), (byte)28);
					return;
				case 2:
					// When toggleStance returns false, the switch breaks and the frame falls
					// through to the state-0 check below.
					if(this.game.player.toggleStance()) {
						mapId = this.game.map.mapId;
						heading = this.game.player.direction;
						targetPixelX = this.game.player.posX;
						targetPixelY = this.game.player.posY;
						// Tile indexes are rounded up: pixel x 50 with tileWidth 16 gives 50 / 16
						// = 3, remainder 2, so tile 4.
						targetTileX = targetPixelX / this.game.map.tileWidth;
						if(targetPixelX % this.game.map.tileWidth != 0) {
							++targetTileX;
						}

						targetTileY = targetPixelY / this.game.map.tileHeight;
						if(targetPixelY % this.game.map.tileHeight != 0) {
							++targetTileY;
						}

						// Releases the scene only after the position has been read from player and
						// map, because both are set to null.
						this.releaseResources();
						// Moves to state 4 with 18 beneath it.
						pushStates((byte)18, (byte)4);
						return;
					}
					break;
				case 3:
					this.game.taskPanel = new Dialog3("\u4efb\u52a1", this.game.chat.getChat(this.game.task.descriptionChatId).text, new Rect(10, 10, GameConfig.screenWidth - 20, GameConfig.screenHeight - 20), 5);
					GameScreen.fieldMenu.setState((byte)0);
					pushStates(GameLoop2.peekState(true), (byte)26);
					return;
				case 4:
					// The option menu is built once and then reused while it is not null. Its
					// label kinds 12, 5 and 4 are the values handleSelection switches on.
					if(this.game.optionMenu == null) {
						this.game.optionMenu = new Dialog();
						this.game.optionMenu.addItem(GameConfig.optionMenuSheet, 0, (byte)12);
						this.game.optionMenu.addItem(GameConfig.optionMenuSheet, 1, (byte)5);
						this.game.optionMenu.addItem(GameConfig.optionMenuSheet, 2, (byte)4);
						this.game.optionMenu.setAlignment(3);
					}

					GameScreen.fieldMenu.setState((byte)0);
					pushStates(GameLoop2.peekState(true), (byte)32);
					return;
				}
			}
		}

		// Pops on any frame in which fieldMenu.state is 0, whoever set it.
		if(GameScreen.fieldMenu.state == 0) {
			popState();
		}
	
	}
	
	 /**
	  * Builds the status panel text as name:value entries ending in '|', skipping any role that
	  * indexOfRole cannot find (a negative index). Role 0 shows stats.keys rather than values.
	  * Pairs 2/3, 4/5 and 14/15 are shown as value/value, for example name:30/50|.
	  */
	 public final void buildStatusText() {
		 if(integrityKey7 != Keys.table[7]) return;
		  	if(this.game.statusPanel!=null)
	        	this.game.statusPanel=null;
	  		StringBuffer buffer = new StringBuffer();
	        int i = 0;
	        if((i = Roles.indexOfRole((byte)0)) >= 0) {
	            buffer.append(Roles.names[i]);
	            buffer.append(':');
	            buffer.append(this.game.player.stats.keys[i]);
	            buffer.append('|');
	        }
	        if((i = Roles.indexOfRole((byte)12)) >= 0) {
	            buffer.append(Roles.names[i]);
	            buffer.append(':');
	            buffer.append(this.game.player.stats.values[i]);
	            buffer.append('|');
	        }
	        if((i = Roles.indexOfRole((byte)1)) >= 0) {
	            buffer.append(Roles.names[i]);
	            buffer.append(':');
	            buffer.append(this.game.player.stats.values[i]);
	            buffer.append('|');
	        }
	        if((i = Roles.indexOfRole((byte)2)) >= 0) {
	            buffer.append(Roles.names[i]);
	            buffer.append(':');
	            buffer.append(this.game.player.stats.values[i]);
	            buffer.append('/');
	            i = Roles.indexOfRole((byte)3);
	            buffer.append(this.game.player.stats.values[i]);
	            buffer.append('|');
	        }
	        if((i=Roles.indexOfRole((byte)4)) >= 0) {
	            buffer.append(Roles.names[i]);
	            buffer.append(':');
	            buffer.append(this.game.player.stats.values[i]);
	            buffer.append('/');
	            i=Roles.indexOfRole((byte)5);
	            buffer.append(this.game.player.stats.values[i]);
	            buffer.append('|');
	        }
	        if((i=Roles.indexOfRole((byte)14)) >= 0) {
	            buffer.append(Roles.names[i]);
	            buffer.append(':');
	            buffer.append(this.game.player.stats.values[i]);
	            buffer.append('/');
	            i=Roles.indexOfRole((byte)15);
	            buffer.append(this.game.player.stats.values[i]);
	            buffer.append('|');
	        }
	        if((i=Roles.indexOfRole((byte)6)) >= 0) {
	            buffer.append(Roles.names[i]);
	            buffer.append(':');
	            buffer.append(this.game.player.stats.values[i]);
	            buffer.append('|');
	        }
	        if((i=Roles.indexOfRole((byte)9)) >= 0) {
	            buffer.append(Roles.names[i]);
	            buffer.append(':');
	            buffer.append(this.game.player.stats.values[i]);
	            buffer.append('|');
	        }
	        this.game.statusPanel = new Dialog3("\u72b6\u6001", buffer.toString(), new Rect(10, 10, GameConfig.screenWidth - 20, GameConfig.screenHeight -20), 5);
	    }
	 
	 
	/**
	 * Option menu, state 32. Soft keys 0 and 1 move the selection, and the back key releases the
	 * menu and pops. Confirm acts on the label kind of the selected item.
	 */
	private void handleSelection() {
		if(integrityKey5 != Keys.table[5]) return;
		if(GameConfig.checkSoftKey(0, true)) {
			this.game.optionMenu.selectPrevious();
		} else if(GameConfig.checkSoftKey(1, true)) {
			this.game.optionMenu.selectNext();
		} else if((GameConfig.modeFlag == 0 && GameConfig.checkKey(64, true)) || (GameConfig.modeFlag != 0 && GameConfig.checkKey(32, true))) {
			this.game.optionMenu.release();
			this.game.optionMenu = null;
			popState();
		} else if((GameConfig.modeFlag == 0 && GameConfig.checkKey(32, true)) || (GameConfig.modeFlag != 0 && GameConfig.checkKey(64, true)) || GameConfig.checkKey(16, true) || GameConfig.checkKey(4096, true)) {
			int index = 0;
			switch(this.game.optionMenu.labelKinds[this.game.optionMenu.selected]) {
			// Kind 4 releases the menu, clears the whole game through resetToMenu, and moves to
			// state 4 with 6 beneath it.
			case 4:
				this.game.optionMenu.release();
				this.game.optionMenu = null;
				this.resetToMenu();
				pushStates((byte)6, (byte)4);
				break;
			case 5:
				// Kind 5 keeps the option menu and moves to state 11 with 1 beneath it, so the
				// choice returns to state 1 rather than to this menu.
				pushStates((byte)1, (byte)11);
				return;
			case 12:
				index = 0;
				mapId = this.game.map.mapId;
				heading = this.game.player.direction;
				targetPixelX = this.game.player.posX;
				targetPixelY = this.game.player.posY;
				targetTileX = targetPixelX / this.game.map.tileWidth;
				if(targetPixelX % this.game.map.tileWidth != 0) {
					++targetTileX;
				}

				targetTileY = targetPixelY / this.game.map.tileHeight;
				if(targetPixelY % this.game.map.tileHeight != 0) {
					++targetTileY;
				}

				// Save layout, in this order: mapId, heading, tile x and y, pixel x and y, the count
				// of statValues followed by each value, taskId, 3 equipped ids (-1 if empty),
				// the bag label, then bagSize bag ids (-1 if empty). Any reader has to follow the
				// same order.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);

				// If any write or the save fails, the failure message is shown, and the state is
				// still popped below.
				try {
					out.writeInt(mapId);
					out.writeInt(heading);
					out.writeInt(targetTileX);
					out.writeInt(targetTileY);
					out.writeInt(targetPixelX);
					out.writeInt(targetPixelY);
					int length = GameScreen.statValues.length;
					out.writeInt(length);

					for(int i = 0; i < length; ++i) {
						out.writeInt(GameScreen.statValues[i]);
					}

					out.writeInt(GameScreen.taskId);

					Goods goods;
					for(index = 0; index < 3; ++index) {
						if((goods = this.game.player.items[index]) == null) {
							out.writeInt(-1);
						} else {
							out.writeInt(goods.id);
						}
					}

					out.writeUTF(GameScreen.bag.label);

					for(index = 0; index < GameScreen.bagSize; ++index) {
						if((goods = GameScreen.bag.getSlot(index)) == null) {
							out.writeInt(-1);
						} else {
							out.writeInt(goods.id);
						}
					}

					// The buffer is saved before the streams are closed. A ByteArrayOutputStream
					// holds its bytes in memory, so toByteArray already has everything written.
					Storage.save("RPGLib", bytes.toByteArray());
					out.close();
					bytes.close();
					GameScreen.instance.addMessage("\u4fdd\u5b58\u6210\u529f!share.example\u5206\u4eab");
				} catch (Exception e) {
					GameScreen.instance.addMessage("\u4fdd\u5b58\u5931\u8d25");
				}
				System.gc();
				popState();
				return;
			}
		}
	
	
	}
	 /**
	  * Frees the scene objects: map, player, option menu, chat, activeScreen and fieldMenu. The
	  * bag, goodsList, statValues, task and taskId are left alone, so they survive a map change or
	  * battle. Callers must read the player and map before calling it.
	  */
	 public final void releaseResources() {
		 if(integrityKey0 != Keys.table[0]) return;
	        if(this.game.map != null)
	        {
	        	this.game.map.release();
	        	this.game.map = null;
	        }
	        if(this.game.player != null)
	        {
	        	this.game.player.release();
	        	this.game.player = null;
	        }
	        if(this.game.optionMenu != null)
	        {
	        	this.game.optionMenu.release();
	        	this.game.optionMenu = null;
	        }
	        if(this.game.chat!=null){
	        	this.game.chat.dispose();
	        	this.game.chat=null;
	        }
	        if(this.game.activeScreen != null)
	        {
	        	this.game.activeScreen.clear();
	        	this.game.activeScreen = null;
	        }
	        if(GameScreen.fieldMenu != null)
	        {
	        	GameScreen.fieldMenu.dispose();
	        	GameScreen.fieldMenu=null;
	        }
	        System.gc();
	 }
	 /**
	  * Clears everything releaseResources does except the option menu, which its caller has
	  * already released. It also clears the bag, the three goodsList entries, statValues, the task
	  * and the images, and stops the music.
	  */
	 private void resetToMenu() {
		 if(integrityKey1 != Keys.table[1]) return;
	        MusicPlayer.stop();
	        if(GameScreen.bag != null)
	        {
	        	GameScreen.bag.clear();
	        	GameScreen.bag = null;
	        }
	        if(GameScreen.goodsList != null)
	        {
	            for(int i=0;i<3;i++)
	            {
	                if(GameScreen.goodsList[i] != null)
	                {
	                	GameScreen.goodsList[i].clear();
	                	GameScreen.goodsList[i] = null;
	                }
	            }
	            GameScreen.goodsList = null;
	        }
	        GameScreen.statValues = null;
	        if(GameScreen.fieldMenu != null)
	        {
	        	GameScreen.fieldMenu.dispose();
	        	GameScreen.fieldMenu=null;
	        }
	        if(this.game.map != null)
	        {
	        	this.game.map.release();
	        	this.game.map = null;
	        }
	        if(this.game.player != null)
	        {
	        	this.game.player.release();
	        	this.game.player = null;
	        }
	        if(this.game.task != null)
	        	this.game.task = null;
	        if(this.game.chat!=null){
	        	this.game.chat.dispose();
	        	this.game.chat=null;
	        }
	        if(this.game.activeScreen != null)
	        {
	        	this.game.activeScreen.clear();
	        	this.game.activeScreen = null;
	        }
	        ImageLoader.release();
	        System.gc();
	    }
	 
	 /**
	  * State 6 only moves the selection or resets Dialog through soft key 8; choosing an entry is
	  * left to other code.
	  */
	 private void handleSelectionMenu() {
		 if(integrityKey4 != Keys.table[4]) return;
		if(GameConfig.checkSoftKey(0, true)) {
			this.game.selectionMenu.selectPrevious();
		} else if(GameConfig.checkSoftKey(1, true)) {
			this.game.selectionMenu.selectNext();
		} else if(GameConfig.checkSoftKey(8, true)) {
			Dialog.reset();
		}
	
	}
	 /**
	  * Returns true once walking time reaches the threshold, then resets the timer and draws a new
	  * threshold. With threshold 4000 and 80 per call, calls 1 to 50 return false and call 51
	  * returns true. Maps 1 and 6 never roll.
	  */
	 private boolean rollEncounter() {
	        if(integrityKey1 != Keys.table[1]) return false;
			if(this.game.map.mapId != 1 && this.game.map.mapId != 6) {
				if(this.idleTimer >= this.idleThreshold) {
					this.idleTimer = 0;
					this.idleThreshold = MathUtil.randomRange(4000, 8000);
					return true;
				} else {
					this.idleTimer += 80;
					return false;
				}
			} else {
				return false;
			}
		}
	 
	 /**
	  * One field frame. The order is: a pending task event, then portals, then the menu key, then
	  * movement (with a possible encounter), then talking to the actor ahead. The first that
	  * applies ends the frame.
	  */
	 private boolean updateWalk(){
		 if(integrityKey7 != Keys.table[7]) return false;
	        int j=0;
	        // The task's event fires when it is not done and matchesStage passes for the player's
	        // roleId. It pushes state 22 above the current state.
	        if(!this.game.task.done && this.game.task.matchesStage(this.game.player, this.game.player.roleId)) {
	        	GameScreen.statusText=null;
	            this.game.chat.show(this.game.task.eventChatId, 0, GameConfig.screenHeight - (GameConfig.fontHeight << 1), GameConfig.screenWidth, 2, 0xffffff);
	            GameLoop2.pushStates(GameLoop2.peekState(false), (byte)22);
	            return true;
	        }
	        int k[];

	        // Portals are the scene entries in typeAIndices. The first one whose hitTest overlaps
	        // the player's sprite rectangle wins.
	        k = this.game.map.sceneData.typeAIndices;
	        if(this.game.map.sceneData.typeAIndices != null){
	        	Rect area = this.game.player.sprite.spriteAt(this.game.player.posX, this.game.player.posY);
	        	 for(int index = 0; index < k.length; ++index) {
	        		 if(this.game.map.sceneData.hitTest(k[index], area.x, area.y, area.width, area.height)) {
        		
	        			 // The portal's heights entry gives the target map, xs gives targetTileY,
	        			 // ys gives targetTileX, and widths gives the heading.
	        			 mapId = this.game.map.sceneData.heights[k[index]];
	        			 targetTileY = this.game.map.sceneData.xs[k[index]];
	        			 targetTileX = this.game.map.sceneData.ys[k[index]];
	        			 heading = this.game.map.sceneData.widths[k[index]];
	        			 this.releaseResources();
	        			 pushStates((byte)18, (byte)4);
	        			 return true;
	        		 }
	        	 }
	        	
	        }
	        // The back key opens the field menu in its state 1 and pushes 24.
	        if((GameConfig.modeFlag == 0 && GameConfig.checkKey(64, true)) || (GameConfig.modeFlag != 0 && GameConfig.checkKey(32, true))) {
	            GameScreen.fieldMenu.setState((byte)1);
	            pushStates(GameLoop2.peekState(false), (byte)24);
	            return true;
	        }
	        // Any direction key counts as movement for the encounter timer, whether or not the
	        // move itself succeeded.
	        if(handleDirectionInput(this.game.player)) {
	            if(this.rollEncounter()) {
	                mapId = this.game.map.mapId;
	                heading = this.game.player.direction;
	                targetPixelX = this.game.player.posX;
	                targetPixelY = this.game.player.posY;
	                targetTileX = targetPixelX / this.game.map.tileWidth;
	                if(targetPixelX % this.game.map.tileWidth != 0)
	                    targetTileX++;
	                targetTileY = targetPixelY / this.game.map.tileHeight;
	                if(targetPixelY % this.game.map.tileHeight != 0)
	                    targetTileY++;
	                // Picks questIndex 0 to 2 when the screen, map, task check and flag all
	                // match. Otherwise it is -1.
	                if(GameScreen.taskId == 35 && mapId == 5 && !game.task.canTrigger(game.player, game.task.requiredId) && !GameScreen.bag.has(35))
	                    questIndex = 0;
	                else if(GameScreen.taskId == 39 && mapId == 0 && !game.task.canTrigger(game.player, game.task.requiredId) && !GameScreen.bag.has(36))
	                    questIndex = 1;
	                else if(GameScreen.taskId == 44 && mapId == 4 && !game.task.canTrigger(game.player, game.task.requiredId) && !GameScreen.bag.has(37))
	                    questIndex = 2;
	                else
	                    questIndex = -1;
	                this.releaseResources();
	                GameLoop2.pushStates((byte)29, (byte)4);
	                return true;
	            }
	            else
	            {
	                return true;
	            }
	        } else
	        if(GameConfig.checkKey(16, true) || GameConfig.checkKey(4096, true))
	        {
	                // Actors are the entries in typeBIndices. npcs[index] is read with the same
	                // loop index, so npcs must be ordered like typeBIndices.
	                int l[];
	                l = this.game.map.sceneData.typeBIndices;
	                if(l != null)
	                {
	                    Rect rect;
	                    int x = (rect = this.game.player.sprite.spriteAt(this.game.player.posX, this.game.player.posY)).x;
	                    int y = rect.y;
	                    // Look at the tile the player is facing
	                    switch(this.game.player.direction)
	                    {
	                    default:
	                        break;

	                    case 0:
	                        y -= this.game.map.tileHeight;
	                        break;

	                    case 1:
	                        y += this.game.map.tileHeight;
	                        break;

	                    case 2:
	                        x -= this.game.map.tileWidth;
	                        break;

	                    case 3:
	                        x += this.game.map.tileWidth;
	                        break;
	                    }
	                    // The probe rectangle is the sprite rectangle moved one tile: direction 0
	                    // lowers y, 1 raises y, 2 lowers x and 3 raises x.
	                    rect.x = x;
	                    rect.y = y;
	                    for(int index = 0; index < l.length; index++)
	                        if(game.map.sceneData.hitTest(l[index], rect))
	                        {
	                        	// The actor's xs (a portal's destY) is reused as the trigger id for canTrigger.
	                        	GameScreen.triggerId = this.game.map.sceneData.xs[l[index]];
	                            GameScreen.statusText = this.game.map.npcs[index].stats.getKey((byte)0);
	                            // When the task accepts this actor, the task is paid out here, the
	                            // next task is loaded whatever loadNextEvent returns, and that
	                            // task's event text opens in state 22.
	                            if(this.game.task.canTrigger(this.game.player, GameScreen.triggerId))
	                            {
			                        int added;
			                        if((added = GameScreen.bag.addItems(this.game.task.rewardItems)) == -1) {
			                            this.game.addMessage("\u5305\u4f4d\u4e0d\u591f!");
			                            // With a full bag, only the message appears: the state and
			                            // task stay as they are, and the same key can retry.
			                            return false;
			                        }

			                        if(added > 0) {
			                            this.game.addMessage("\u83b7\u5f97\u4e86\u7269\u54c1!");
			                        }
			                        this.game.chat.unload(this.game.task.eventChatId);
			                        this.game.chat.unload(this.game.task.descriptionChatId);
			                        if(this.game.task.reqGoods != null) {
			                            for(int i = 0; i < this.game.task.reqGoods.length; ++i) {
			                                GameScreen.bag.giveItem(this.game.task.reqGoods[i]);
			                            }
			                        }

			                        if(this.game.task.bonus > 0) {
			                            this.game.addMessage(new StringBuffer("\u83b7\u5f97\u91d1\u94b1").append(this.game.task.bonus).toString());
			                        } else if(this.game.task.bonus < 0) {
			                            this.game.addMessage(new StringBuffer("\u6263\u9664\u91d1\u94b1").append(this.game.task.bonus).toString());
			                        }

			                        this.game.player.stats.addValue((byte)12, this.game.task.bonus);
			                        this.loadNextEvent();
	                                this.game.chat.show(this.game.task.eventChatId, 0, GameConfig.screenHeight - (GameConfig.fontHeight << 1), GameConfig.screenWidth, 2, 0xffffff);
	                                GameLoop2.pushStates(GameLoop2.peekState(false), (byte)22);
	                                
	                            } else
	                            {
	                                // Otherwise the actor's next script id is loaded and shown in
	                                // state 23, which openShopMenu handles.
	                                int script = this.game.map.npcs[index].nextFrame(false);
	                                this.game.chat.load(script);
	                                this.game.chat.show(script, 0, GameConfig.screenHeight - (GameConfig.fontHeight << 1), GameConfig.screenWidth, 2, 0xffffff);
	                                GameLoop2.pushStates(GameLoop2.peekState(false), (byte)23);
	                            }
	                            return true;
	                        }
	                    return false;
	                }
	        }
			return false;
		
	 }
	 /**
	  * Advances taskId and loads its Task. Returns true only when the new task matches at once
	  * and its items fit in the bag.
	  */
	 private boolean loadNextEvent() {
		if(integrityKey2 != Keys.table[2]) return false;
			// taskId is advanced before the Task is built, so it stays advanced even when this
			// returns false.
			GameScreen.taskId+=1;
			this.game.task = null;
		  	this.game.task = new Task(GameScreen.taskId);
		  	this.game.chat.load(this.game.task.eventChatId);
		  	this.game.chat.load(this.game.task.descriptionChatId);
		  	if(this.game.task.matchesStage(this.game.player, this.game.task.targetStage))
		  	{
		  		int k;
		  		// Adds the new task's reqItems, not its rewardItems, and only when its targetStage
		  		// already matches.
		  		if((k = GameScreen.bag.addItems(this.game.task.reqItems)) == -1)
		  		{
		  			this.game.addMessage("\u5305\u4f4d\u4e0d\u591f!");
			  		return false;
		  		}
		  		if(k > 0)
			  		this.game.addMessage("\u83b7\u5f97\u4e86\u7269\u54c1!");
		  		return true;
		  	}
		 	return false;
	}
	 /**
	  * Moves role by the first held key in the order soft 4, 2, 0, 1, which map to directions 3,
	  * 2, 0, 1. With no key held, it calls move(-1) and returns false. It polls with false, while
	  * the menus pass true.
	  */
	 private static boolean handleDirectionInput(Role role) {
		 if(integrityKey1 != Keys.table[1]) return false;
	      boolean flag = true;
	        if(GameConfig.checkSoftKey(4, false))
	            role.move((byte)3);
	        else
	        if(GameConfig.checkSoftKey(2, false))
	            role.move((byte)2);
	        else
	        if(GameConfig.checkSoftKey(0, false))
	            role.move((byte)0);
	        else
	        if(GameConfig.checkSoftKey(1, false))
	            role.move((byte)1);
	        else
	        {
	            role.move((byte)-1);
	            flag = false;
	        }
	        return flag;
	 }
	 
	 /**
	  * A normal push shifts the current state into index 1 and drops the old index 1: {22, 24, 5}
	  * plus 7 gives {7, 22, 5}. State 2 shifts all three entries instead ({1, 4, 5} gives {2, 1,
	  * 4}), sets resumePending and stops the music.
	  */
	 public static void pushState(byte state){
		  if(integrityKey4 != Keys.table[4]) return;
		   if(state==2)
	        	{
	            	GameLoop2.stateHistory[2] = GameLoop2.stateHistory[1];
	            	GameLoop2.stateHistory[1] = GameLoop2.stateHistory[0];
	            	GameLoop2.stateHistory[0] = state;
	            	GameLoop2.resumePending = true;
	            	MusicPlayer.stop();
	            	return;
	        	}
	 		GameLoop2.stateHistory[1] = GameLoop2.stateHistory[0];
	        GameLoop2.stateHistory[0] = state;	
	 }
	 /**
	  * Pushes first and then second, so second becomes current and first lies beneath it.
	  * pushStates(peekState(true), X) therefore replaces the current state with X: {23, 1} becomes
	  * {1, 23} and then {27, 1}.
	  */
	 public static void pushStates(byte first, byte second){
		 if(integrityKey2 != Keys.table[2]) return;
		 pushState(first);
		 pushState(second);
		 
	 }
	/**
	 * true returns the state beneath, false the current one; a failed check returns 0.
	 */
	public static byte peekState(boolean previous){
		if(integrityKey6 != Keys.table[6]) return 0;
		if(previous)
			return stateHistory[1];
		return stateHistory[0];
			
	 }
	 /**
	  * Popping state 2 shifts all three entries back: {2, 1, 4} gives {1, 4, 4}. Any other pop
	  * only copies index 1 into index 0, so {22, 24, 5} gives {24, 24, 5}, and a second pop stays
	  * at 24.
	  */
	 public static void popState(){
		 if(integrityKey0 != Keys.table[0]) return;
		 if(GameLoop2.stateHistory[0]==2){
			 GameLoop2.stateHistory[0] = GameLoop2.stateHistory[1];
             GameLoop2.stateHistory[1] = GameLoop2.stateHistory[2];
             return;
         }
		 GameLoop2.stateHistory[0] = GameLoop2.stateHistory[1];	
	 }
}
