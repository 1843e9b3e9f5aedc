/*
 * One start-up in two ordered steps: t1 runs from loading to the sound question and t2 answers it,
 * so name order keeps t2 after t1. Screen states go 2 (loading), 1 (splash), then 5 with menuId 5
 * for the question, then 4, and finally 5 with the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The game starts in the emulator and reaches the main menu, as a user sees it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

	@Test
	public void t1_loadingThenSplashThenSoundQuestion() throws Exception {
		Emu.start();
		if (Emu.getInt("GameCanvas", "screenState") != 2) {
			// another test class started the game first: go through the start-up from its first step again
			Emu.call("GameCanvas", "clearKeys");
			Emu.call("GameCanvas", "setScreen", 2);
		}
		Canvas canvas = (Canvas) Emu.get("GloftRRRA", "engine");
		assertEquals(128, canvas.getWidth());
		assertEquals(150, canvas.getHeight());
		assertTrue(MIDletBridge.getMIDletAccess().getDisplayAccess().isFullScreenMode());
		assertEquals(2, Emu.getInt("GameCanvas", "screenState"));
		Emu.frames(2);
		// The screen is checked by pixel colour at fixed points of the 128 x 150 canvas.
		assertEquals("the start-up loading bar", 0xffff7402, Emu.pixel(1, 142));
		Emu.until("GameCanvas", "screenState", 1, 30);
		Emu.frames(10);
		// 0xff3070ff is the plain colour MakePacks fills the /u picture with.
		assertEquals("the splash logo", 0xff3070ff, Emu.pixel(64, 45));
		Emu.until("GameCanvas", "screenState", 5, 200);
		assertEquals(5, Emu.getInt("GameCanvas", "menuId"));
	}

	@Test
	public void t2_soundAnswerThenAnyKeyOpensMainMenu() throws Exception {
		Emu.tap(Emu.FIRE);
		assertEquals(4, Emu.getInt("GameCanvas", "screenState"));
		Emu.tap('7');
		assertEquals(5, Emu.getInt("GameCanvas", "screenState"));
		assertEquals(0, Emu.getInt("GameCanvas", "menuId"));
	}
}
