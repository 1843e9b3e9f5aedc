/*
 * Each test begins on the main menu: mainMenu waits out start-up, clears keys and forces screen 5
 * with menu 0. choose taps RIGHT until menuSelection equals the item, then FIRE, so items are
 * given by their selection number. play waits up to 400 frames for a screen state. The states met
 * are 5 menus, 8 play, 9 pause, 10 text page, 14 story, 15 result and 16 links.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The menus, as a user goes through them with the phone's keys. */
public class MenuTest {

	@Before
	public void mainMenu() throws Exception {
		Emu.start();
		// Waits at most 200 frames for the screen state to pass 2, beyond the start-up screens.
		for (int i = 0; Emu.getInt("GameCanvas", "screenState") <= 2 && i < 200; i++) {
			Emu.frames(1);
		}
		// Clearing keys first keeps a key still held from an earlier test from acting on the
		// forced menu.
		Emu.call("GameCanvas", "clearKeys");
		Emu.call("GameCanvas", "setScreen", 5);
		Emu.call("GameCanvas", "setMenu", 0, 1);
		Emu.frames(1);
	}

	/** Moves the selection with the right key to the item, then selects it with fire. */
	static void choose(int item) throws Exception {
		for (int i = 0; Emu.getInt("GameCanvas", "menuSelection") != item; i++) {
			// Twelve taps without reaching the item count as the item not being in the menu,
			// instead of looping for ever.
			assertTrue("no item " + item + " in menu " + Emu.getInt("GameCanvas", "menuId"), i < 12);
			Emu.tap(Emu.RIGHT);
		}
		Emu.tap(Emu.FIRE);
	}

	static void play(int screenState) throws Exception {
		Emu.until("GameCanvas", "screenState", screenState, 400);
	}

	@Test
	public void optionsAreToggledAndSaved() throws Exception {
		choose(4);
		assertEquals(2, Emu.getInt("GameCanvas", "menuId"));
		boolean music = (Boolean) Emu.get("GameCanvas", "musicOn");
		boolean vibration = (Boolean) Emu.get("GameCanvas", "vibrateOn");
		choose(1);
		choose(2);
		assertEquals(!music, Emu.get("GameCanvas", "musicOn"));
		assertEquals(!vibration, Emu.get("GameCanvas", "vibrateOn"));
		// what the record store holds comes back when the settings are read
		Emu.set("GameCanvas", "musicOn", music);
		Emu.set("GameCanvas", "vibrateOn", vibration);
		Emu.call("GameCanvas", "syncSettings", false);
		assertEquals(!music, Emu.get("GameCanvas", "musicOn"));
		assertEquals(!vibration, Emu.get("GameCanvas", "vibrateOn"));
		Emu.tap(Emu.SOFT_LEFT);
		assertEquals(0, Emu.getInt("GameCanvas", "menuId"));
	}

	@Test
	public void helpAndAboutShowTheirTextsAndGoBack() throws Exception {
		choose(5);
		assertEquals(13, Emu.getInt("GameCanvas", "menuId"));
		Emu.tap(Emu.SOFT_LEFT);
		assertEquals(0, Emu.getInt("GameCanvas", "menuId"));
		choose(6);
		assertEquals(10, Emu.getInt("GameCanvas", "screenState"));
		// The pack's string 77 carries no number after VERSION, so this passes only with the text
		// getString builds from it.
		assertTrue((String) Emu.call("GameCanvas", "getString", 77), ((String) Emu.call("GameCanvas", "getString", 77)).contains("VERSION 1.0.0^"));
		int top = Emu.getInt("GameCanvas", "textScrollY");
		Emu.frames(10);
		// A falling textScrollY shows the page scrolling up on its own.
		assertTrue(Emu.getInt("GameCanvas", "textScrollY") < top);
		Emu.tap(Emu.SOFT_LEFT);
		assertEquals(5, Emu.getInt("GameCanvas", "screenState"));
		assertEquals(0, Emu.getInt("GameCanvas", "menuId"));
	}

	@Test
	public void exitQuestionAnsweredNoStaysInTheGame() throws Exception {
		choose(7);
		assertEquals(4, Emu.getInt("GameCanvas", "menuId"));
		// SOFT_LEFT answers no: the menu closes while screenState stays 5.
		Emu.tap(Emu.SOFT_LEFT);
		assertEquals(0, Emu.getInt("GameCanvas", "menuId"));
		assertEquals(5, Emu.getInt("GameCanvas", "screenState"));
	}

	@Test
	public void linkPagesTurnAndGoBack() throws Exception {
		choose(3);
		assertEquals(16, Emu.getInt("GameCanvas", "screenState"));
		Emu.frames(2);
		assertEquals(0, Emu.getInt("GameCanvas", "menuPage"));
		Emu.tap(Emu.RIGHT);
		assertEquals(1, Emu.getInt("GameCanvas", "menuPage"));
		Emu.tap(Emu.SOFT_LEFT);
		assertEquals(5, Emu.getInt("GameCanvas", "screenState"));
		assertEquals(3, Emu.getInt("GameCanvas", "menuSelection"));
	}

	@Test
	public void newGameTellsTheStoryThenPlaysLevelOne() throws Exception {
		choose(1);
		assertEquals(7, Emu.getInt("GameCanvas", "menuId"));
		choose(2);
		// Item 2 of menu 7 sets modeChoice 1, one less than its item number.
		assertEquals(1, Emu.getInt("GameCanvas", "modeChoice"));
		assertEquals(1, Emu.getInt("GameCanvas", "menuId"));
		choose(1);
		assertEquals(14, Emu.getInt("GameCanvas", "screenState"));
		Emu.frames(5);
		Emu.tap(Emu.FIRE);
		play(8);
		assertEquals(0, Emu.getInt("GameCanvas", "currentLevel"));
	}

	@Test
	public void cheatOpensEveryLevel() throws Exception {
		Emu.set("GameCanvas", "levelsOpen", 1);
		choose(1);
		choose(2);
		Emu.tap(Emu.LEFT);
		// With only level 1 open, LEFT from item 1 goes nowhere; with all eight open it wraps to
		// item 8.
		assertEquals("only level 1 is open", 1, Emu.getInt("GameCanvas", "menuSelection"));
		mainMenu();
		// Typing 1, 3, 7, 9 on the main menu opens all eight levels; typing it a second time turns
		// cheatOn off.
		for (char key : "1379".toCharArray()) {
			Emu.tap(key);
		}
		assertEquals(8, Emu.getInt("GameCanvas", "levelsOpen"));
		choose(1);
		choose(2);
		Emu.tap(Emu.LEFT);
		assertEquals(8, Emu.getInt("GameCanvas", "menuSelection"));
		Emu.tap(Emu.FIRE);
		play(8);
		assertEquals(7, Emu.getInt("GameCanvas", "currentLevel"));
		mainMenu();
		for (char key : "1379".toCharArray()) {
			Emu.tap(key);
		}
		assertFalse((Boolean) Emu.get("GameCanvas", "cheatOn"));
	}

	@Test
	public void pauseMenuResumesRestartsAndQuits() throws Exception {
		Emu.level(1);
		Emu.tap(Emu.SOFT_RIGHT);
		assertEquals(9, Emu.getInt("GameCanvas", "screenState"));
		assertEquals(3, Emu.getInt("GameCanvas", "menuId"));
		choose(1);
		assertEquals(8, Emu.getInt("GameCanvas", "screenState"));
		Object player = Emu.get("GameObject", "mainActor");
		int start = player.getClass().getField("x").getInt(player);
		Emu.press(Emu.RIGHT);
		Emu.frames(10);
		Emu.release(Emu.RIGHT);
		assertTrue(player.getClass().getField("x").getInt(player) > start);
		Emu.tap(Emu.SOFT_RIGHT);
		// Pause item 4 asks to restart (menuId 12) and SOFT_RIGHT confirms; the same player object
		// is then back at its start x.
		choose(4);
		assertEquals(12, Emu.getInt("GameCanvas", "menuId"));
		Emu.tap(Emu.SOFT_RIGHT);
		assertEquals(8, Emu.getInt("GameCanvas", "screenState"));
		assertEquals(start, player.getClass().getField("x").getInt(player));
		Emu.tap(Emu.SOFT_RIGHT);
		choose(5);
		// Pause item 5 asks to quit (menuId 6); SOFT_RIGHT confirms and returns to the main menu.
		assertEquals(6, Emu.getInt("GameCanvas", "menuId"));
		Emu.tap(Emu.SOFT_RIGHT);
		assertEquals(5, Emu.getInt("GameCanvas", "screenState"));
		assertEquals(0, Emu.getInt("GameCanvas", "menuId"));
	}

	@Test
	public void hidingTheGameDuringPlayPausesIt() throws Exception {
		Emu.level(0);
		Object canvas = Emu.get("GloftRRRA", "engine");
		// as a call coming in does (showNotify is left out: it would start the game's own loop beside the test's frames)
		Emu.callOn(canvas, "hideNotify");
		Emu.frames(1);
		// One frame after hideNotify, the game shows the pause screen with the pause menu, 3.
		assertEquals(9, Emu.getInt("GameCanvas", "screenState"));
		assertEquals(3, Emu.getInt("GameCanvas", "menuId"));
	}

	@Test
	public void resultScreenLeadsToTheNextLevelAndContinueReturnsThere() throws Exception {
		Emu.level(2);
		Emu.call("GameCanvas", "completeLevel");
		assertEquals(15, Emu.getInt("GameCanvas", "screenState"));
		Emu.tap(Emu.FIRE);
		// Two FIRE taps leave the result screen and start level index 3. Continue (main item 2)
		// later returns to that same level.
		Emu.tap(Emu.FIRE);
		play(8);
		assertEquals(3, Emu.getInt("GameCanvas", "currentLevel"));
		mainMenu();
		choose(2);
		play(8);
		assertEquals(3, Emu.getInt("GameCanvas", "currentLevel"));
	}

	@Test
	public void lastLevelEndsTheGame() throws Exception {
		Emu.level(7);
		Emu.call("GameCanvas", "completeLevel");
		Emu.tap(Emu.FIRE);
		Emu.tap(Emu.FIRE);
		// After the last level the two taps reach menuId 10 instead of a next level.
		assertEquals(10, Emu.getInt("GameCanvas", "menuId"));
		Emu.tap(Emu.SOFT_RIGHT);
		assertEquals(0, Emu.getInt("GameCanvas", "menuId"));
	}
}
