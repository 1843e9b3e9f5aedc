/*
 * Runs every level actor each frame. loadObjects fills a table with one row per type, and place or
 * setEntity binds an object to its row through setup, which sets its bounds, depth and first
 * animation. update branches on the row's kind: player input and physics, enemy patrol and
 * stomping, or pick-up, exit, trigger and camera-area checks. tick advances the animation clock,
 * and draw hands the current frame to the SpriteSet. Shared statics hold the score, the snapshot
 * that a retry restores, the per-entity gone flags and the player that every other object tests
 * against.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every actor of a level: the player, the things a level's records name, effects, script actors,
 * the loading actor, the fireworks head and the renderer's scratch object.
 *
 * Positions are 24.8 fixed point in world pixels; an actor's anchor is the bottom centre of its
 * sprite. What an object does comes from its row in the level's object table (/d3, loadObjects).
 */
public final class GameObject {

	/**
	 * The pool object whose kind is KIND_PLAYER, chosen by resetObjects. touched, updateEnemy and
	 * holdsPlayer all read its box and state, so they need it set first.
	 */
	public static GameObject mainActor;
	// Read by GameCanvas.updateCamera; nothing sets them, so they keep their defaults.
	public static GameObject primary;
	public static GameObject secondary;
	public static GameObject tertiary;
	public static GameObject guard;
	public static GameObject cameraTarget;
	public static int cameraMask;
	public static boolean playing;
	public static boolean redrawHud;
	public static boolean retrying;
	public static boolean objectsDirty;
	public static int points;
	public static int deaths;
	public static int coins;
	/**
	 * Starts at 1 and rises by one for each 100 coins, stopping at 10.
	 */
	public static int world = 1;
	/**
	 * Snapshot taken by resetObjects on a first attempt. A retry or an early releaseAll puts it
	 * back; savedWorld 0 means no snapshot is held.
	 */
	public static int savedWorld;
	public static int savedCoins;
	// Bit 1 of entry n: entity n of this level is gone for good, across retries.
	public static int[] dirtyFlags = new int[512];
	// One row per type: ROW_* below.
	public static int[][] objectTable;

	// Behaviours (object table column ROW_KIND).
	private static final int KIND_NONE = 0;
	private static final int KIND_PLAYER = 1;
	private static final int KIND_COLLECTIBLE = 2;
	private static final int KIND_ENEMY = 3;
	private static final int KIND_EXIT = 4;
	private static final int KIND_FOCUS = 5;
	private static final int KIND_SCROLL = 6;
	private static final int KIND_TRIGGER = 7;
	private static final int KIND_EFFECT = 8;
	private static final int KIND_DECORATION = 9;

	// Object table row: type, kind, bounds (4, pixels), speed, jump (24.8 per frame), the idle,
	// move, air and special anims, depth.
	private static final int ROW_TYPE = 0;
	private static final int ROW_KIND = 1;
	private static final int ROW_BOUNDS = 2;
	private static final int ROW_SPEED = 6;
	private static final int ROW_JUMP = 7;
	private static final int ROW_ANIM = 8;
	private static final int ROW_DEPTH = 12;
	private static final int ROW_SIZE = 13;

	// Entity info record (GameCanvas.entityInfo): 0 type, 1 sprite, 2 x, 3 y, 4 bits, 5 state,
	// 6 velX, 7 flags, 8 substate, 9 params[0], 10-19 params[1..10].
	private static final int INFO_SIZE = 20;

	// Key masks: left and '4', right and '6', up, '2', '5' and fire jump, '1' and '3' jump sideways.
	private static final int KEY_LEFT = 4096 | 16;
	private static final int KEY_RIGHT = 8192 | 64;
	private static final int KEY_JUMP = 1024 | 4 | 32 | 16384;
	private static final int KEY_JUMP_LEFT = 2;
	private static final int KEY_JUMP_RIGHT = 8;

	private static final int GRAVITY = 0xc0;
	private static final int MAX_FALL = 7 << 8;
	private static final int STATE_DYING = 9;
	// the type of the effects that a stomp or a pick-up leaves (sprite 5)
	private static final int TYPE_EFFECT = 65549;
	private static final int STATE_EXIT = 18;

	/**
	 * Lives carried between attempts: updatePlayer stores the player's count here before
	 * restartLevel, and resetObjects hands it back.
	 */
	private static int livesLeft = 3;

	public int slot;
	public int[] params = new int[11];
	public int flags;
	public int type;
	public int x;
	public int y;
	public int velX;
	public int velY;
	public int depth;
	public SpriteSet spriteSet;
	public int anim;
	public int animFrame;
	/**
	 * -1 stops tick from advancing the frame; other values are those of setAnim.
	 */
	public int frameMode;
	public boolean animDone;
	public int[] bounds = new int[4];
	public int state;
	public int substate;
	public int lives;
	/**
	 * The object table row that matches type, or null when none matches; kind, speed, jump and
	 * anims all come from it.
	 */
	private int[] row;
	private int animTime;
	private int timer;
	/**
	 * y before this frame's move; updateEnemy compares it with y to tell a stomp from a side hit.
	 */
	private int lastY;

	public static void loadObjects(byte[] data) {
		// count byte, then per type a 32-bit type and 12 signed 16-bit fields, little-endian
		int count = data == null ? 0 : data[0] & 0xff;
		objectTable = new int[count][ROW_SIZE];
		for (int i = 0, pos = 1; i < count; i++) {
			objectTable[i][ROW_TYPE] = GameCanvas.readInt(data, pos);
			pos += 4;
			for (int j = 1; j < ROW_SIZE; j++, pos += 2) {
				objectTable[i][j] = GameCanvas.readShort(data, pos);
			}
		}
	}

	/**
	 * Only the gone flag and the screen position decide the result. An entity whose bit 1 is set
	 * never comes back, wherever the camera is.
	 */
	public static boolean checkSpawn(int entity, int type, int x, int y, int infoOffset) {
		if ((dirtyFlags[entity] & 1) != 0) {
			return false;
		}
		// + binds tighter than >>, so the 24.8 sum is shifted to pixels. For example, x = 3000 <<
		// 8 and cameraX = -2950 << 8 give sx = 50, inside the 128 + 64 px window.
		int sx = x + GameCanvas.cameraX >> 8;
		int sy = y + GameCanvas.cameraY >> 8;
		return sx >= -64 && sx < 128 + 64 && sy >= -64 && sy < 134 + 64;
	}

	public static void resetObjects() {
		GameCanvas.clearParticles();
		mainActor = null;
		// Scans all 70 pool entries; a slot of -1 marks an unused one, which is skipped.
		for (int i = 0; i < 70; i++) {
			GameObject o = GameCanvas.objectPool[i];
			if (o.slot != -1) {
				if (o.kind() == KIND_PLAYER) {
					mainActor = o;
				}
				o.init();
			}
		}
		// A retry restores the coins and world held when the level was first entered; a first
		// entry records them.
		if (retrying) {
			coins = savedCoins;
			world = savedWorld;
		} else {
			savedCoins = coins;
			savedWorld = world;
		}
		// Requires the pool to hold a KIND_PLAYER object, since mainActor is set only in the loop
		// above.
		mainActor.lives = livesLeft;
		redrawHud = true;
		playing = true;
	}

	public static void releaseAll() {
		// A level left while it is played gives back what it gained.
		if (playing && savedWorld != 0) {
			coins = savedCoins;
			world = savedWorld;
		}
		playing = false;
		retrying = false;
		savedCoins = 0;
		savedWorld = 0;
		// Clearing the gone flags lets every entity of the next level spawn again.
		for (int i = 0; i < dirtyFlags.length; i++) {
			dirtyFlags[i] = 0;
		}
	}

	public static void releaseFocusAll() {
		primary = null;
		secondary = null;
		tertiary = null;
		guard = null;
		cameraTarget = null;
		cameraMask = 0;
	}

	public static void resetStats() {
		releaseAll();
		livesLeft = 3;
		coins = 0;
		points = 0;
		world = 1;
		deaths = 0;
		redrawHud = true;
	}

	public static int pickIndex() {
		// The unsigned shift clears the sign bit, so the result lies between 0 and
		// Integer.MAX_VALUE and can be taken modulo a count.
		return GameCanvas.random.nextInt() >>> 1;
	}

	/**
	 * Takes pixel coordinates and stores them as 24.8. Facing comes from params[2] bit 0, so
	 * params must be filled before this call.
	 */
	public void place(int type, int sprite, int x, int y) {
		this.type = type;
		this.x = x << 8;
		this.y = y << 8;
		spriteSet = sprite >= 0 && sprite < GameCanvas.libSprites.length ? GameCanvas.libSprites[sprite] : null;
		flags = params[2] & 1;
		state = 0;
		substate = 0;
		setup();
	}

	/**
	 * Reads the 20-int record at entityIndex[entity]. velX is written after setup because setup
	 * zeroes it; velY stays 0.
	 */
	public void setEntity(int entity) {
		int[] info = GameCanvas.entityInfo;
		int i = GameCanvas.entityIndex[entity];
		type = info[i];
		int sprite = info[i + 1];
		spriteSet = sprite >= 0 && sprite < GameCanvas.libSprites.length ? GameCanvas.libSprites[sprite] : null;
		x = info[i + 2];
		y = info[i + 3];
		state = info[i + 5];
		flags = info[i + 7];
		substate = info[i + 8];
		params[0] = info[i + 9];
		System.arraycopy(info, i + 10, params, 1, 10);
		setup();
		velX = info[i + 6];
	}

	/**
	 * Returns offset + 20, so callers can pack records back to back. Field 1, the sprite, is left
	 * as it was.
	 */
	public int saveEntity(int offset) {
		// Saves this object into its entity record and takes it out of play: its pool slot is free.
		int[] info = GameCanvas.entityInfo;
		info[offset] = type;
		info[offset + 2] = x;
		info[offset + 3] = y;
		// enemies live while near the view; checkSpawn decides for the rest
		info[offset + 4] = kind() == KIND_ENEMY ? 0x100000 : 0;
		info[offset + 5] = state;
		info[offset + 6] = velX;
		// Only the facing bit survives into the record.
		info[offset + 7] = flags & 1;
		info[offset + 8] = substate;
		info[offset + 9] = params[0];
		System.arraycopy(params, 1, info, offset + 10, 10);
		slot = -1;
		return offset + INFO_SIZE;
	}

	/**
	 * Enemies join the scene list, where focus and scroll areas count them and updateEnemy's loop
	 * wrapping applies.
	 */
	public void init() {
		timer = 0;
		lastY = y;
		if (kind() == KIND_ENEMY) {
			GameCanvas.addSceneObject(this);
		} else if (kind() == KIND_PLAYER) {
			state = 0;
			substate = 0;
			velX = 0;
			velY = 0;
		}
	}

	/**
	 * Does nothing while no level is being played, so a dying or finished player freezes every
	 * other object.
	 */
	public void update() {
		if (!playing) {
			return;
		}
		switch (kind()) {
			case KIND_PLAYER:
				updatePlayer();
				break;
			case KIND_ENEMY:
				updateEnemy();
				break;
			case KIND_COLLECTIBLE:
				if (touched()) {
					coins++;
					// Coins wrap at 100. For example, 99 + 1 gives 0 coins and world 3 becomes 4;
					// at world 10 only the coins wrap.
					if (coins >= 100) {
						coins -= 100;
						world = world < 10 ? world + 1 : world;
					}
					if (params[1] == 0) {
						points++;
					}
					redrawHud = true;
					GameCanvas.createDynamicObject(TYPE_EFFECT, 5, x >> 8, y >> 8, 0);
					flags |= 0x10000000;
					remove();
				}
				break;
			case KIND_EXIT:
				if (touched()) {
					// Puts the player into the exit state; updatePlayer then counts 36 frames
					// before completeLevel.
					mainActor.state = STATE_EXIT;
					mainActor.substate = 2;
					mainActor.timer = 0;
					mainActor.velX = 0;
				}
				break;
			case KIND_TRIGGER:
				if (touched()) {
					// The trigger removes itself, so its script (params[3], after params[4]) is
					// queued only once.
					GameCanvas.pendingScript = params[3];
					GameCanvas.pendingScriptDelay = params[4];
					flags |= 0x10000000;
					remove();
				}
				break;
			case KIND_FOCUS:
				// State 0 waits until the player is inside with at least one enemy in range; state
				// 1 clears the focus once the range holds none.
				if (state == 0) {
					if (holdsPlayer() && enemiesInside() > 0) {
						state = 1;
						GameCanvas.setFocusObject(this);
					}
				} else if (enemiesInside() == 0) {
					GameCanvas.clearFocusObject();
				}
				break;
			case KIND_SCROLL:
				// Like the focus area, but it counts every scene object instead of those in range.
				if (state == 0) {
					if (holdsPlayer() && GameCanvas.sceneObjectCount > 0) {
						state = 1;
						GameCanvas.setScrollObject(this);
					}
				} else if (GameCanvas.sceneObjectCount == 0) {
					GameCanvas.endScroll();
				}
				break;
			case KIND_EFFECT:
				// An effect removes itself on the tick its animation wraps.
				if (animDone) {
					GameCanvas.removeDynamicObject(this);
				}
				break;
			default:
				break;
		}
	}

	public void tick() {
		if ((flags & 0x8000000) != 0) {
			// a script actor moves at the speed a script gave it
			x += velX;
			y += velY;
		}
		// animDone is true only on the tick in which the animation wraps, so it is cleared first.
		animDone = false;
		if (frameMode == -1 || spriteSet == null || spriteSet.anims == null || anim < 0 || anim >= spriteSet.anims.length) {
			return;
		}
		byte[] a = spriteSet.anims[anim];
		if (a == null || a.length < 2) {
			return;
		}
		// Guards against an animFrame left over from a longer animation.
		if (animFrame * 2 >= a.length) {
			animFrame = 0;
		}
		// Anim bytes are (frame, duration) pairs. For a = {3, 2, 4, 1}, frame 3 shows for 2 ticks
		// and frame 4 for 1, then the index wraps and animDone is set.
		if (++animTime >= a[animFrame * 2 + 1]) {
			animTime = 0;
			if (++animFrame * 2 >= a.length) {
				animFrame = 0;
				animDone = true;
			}
		}
	}

	public void draw(Graphics g) {
		int k = kind();
		// Focus, scroll and trigger areas, and decorations, are never drawn.
		if (spriteSet == null || spriteSet.anims == null || anim < 0 || anim >= spriteSet.anims.length || k == KIND_DECORATION
				|| k == KIND_FOCUS || k == KIND_SCROLL || k == KIND_TRIGGER) {
			return;
		}
		// x >> 11 is the 8-pixel tile column: 8 bits of fraction plus 3 bits per tile.
		if (GameCanvas.scrollObject != null && k != KIND_PLAYER && k != KIND_ENEMY && k != KIND_EFFECT
				&& (x >> 11 < GameCanvas.scrollMinX || x >> 11 > GameCanvas.scrollMaxX)) {
			// outside a looping scroll zone: not part of the loop
			return;
		}
		// Converts to screen pixels before drawing; flags bit 0 mirrors the frame about the
		// anchor.
		spriteSet.drawAnimFrame(g, anim, animFrame, x + GameCanvas.cameraX >> 8, (y + GameCanvas.cameraY >> 8) + 16, flags & 1, 0, 0);
	}

	public boolean inView(int marginX, int marginY) {
		int sx = x + GameCanvas.cameraX;
		int sy = y + GameCanvas.cameraY;
		// The same window as checkSpawn, but in 24.8 units with margins chosen by the caller.
		return sx >= -marginX && sx < (128 << 8) + marginX && sy >= -marginY && sy < (134 << 8) + marginY;
	}

	public void setAnim(int anim, int mode) {
		// mode -1 holds the frame, 0 loops (animDone marks each end), 1 keeps a running anim going
		if (mode == 1 && this.anim == anim && frameMode != -1) {
			return;
		}
		this.anim = anim;
		frameMode = mode;
		animFrame = 0;
		animTime = 0;
		animDone = false;
	}

	public void destroy() {
		// A pool object leaves play; any other object is only hidden by dropping its sprite and
		// setting bit 0x20000000.
		if (slot != -1) {
			remove();
		} else {
			spriteSet = null;
			flags |= 0x20000000;
		}
	}

	private int kind() {
		// With no table row, type 65544 still counts as decoration, which keeps it from being
		// drawn.
		return row == null ? (type == 65544 ? KIND_DECORATION : KIND_NONE) : row[ROW_KIND];
	}

	private void setup() {
		row = null;
		// Scans every row, so when two rows share a type the last one wins.
		for (int i = 0; objectTable != null && i < objectTable.length; i++) {
			if (objectTable[i][ROW_TYPE] == type) {
				row = objectTable[i];
			}
		}
		for (int i = 0; i < 4; i++) {
			// Table bounds are whole pixels; they are shifted into 24.8 to match x and y.
			bounds[i] = row == null ? 0 : row[ROW_BOUNDS + i] << 8;
		}
		depth = row == null ? 0 : row[ROW_DEPTH];
		velX = 0;
		velY = 0;
		timer = 0;
		setAnim(row == null ? 0 : row[ROW_ANIM], 0);
	}

	private void remove() {
		// Objects flagged 0x80000, or with a slot from 0 to 511, go through removeObject; others
		// leave only the scene list.
		if ((flags & 0x80000) != 0 || slot >= 0 && slot < 512) {
			GameCanvas.removeObject(this);
		} else {
			// made at load (slot 10000): no entity record to keep it gone
			GameCanvas.removeSceneObject(this);
		}
		slot = -1;
	}

	private void updatePlayer() {
		lastY = y;
		// A dying player falls for 20 frames. Substate 1, set when hurt with no lives left, ends
		// play on screen 5; otherwise the level restarts with the lives that remain.
		if (state == STATE_DYING) {
			velY = Math.min(velY + GRAVITY, MAX_FALL);
			y += velY;
			if (++timer == 20) {
				if (substate == 1) {
					playing = false;
					GameCanvas.setScreen(5);
					GameCanvas.setMenu(9, 1);
				} else {
					livesLeft = lives;
					retrying = true;
					GameCanvas.restartLevel();
				}
			}
			return;
		}
		// 256 is one pixel in 24.8, so this probes the row just under the feet.
		boolean ground = blocked(x, y + 256);
		int keys = GameCanvas.keysNow;
		int speed = row[ROW_SPEED];
		if (state == STATE_EXIT) {
			velX = 0;
			if (++timer == 36) {
				playing = false;
				GameCanvas.completeLevel();
				return;
			}
		} else {
			// Left is tested first, so holding both directions moves left. The sideways jump keys
			// steer as well.
			if ((keys & (KEY_LEFT | KEY_JUMP_LEFT)) != 0) {
				velX = -speed;
				flags |= 1;
			} else if ((keys & (KEY_RIGHT | KEY_JUMP_RIGHT)) != 0) {
				velX = speed;
				flags &= ~1;
			} else if (ground) {
				velX = 0;
			}
			// A jump starts only from the ground. Clearing ground lets gravity apply on this same
			// frame.
			if (ground && (keys & (KEY_JUMP | KEY_JUMP_LEFT | KEY_JUMP_RIGHT)) != 0) {
				velY = -row[ROW_JUMP];
				ground = false;
			}
		}
		if (!ground) {
			// Gravity adds 0.75 px per frame each frame, up to 7 px per frame. For example, the
			// death bounce of -6 px is spent after 8 frames.
			velY = Math.min(velY + GRAVITY, MAX_FALL);
		}
		move();
		ground = blocked(x, y + 256);
		if (state != STATE_EXIT) {
			// State 0 means on the ground and 1 means in the air. The animation is ROW_ANIM + 2 in
			// the air, + 1 while moving and + 0 when standing.
			state = ground ? 0 : 1;
			setAnim(row[ROW_ANIM + (!ground ? 2 : velX != 0 ? 1 : 0)], 1);
		} else {
			setAnim(row[ROW_ANIM + 3], 1);
		}
		// a pit runs down to the bottom of the map, whose outside is solid
		if ((y >> 8) > GameCanvas.mapHeight * 8 - 12) {
			hurt();
		}
	}

	private void hurt() {
		// Repeat hits while dying or exiting are ignored, so two enemies touching in one frame
		// cost one life.
		if (state == STATE_DYING || state == STATE_EXIT) {
			return;
		}
		state = STATE_DYING;
		// A hit with 0 lives left marks the game over, which updatePlayer acts on 20 frames later.
		substate = lives == 0 ? 1 : 0;
		if (lives > 0) {
			lives--;
		}
		deaths++;
		redrawHud = true;
		timer = 0;
		velX = 0;
		velY = -6 << 8;
		setAnim(row[ROW_ANIM + 3], 0);
		GameCanvas.vibrate(300);
	}

	private void updateEnemy() {
		GameObject p = mainActor;
		if (GameCanvas.scrollObject != null) {
			// the loop repeats the map: keep to the copy nearest the player
			int loop = GameCanvas.scrollMaxX - GameCanvas.scrollMinX << 11;
			while (x - p.x > loop / 2) {
				x -= loop;
			}
			while (p.x - x > loop / 2) {
				x += loop;
			}
		}
		boolean ground = blocked(x, y + 256);
		// Speed is set from facing every frame, so a flipped flag takes effect on the next update.
		velX = (flags & 1) != 0 ? -row[ROW_SPEED] : row[ROW_SPEED];
		if (ground) {
			// turn at a ledge
			int front = (flags & 1) != 0 ? x + bounds[0] - 256 : x + bounds[2];
			if (GameCanvas.getTileCell(front >> 11, y >> 11) != 1) {
				flags ^= 1;
				velX = -velX;
			}
		} else {
			velY = Math.min(velY + GRAVITY, MAX_FALL);
		}
		// Hitting a wall only flips facing; the speed follows on the next frame.
		if ((move() & 1) != 0) {
			flags ^= 1;
		}
		setAnim(row[ROW_ANIM + 1], 1);
		if (p.state < STATE_DYING && overlaps(p)) {
			// A stomp needs the player to be moving down and to have started the frame no lower
			// than 6 px below the enemy's top. Anything else hurts the player.
			if (p.y > p.lastY && p.lastY <= y + bounds[1] + (6 << 8)) {
				// landed on from above
				p.velY = -5 << 8;
				GameCanvas.startShake(4);
				GameCanvas.createDynamicObject(TYPE_EFFECT, 5, x >> 8, y >> 8, 0);
				remove();
			} else {
				p.hurt();
			}
		}
	}

	private boolean touched() {
		GameObject p = mainActor;
		// Pick-ups, exits and triggers do not react while a scroll zone is active or once the
		// player is dying.
		return GameCanvas.scrollObject == null && p != null && p.state < STATE_DYING && overlaps(p);
	}

	private boolean overlaps(GameObject o) {
		// The comparisons are strict, so boxes that only share an edge do not overlap.
		return x + bounds[0] < o.x + o.bounds[2] && o.x + o.bounds[0] < x + bounds[2]
				&& y + bounds[1] < o.y + o.bounds[3] && o.y + o.bounds[1] < y + bounds[3];
	}

	private boolean holdsPlayer() {
		// the player stands between the area's walls (params[3] and params[5], pixels from x)
		GameObject p = mainActor;
		// The left wall rounds up to the start of the next cell and the right rounds down. For
		// example, x = 100, params[3] = -20 and params[5] = 60 give 88 and 160, and the player's
		// whole box must lie within them.
		int left = ((x >> 8) + params[3] >> 3) + 1 << 3;
		int right = (x >> 8) + params[5] >> 3 << 3;
		return p.state < STATE_DYING && (p.x + p.bounds[0] >> 8) >= left && (p.x + p.bounds[2] >> 8) <= right;
	}

	private int enemiesInside() {
		int n = 0;
		for (int i = 0; i < GameCanvas.sceneObjectCount; i++) {
			int ex = GameCanvas.sceneObjects[i].x >> 8;
			// The range is half-open in pixels: from x + params[3] up to, but not including, x +
			// params[5].
			if (ex >= (x >> 8) + params[3] && ex < (x >> 8) + params[5]) {
				n++;
			}
		}
		return n;
	}

	private boolean blocked(int px, int py) {
		// The -1 makes the right and bottom edges exclusive. For example, a box over pixels 15 to
		// 17 tests cells 1 and 2, and only cell value 1 blocks.
		int left = px + bounds[0] >> 8;
		int right = px + bounds[2] - 1 >> 8;
		int top = py + bounds[1] >> 8;
		int bottom = py + bounds[3] - 1 >> 8;
		for (int cy = top >> 3; cy <= bottom >> 3; cy++) {
			for (int cx = left >> 3; cx <= right >> 3; cx++) {
				if (GameCanvas.getTileCell(cx, cy) == 1) {
					return true;
				}
			}
		}
		return false;
	}

	private int move() {
		// one pixel at a time, x then y; a blocked axis snaps to the cell edge. Bits: 1 side,
		// 2 floor, 4 ceiling.
		int hit = 0;
		for (int d = velX; d != 0;) {
			int step = d > 0 ? Math.min(d, 256) : Math.max(d, -256);
			if (blocked(x + step, y)) {
				// The snap rounds the leading edge to a whole pixel without changing which pixel
				// it covers. For example, a right edge of 1000 becomes 1024, and its last pixel is
				// still 3, which was free.
				x = d > 0 ? ((x + bounds[2] - 1 >> 8) + 1 << 8) - bounds[2] : (x + bounds[0] >> 8 << 8) - bounds[0];
				hit |= 1;
				break;
			}
			x += step;
			d -= step;
		}
		for (int d = velY; d != 0;) {
			int step = d > 0 ? Math.min(d, 256) : Math.max(d, -256);
			if (blocked(x, y + step)) {
				y = d > 0 ? ((y + bounds[3] - 1 >> 8) + 1 << 8) - bounds[3] : (y + bounds[1] >> 8 << 8) - bounds[1];
				hit |= d > 0 ? 2 : 4;
				// Only a vertical hit zeroes speed; a side hit leaves velX for the caller.
				velY = 0;
				break;
			}
			y += step;
			d -= step;
		}
		return hit;
	}
}
