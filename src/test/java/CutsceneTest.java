/*
 * One JUnit test drives the game through Emu. It loads level index 4, checks that the cutscene
 * script runs, places an actor and moves the camera, and that fire leaves it running while '5'
 * ends it into play (screenState 8). It then walks right until a trigger starts script step 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cutscene scripts: one opens level index 4, '5' alone skips it, and the level's trigger starts the next. */
public class CutsceneTest {

	static boolean running() throws Exception {
		return (Boolean) Emu.get("GameCanvas", "scriptRunning");
	}

	@Test
	public void openingSceneSkipsWithFiveAndTheTriggerStartsTheNext() throws Exception {
		Emu.level(4);
		assertTrue(running());
		Emu.frames(12);
		assertNotNull("the script placed its actor", ((Object[]) Emu.get("GameCanvas", "scriptObjects"))[0]);
		assertTrue("the camera moved", Emu.getInt("GameCanvas", "scriptCamX") != Emu.getInt("GameCanvas", "targetCameraX"));
		Emu.tap(Emu.FIRE);
		assertTrue("fire does not skip", running());
		Emu.tap('5');
		assertFalse(running());
		assertEquals(8, Emu.getInt("GameCanvas", "screenState"));
		Emu.press(Emu.RIGHT);
		// Polls once per frame, for at most 200 frames, so the test fails instead of hanging if no
		// trigger is reached.
		for (int i = 0; i < 200 && !running(); i++) {
			Emu.frames(1);
		}
		Emu.release(Emu.RIGHT);
		assertTrue(running());
		assertEquals(1, Emu.getInt("GameCanvas", "scriptStep"));
	}
}
