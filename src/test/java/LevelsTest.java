import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Every level of the packs loads and is played to its result screen through its exit. */
public class LevelsTest {

	@Test
	public void everyLevelLoadsAndItsExitEndsIt() throws Exception {
		for (int level = 0; level < 8; level++) {
			Emu.level(level);
			Emu.tap('5');
			assertEquals(level, Emu.getInt("GameCanvas", "currentLevel"));
			int exit = 0;
			for (Object o : (Object[]) Emu.get("GameCanvas", "objectPool")) {
				if (o.getClass().getField("slot").getInt(o) != -1 && o.getClass().getField("type").getInt(o) == 65540) {
					exit = o.getClass().getField("x").getInt(o);
				}
			}
			Object player = Emu.get("GameObject", "mainActor");
			player.getClass().getField("x").setInt(player, exit - (8 << 8));
			Emu.press(Emu.RIGHT);
			Emu.until("GameCanvas", "screenState", 15, 120);
			Emu.release(Emu.RIGHT);
			assertEquals(level + 1, Emu.getInt("GameCanvas", "selectedLevel"));
		}
	}
}
