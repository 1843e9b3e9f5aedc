/*
 * Plays levels through Emu and reads or writes the player's private fields by reflection.
 * Positions and speeds are 24.8 fixed point, so p pixels is written p << 8 (120 px is 30720).
 * teleport and stomp move the player, then run frames so the game reacts before anything is
 * asserted. The state values checked are those the game sets: 0 on the ground, 1 in the air, 9
 * killed, 18 at the exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * GameObject as the game runs it: a level is loaded through GameCanvas (Emu.level),
 * then played frame by frame with the device's keys (Emu). The levels are tools/MakePacks.java's:
 * the player starts at x 28 on ground whose top is y 120.
 */
public class GameObjectTest {

	/**
	 * mainActor is read only after the load and two frames, so this is the object the game holds
	 * while this level runs.
	 */
	static Object level(int level) throws Exception {
		Emu.level(level);
		Emu.frames(2);
		return Emu.get("GameObject", "mainActor");
	}

	/**
	 * getDeclaredField sees only fields declared on the object's exact class, not inherited ones;
	 * setAccessible lets private ones be used.
	 */
	static Field field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static int get(Object o, String name) throws Exception {
		return field(o, name).getInt(o);
	}

	static void put(Object o, String name, int value) throws Exception {
		field(o, name).setInt(o, value);
	}

	/** Puts the player at x (pixels) on the ground, the camera on it as a level start does. */
	static void teleport(Object player, int x, int frames) throws Exception {
		put(player, "x", x << 8);
		put(player, "y", 120 << 8);
		// Zeroing velY keeps the fall speed the player had before the move from carrying over.
		put(player, "velY", 0);
		// Copying the freshly computed targetCameraX into cameraX puts the view at its target at
		// once.
		Emu.call("GameCanvas", "updateCamera", true);
		Emu.set("GameCanvas", "cameraX", Emu.get("GameCanvas", "targetCameraX"));
		Emu.frames(frames);
	}

	static Object enemy(int i) throws Exception {
		return ((Object[]) Emu.get("GameCanvas", "sceneObjects"))[i];
	}

	/** Drops the player onto an enemy from just above it. */
	static void stomp(Object player, Object enemy) throws Exception {
		put(player, "x", get(enemy, "x"));
		// The player's box ends at its anchor and the enemy's top is 11 px above its own, so the
		// player's feet start 3 px above the enemy and fall onto it within the four frames.
		put(player, "y", get(enemy, "y") - (14 << 8));
		put(player, "velY", 0);
		Emu.frames(4);
	}

	/**
	 * Returns on the first change of the death count, or after max frames with the count
	 * unchanged, which makes the caller's expected value fail.
	 */
	static int deathsAfterWalking(int key, int max) throws Exception {
		int deaths = Emu.getInt("GameObject", "deaths");
		Emu.press(key);
		for (int i = 0; i < max && Emu.getInt("GameObject", "deaths") == deaths; i++) {
			Emu.frames(1);
		}
		Emu.release(key);
		return Emu.getInt("GameObject", "deaths");
	}

	@Test
	public void walksJumpsAndLands() throws Exception {
		Object p = level(0);
		int x0 = get(p, "x");
		assertEquals(120 << 8, get(p, "y"));
		assertEquals(0, get(p, "state"));
		Emu.press(Emu.RIGHT);
		Emu.frames(8);
		Emu.release(Emu.RIGHT);
		Emu.frames(1);
		// At the player's speed of 0x300 (3 px a frame), eight frames give at most 24 px; the
		// check asks for 20.
		assertTrue("walked right", get(p, "x") - x0 >= 20 << 8);
		// Bit 0 of flags is the facing: clear after walking right, set after one frame of LEFT.
		assertEquals(0, get(p, "flags") & 1);
		Emu.press(Emu.LEFT);
		Emu.frames(1);
		Emu.release(Emu.LEFT);
		assertEquals("faces left", 1, get(p, "flags") & 1);
		Emu.press(Emu.UP);
		Emu.frames(3);
		Emu.release(Emu.UP);
		assertEquals("in the air", 1, get(p, "state"));
		// y grows downwards, so under 110 means at least 10 px above the ground top at 120.
		assertTrue(get(p, "y") < 110 << 8);
		Emu.frames(30);
		assertEquals("landed", 0, get(p, "state"));
		assertEquals(120 << 8, get(p, "y"));
	}

	@Test
	public void collectibleCountsOnceAcrossRetry() throws Exception {
		Object p = level(0);
		// Level 0 ("AB") has three point coins: two on A's ground and one over B's pit; the coin
		// on A's platform adds to coins only.
		assertEquals(3, Emu.getInt("GameCanvas", "pointsTotal"));
		// two point coins lie on the way to the pit
		assertEquals(1, deathsAfterWalking(Emu.RIGHT, 150));
		assertEquals(2, Emu.getInt("GameObject", "points"));
		assertEquals(2, Emu.getInt("GameObject", "coins"));
		Emu.frames(25);
		assertEquals("retried", 8, Emu.getInt("GameCanvas", "screenState"));
		assertTrue((Boolean) Emu.get("GameObject", "retrying"));
		assertEquals("points kept", 2, Emu.getInt("GameObject", "points"));
		// points keep what was taken before the death; coins return to the value saved when the
		// level started, 0 here.
		assertEquals("coins as saved", 0, Emu.getInt("GameObject", "coins"));
		assertEquals(2, get(Emu.get("GameObject", "mainActor"), "lives"));
		assertEquals(2, deathsAfterWalking(Emu.RIGHT, 150));
		assertEquals("the coins did not come back", 2, Emu.getInt("GameObject", "points"));
		assertEquals(0, Emu.getInt("GameObject", "coins"));
	}

	@Test
	public void enemyKillsAndIsStomped() throws Exception {
		// Level 1 ("ACB") starts section C at pixel 176, so its enemy record is at 176 + 48 = 224,
		// with bumps in cells 23 and 31.
		Object p = level(1);
		// the enemy pen of level 1 (x 192-248) holds one enemy at x 224, walking left
		teleport(p, 240, 2);
		assertEquals(1, Emu.getInt("GameCanvas", "sceneObjectCount"));
		// Both boxes reach 5 px either side of their anchors, so 8 px apart they overlap by 2 px
		// side by side, and that contact kills the player.
		put(p, "x", get(enemy(0), "x") + (8 << 8));
		Emu.frames(1);
		assertEquals("killed", 9, get(p, "state"));
		assertEquals(1, Emu.getInt("GameObject", "deaths"));
		Emu.frames(25);
		p = Emu.get("GameObject", "mainActor");
		teleport(p, 240, 2);
		Object enemy = enemy(0);
		stomp(p, enemy);
		assertEquals("stomped", 0, Emu.getInt("GameCanvas", "sceneObjectCount"));
		// slot -1 marks a pool entry not in use; the effectPool scan below relies on the same
		// mark.
		assertEquals(-1, get(enemy, "slot"));
		assertEquals(1, Emu.getInt("GameObject", "deaths"));
		assertTrue("bounced", get(p, "velY") < 0);
		boolean effect = false;
		for (Object o : (Object[]) Emu.get("GameCanvas", "effectPool")) {
			effect |= get(o, "slot") != -1;
		}
		assertTrue("an effect", effect);
	}

	@Test
	public void focusAreaClosesAndOpens() throws Exception {
		// Section D of level 2 ("AD") starts at pixel 176: area centre 264, enemies at 240 and
		// 304.
		Object p = level(2);
		// level 2's focus area spans x 200-328 (walls on cells 25 and 41, where bumps pen its two enemies)
		teleport(p, 180, 15);
		assertNull(Emu.get("GameCanvas", "focusObject"));
		assertEquals(2, Emu.getInt("GameCanvas", "sceneObjectCount"));
		// Row 12 of cell 41 is open before the area closes and reads 1 once it has.
		assertEquals(0, Emu.call("GameCanvas", "getTileCell", 41, 12));
		stomp(p, enemy(0));
		assertNotNull("closed", Emu.get("GameCanvas", "focusObject"));
		assertEquals(1, Emu.call("GameCanvas", "getTileCell", 41, 12));
		assertEquals(1, Emu.call("GameCanvas", "getTileCell", 25, 12));
		assertEquals(1, Emu.getInt("GameCanvas", "sceneObjectCount"));
		stomp(p, enemy(0));
		Emu.frames(1);
		assertNull("open", Emu.get("GameCanvas", "focusObject"));
		assertEquals(0, Emu.call("GameCanvas", "getTileCell", 41, 12));
		// Row 14 of cell 25 is a bump from the level map, so opening removes only the walls the
		// area added.
		assertEquals("the bump stays", 1, Emu.call("GameCanvas", "getTileCell", 25, 14));
		assertEquals(0, Emu.getInt("GameObject", "deaths"));
	}

	@Test
	public void exitReachesResultScreen() throws Exception {
		Object p = level(0);
		// Level 0 is 38 cells wide, so its exit stands at (38 - 5) * 8 + 4 = 268, 32 px right of
		// 236.
		teleport(p, 236, 12);
		Emu.press(Emu.RIGHT);
		for (int i = 0; i < 20 && get(p, "state") != 18; i++) {
			Emu.frames(1);
		}
		Emu.release(Emu.RIGHT);
		assertEquals(18, get(p, "state"));
		assertEquals(2, get(p, "substate"));
		Emu.frames(12);
		Emu.until("GameCanvas", "screenState", 15, 60);
		assertEquals(1, Emu.getInt("GameCanvas", "selectedLevel"));
	}

	@Test
	public void lastLifeLostIsGameOver() throws Exception {
		Object p = level(0);
		// With no lives left, the pit death leads to screenState 5 with menuId 9 instead of a
		// retry.
		put(p, "lives", 0);
		assertEquals(1, deathsAfterWalking(Emu.RIGHT, 150));
		Emu.until("GameCanvas", "screenState", 5, 40);
		assertEquals(9, Emu.getInt("GameCanvas", "menuId"));
		Emu.frames(1);
		Emu.tap(Emu.SOFT_RIGHT);
		assertEquals("back to the main menu", 0, Emu.getInt("GameCanvas", "menuId"));
	}
}
