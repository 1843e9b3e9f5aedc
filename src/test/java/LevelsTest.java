/*
 * Plays every level from just before its exit to the result screen. Also reads one entry of the
 * /l0b pack through a stream that gives one byte per read and per skip, and compares it with the
 * raw bytes, so readResource must keep reading and skipping until the entry is whole.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/** Every level of the packs loads and is played to its result screen through its exit. */
public class LevelsTest {

	@Test
	public void everyLevelLoadsAndItsExitEndsIt() throws Exception {
		for (int level = 0; level < 8; level++) {
			Emu.level(level);
			// '5' ends the opening script that levels 4 and 5 have, since its skip point is -1.
			Emu.tap('5');
			assertEquals(level, Emu.getInt("GameCanvas", "currentLevel"));
			int exit = 0;
			for (Object o : (Object[]) Emu.get("GameCanvas", "objectPool")) {
				// 65540 is the exit's type; slot -1 marks an unused pool entry.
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

	/** A level's records come whole from a pack stream that hands over one byte per read and per skip, as a phone's may. */
	@Test
	public void levelDataReadsWholeFromAStreamThatGivesLittleAtATime() throws Exception {
		Emu.level(0);
		byte[] pack = Emu.loader.getResourceAsStream("l0b").readAllBytes();
		Emu.call("GameCanvas", "openResource", "/l0b", false);
		// /l0b has 16 entries, so its count is 17 and the header is 2 + 4 * 17 = 70 bytes; the
		// offsets count from its end.
		int header = 2 + 4 * Emu.getInt("GameCanvas", "resourceCount");
		int[] offsets = (int[]) Emu.get("GameCanvas", "resourceOffsets");
		Emu.set("GameCanvas", "resourceStream", new FilterInputStream(new ByteArrayInputStream(pack, header, pack.length - header)) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}

			public long skip(long n) throws IOException {
				return super.skip(Math.min(n, 1));
			}
		});
		// /l0b alternates entity records and script per level, so entry 4 is level 2's entities.
		byte[] entry = (byte[]) Emu.call("GameCanvas", "readResource", 4, false);
		Emu.call("GameCanvas", "closeResource");
		assertArrayEquals(Arrays.copyOfRange(pack, header + offsets[4], header + offsets[5]), entry);
	}
}
