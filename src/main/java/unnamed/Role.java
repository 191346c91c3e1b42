/*
 * Loads an actor from the "/Roles/<id>" resource and then handles its movement on a GameMap, its
 * equipment bonuses and its damage rolls. Each constructor calls load and then initState;
 * initState picks the sprite from stats.mode, which only exists after load. Party-controlled roles
 * share their item array with GameScreen.goodsList and their stance with GameScreen.armed, so
 * equipment carries over to new Role instances. The three item slots feed sumBonus, which adds to
 * stat queries, damage, movement range and the values written by applyModifiers.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Role {
	public static final int ITEM_COUNT = 3;
	public static final int CONTROLLER_NONE = 0;
	public static final int CONTROLLER_PARTY = 2;
	
	/**
	 * Sets type to -1 before load so that the sprite type stored in the resource is used.
	 */
	public Role(int roleId, int x, int y, int dir) {
		type = -1;
		this.roleId = roleId;
		DataInputStream stream = StreamUtils.openResource("/Roles/" + roleId);
		load(stream);
		StreamUtils.closeQuietly(stream);

		initState();
		
		posX = x;
		posY = y;
		direction = dir;
	}
	
	/**
	 * Keeps the caller's type; load reads the stored type and discards it.
	 */
	public Role(int roleId, int x, int y, int dir, int type) {
		this.roleId = roleId;
		this.type = type;
		DataInputStream stream = StreamUtils.openResource("/Roles/" + roleId);
		load(stream);
		StreamUtils.closeQuietly(stream);

		initState();
		
		posX = x;
		posY = y;
		direction = dir;
	}
	
	/**
	 * Mode 0 gets a sprite of the loaded type. Party mode adopts the shared inventory and picks
	 * walk actions. Any other mode gets no sprite, so move on such a role would fail on sprite.
	 */
	private void initState() {
		items = new Goods[ITEM_COUNT];
		switch (stats.mode) {
			default:
				sprite = null;
				break;
			case CONTROLLER_NONE:
				sprite = new ActionPlayer(type);
				break;
			case CONTROLLER_PARTY:
				// 队伍
				if (GameScreen.goodsList == null) {
					// When a save is loaded but no shared list exists yet, loadSaveData is retried
					// for as long as the list stays null.
					if (GameLoop.loaded) {
						while (GameScreen.goodsList == null) {
							GameLoop.loadSaveData();
						}
					}
				}
				
				// The first party role to get here publishes its fresh array as the shared
				// inventory; later ones adopt it, so swapItem on any party role changes the same
				// slots.
				if (GameScreen.goodsList == null) {
					GameScreen.goodsList = items;
				} else {
					items = GameScreen.goodsList;
				}
				
				stance = GameScreen.armed;
				// Stance cannot stay on without an item in slot 2, and the shared armed flag is
				// cleared to match.
				if (items[2] == null && stance) {
					stance = false;
					GameScreen.armed = stance;
				}
				
				// While state 29 is peeked, the type from the constructor or the resource is kept
				// instead of a walk action set.
				if (GameLoop2.peekState(true) != 29) {
					if (items[2] != null && stance) {
						type = GameConfig.armedWalkActions;
					} else {
						type = GameConfig.walkActions;
					}
				}
				
				sprite = new ActionPlayer(type);
				break;
		}
	}
	
	/**
	 * Levels up by spending the experience needed (slot 15) from the experience (slot 14); returns
	 * false without changing anything when experience is below what is needed.
	 */
	public final boolean levelUp() {
		int needed = stats.getValue((byte) 15);
		int experience = stats.getValue((byte) 14);
		if (experience < needed) {
			return false;
		}
		
		// evaluate recomputes the table before applyModifiers adds item bonuses, and linkSlots
		// then runs on the boosted values. Example: experience 120 and needed 100 leave 20.
		stats.setValue((byte) 14, experience - needed);
		stats.evaluate(stats.values, true);
		applyModifiers();
		stats.linkSlots();
		
		return true;
	}
	
	public final void restore() {
		// 临时关闭 relative 标志后重新评估一次
		boolean old = stats.relative;
		stats.relative = false;
		stats.evaluate(stats.values, true);
		applyModifiers();
		stats.relative = old;
	}

	
	/**
	 * Adds item bonuses into seven slots. A second call without evaluate in between would add them
	 * again, so each call follows evaluate.
	 */
	private void applyModifiers() {
		// 直接加入道具附加
		int value = stats.getValue((byte) 3);
		value += sumBonus((byte) 3);
		stats.setValue((byte) 3, value);
		
		value = stats.getValue((byte) 5);
		value += sumBonus((byte) 5);
		stats.setValue((byte) 5, value);
		
		value = stats.getValue((byte) 15);
		value += sumBonus((byte) 15);
		stats.setValue((byte) 15, value);
		
		value = stats.getValue((byte) 6);
		value += sumBonus((byte) 6);
		stats.setValue((byte) 6, value);
		
		value = stats.getValue((byte) 9);
		value += sumBonus((byte) 9);
		stats.setValue((byte) 9, value);
		
		value = stats.getValue((byte) 7);
		value += sumBonus((byte) 7);
		stats.setValue((byte) 7, value);
		
		value = stats.getValue((byte) 11);
		value += sumBonus((byte) 11);
		stats.setValue((byte) 11, value);
	}

	public final void release() {
		// 释放动画资源，地图解引用
		if (items != null && stats.mode != CONTROLLER_PARTY) {
			for (int i = 0; i < ITEM_COUNT; i++) {
				if (items[i] != null) {
					items[i].clear();
				}
				items[i] = null;
			}
		}
		items = null;
		if (sprite != null) {
			sprite.dispose();
			sprite = null;
		}
		stats.clear();
		stats = null;
		frames = null;
		altFrames = null;
		map = null;
	}
	
	public final int nextFrame(boolean rnd) {
		// In sequential mode, with 3 frames, index 2 advances to 3 and wraps to 0.
		frameIndex = rnd ? MathUtil.random(frames.length) : frameIndex + 1;
		if (frameIndex >= frames.length) {
			frameIndex = 0;
		}
		
		return frames[frameIndex];
	}
	
	public final void draw(Graphics g, int ox, int oy) {
		if (sprite != null) {
			// Subtracts the camera offset to turn the world position into a screen position.
			sprite.draw(g, posX - ox, posY - oy);
		}
	}
	
	/// 计算伤害
	public final int computeDamage(Role t) {
		// Example: attack 30 doubles to 60 on a crit. Defense 25 scaled by 90 percent gives 22, so
		// the damage is 38. If defense meets or exceeds attack, the damage is a small random value
		// instead.
		int attack = stats.getValue((byte) 6);
		attack += sumBonus((byte) 6);
		int crit = stats.getValue((byte) 7);
		crit += sumBonus((byte) 7);
		if (MathUtil.randomRange(0, 100) < crit) {
			attack = attack << 1;
		}
		
		int def = t.stats.getValue((byte) 9);
		def += t.sumBonus((byte) 9);
		def = def * MathUtil.randomRange(80, 100) / 100;
		
		int ret = attack - def;
		if (ret <= 0) {
			ret = MathUtil.randomRange(0, 3);
		}
		
		return ret;
	}
	
	private int sumBonus(byte attr) {
		// Empty slots add nothing, so a role with no items gets 0.
		int sum = 0;
		for (int i = 0; i < ITEM_COUNT; i++) {
			if (items[i] != null) {
				sum += items[i].getValueFor(attr);
			}
		}
		
		return sum;
	}
	
	public final Goods swapItem(byte index, Goods g) {
		// Returns the previous item in the slot, or null if it was empty; index must be 0 to 2.
		Goods swap = items[index];
		items[index] = g;
		return swap;
	}
	
	public final int getStat(byte attr) {
		// Maps the attribute id to a value slot; an unknown attribute gives 0, with no bonus
		// added.
		int slot = Roles.indexOfRole(attr);
		return slot >= 0 ? stats.values[slot] + sumBonus(attr) : 0;
	}
	
	// 获取移动步长，带装备加成
	private int getRange() {
		int range = stats.getValue((byte) 10);
		// Item bonuses to range count only while stance is on; a total of 0 falls back to 8 pixels
		// per step.
		if (stance) {
			range += sumBonus((byte) 10);
		}
		
		if (range == 0) {
			range = 8;
		}
		
		return range;
	}
	
	/// 拿起或卸下武器
	public final boolean toggleStance() {
		// The new state is copied to GameScreen.armed so that a party role built later inherits
		// it.
		if (items[2] == null) {
			return false;
		}
		
		stance = !stance;
		GameScreen.armed = stance;
		return true;
	}
	
	public final void move(byte dir) {
		int step = getRange();
		// A -1 direction or a blocked step only turns the actor: it plays action 1 to 4 for facing
		// 0 to 3, and its position stays.
		if (dir == -1 || !canMove(dir, step)) {
			if (dir != -1) {
				direction = dir;
			}
			switch (direction) {
				case 0: {
					sprite.play((byte) 1);
				}
				break;
				
				case 1: {
					sprite.play((byte) 2);
				}
				break;
				
				case 2: {
					sprite.play((byte) 3);
				}
				break;
				
				case 3: {
					sprite.play((byte) 4);
				}
				break;
			}
			
			return;
		}
		
		direction = dir;
		// Screen position is measured before moving; the map scrolls only once the actor has
		// passed the screen midline in that direction. Without a map the actor counts as on the
		// midlines, so nothing scrolls.
		int sx = map == null ? GameConfig.halfScreenWidth : posX - map.cameraX;
		int sy = map == null ? GameConfig.halfScreenHeight : posY - map.cameraY + size;
		if (map != null) {
			map.scroll(step);
		}
		// Directions 0 to 3 are north, south, west and east, with actions 5 to 8. Example: posY
		// 200, cameraY 130 and size 16 give sy 86; with halfScreenHeight 100, moving north
		// requests edge 1.
		switch (dir) {
			case 0: {
				if (sy < GameConfig.halfScreenHeight) {
					map.scrollEdge((byte) 1);
				}
				posY -= step;
				sprite.play((byte) 5);
			}
			break;
			
			case 1: {
				if (sy > GameConfig.halfScreenHeight) {
					map.scrollEdge((byte) 2);
				}
				posY += step;
				sprite.play((byte) 6);
			}
			break;
			
			case 2: {
				if (sx < GameConfig.halfScreenWidth) {
					map.scrollEdge((byte) 3);
				}
				posX -= step;
				sprite.play((byte) 7);
			}
			break;
			
			case 3: {
				if (sx > GameConfig.halfScreenWidth) {
					map.scrollEdge((byte) 4);
				}
				posX += step;
				sprite.play((byte) 8);
			}
			break;
		}
	}
	
	/**
	 * Shifts the sprite rectangle by step, then checks the two leading corners margin pixels
	 * apart, the map bounds using size, and sprite overlap in an inset margin box. Example: x 300
	 * and step 8 give 308 + 16 = 324, which is blocked on a map 320 wide.
	 */
	private boolean canMove(byte dir, int step) {
		// 没有地图时不做限制
		if (map == null) {
			return true;
		}
		
		Rect rect = sprite.spriteAt(posX, posY);
		int y = rect.y;
		int x = rect.x;
		switch (dir) {
			case 0: {// North
				y -= step;
				if (y < 0) {
					return false;
				}
				if (map.isBlocked(x, y)
					|| map.isBlocked(x + margin, y)) {
					return false;
				}
			}
			break;
			
			case 1: {// South
				y += step;
				if (y + size > map.height) {
					return false;
				}
				if (map.isBlocked(x, y + margin)
					|| map.isBlocked(x + margin, y + margin)) {
					return false;
				}
			}
			break;
			
			case 2: {// West
				x -= step;
				if (x < 0) {
					return false;
				}
				
				if (map.isBlocked(x, y)
					|| map.isBlocked(x, y + margin)) {
					return false;
				}
			}
			break;
			
			case 3: {// East
				x += step;
				if (x + size > map.width) {
					return false;
				}
				if (map.isBlocked(x + margin, y)
					|| map.isBlocked(x + margin, y + margin)) {
					return false;
				}
			}
			break;
		}
		
		// 检查精灵
		if (map.collides(x + 1, y + 1, margin, margin)) {
			return false;
		}
		
		return true;
	}
	
	private void load(DataInputStream stream) {
		try {
			// Read order: a discarded string, the type short, the stat table, 4 skipped bytes, the
			// counted frame list, 4 more bytes, then the alternate frame list. A failing read is
			// swallowed, and the fields after it stay unset.
			StreamUtils.readString(stream);
			if (type == -1) {
				type = stream.readShort();
			} else {
				stream.readShort();
			}
			stats = new ValueTable(stream);
			
			// 跳过四个字节
			int count;
			stream.readByte();
			stream.readByte();
			stream.readByte();
			stream.readByte();
			
			count = stream.readShort();
			frames = new int[count];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = stream.readShort();
			}
			
			stream.readByte();
			stream.readByte();
			stream.readByte();
			stream.readByte();
			
			count = stream.readShort();
			altFrames = new int[count];
			for (int i = 0; i < altFrames.length; i++) {
				altFrames[i] = stream.readShort();
			}
		} catch (Exception err) {
		}
	}
	
	public int roleId;
	public GameMap map;
	public ActionPlayer sprite;
	public int type;
	public ValueTable stats;
	public int[] frames;
	public int[] altFrames;
	public int frameIndex;
	public int posX;
	public int posY;
	public int direction;
	public int size = 16;
	/**
	 * Computed once from the initial size as 14; changing size later does not update it.
	 */
	public int margin = size - 2;
	/**
	 * Three equipment slots; slot 2 holds the item that stance needs.
	 */
	public Goods[] items;
	/**
	 * When on, adds the item range bonus and selects armed walk actions in initState.
	 */
	public boolean stance;
}
