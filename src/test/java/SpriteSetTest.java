/*
 * Builds a one-module sprite by hand in SpriteSet's byte layout, loads it into a new SpriteSet and
 * draws animation 0 into a mutable Image, then reads the pixels back. A new mutable image is
 * white, so 0xffffffff marks a pixel nothing was drawn on. The same sprite is then drawn into the
 * ring back buffer, and a font string's ink is measured against textWidth.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprites drawn through SpriteSet give the pixels of their data; fonts measure as drawTextRange reads them. */
public class SpriteSetTest {

	static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, CYAN = 0xff00ffff;

	/** One module of 3x1 pixels (colours 1, 2, then transparent) in palettes {-, red, green} and {-, blue, cyan}; frame 0 is the
	 * module at (-1, -1) from the draw point; animation 0 is frame 0 for 3 frames. */
	static byte[] spriteData() {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		// u16 module count 1, one module 3 x 1, then 2 palettes of 3 colours; each colour follows
		// as a little-endian u32.
		s.write(new byte[] {1, 0, 3, 1, 2, 3}, 0, 6);
		for (int c : new int[] {0, RED, GREEN, 0, BLUE, CYAN}) {
			s.write(new byte[] {(byte) c, (byte) (c >> 8), (byte) (c >> 16), (byte) (c >> 24)}, 0, 4);
		}
		// The module's 3 pixel bytes, u16 frame count 1, frame {1 piece, height 1, advance 3, 0},
		// piece {module 0, x -1, y -1, flags 0}, u16 anim count 1, anim {length 1, frame 0,
		// duration 3}.
		s.write(new byte[] {1, 2, 0, 1, 0, 1, 1, 3, 0, 0, -1, -1, 0, 1, 0, 1, 0, 3}, 0, 18);
		return s.toByteArray();
	}

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
	}

	static Object sprite(int loadMode) throws Exception {
		Object s = Emu.type("SpriteSet").newInstance();
		Emu.callOn(s, "load", spriteData(), 0);
		// loadMode is set between load and prepare, so prepare works in the chosen mode.
		s.getClass().getField("loadMode").setInt(s, loadMode);
		Emu.callOn(s, "prepare");
		return s;
	}

	/** Pixels of a w x h image after the sprite's animation 0 is drawn into it at x, y. */
	static int[] draw(Object s, int w, int h, int x, int y, int flags) throws Exception {
		Image image = Image.createImage(w, h);
		Emu.callOn(s, "drawAnimFrame", image.getGraphics(), 0, 0, x, y, flags, 0, 0);
		int[] px = new int[w * h];
		image.getRGB(px, 0, w, 0, 0, w, h);
		return px;
	}

	@Test
	public void frameMirrorAndPaletteGiveTheDataPixels() throws Exception {
		// loadMode 0 draws without a cache, 1 from cached frame images
		Emu.call("SpriteSet", "setPoolSize", 1, 50);
		for (int mode = 0; mode < 2; mode++) {
			Object s = sprite(mode);
			int[] px = draw(s, 8, 8, 4, 4, 0);
			// Drawn at (4, 4) with the module at (-1, -1), the pixels land at x 3, 4, 5 of row 3;
			// the index is row * 8 + column.
			assertEquals(RED, px[3 * 8 + 3]);
			assertEquals(GREEN, px[3 * 8 + 4]);
			assertEquals(0xffffffff, px[3 * 8 + 5]);
			// Flag 1 mirrors: the box starts at 4 + 1 - 3 = 2 with its pixels reversed, giving
			// transparent, green, red at x 2, 3, 4.
			px = draw(s, 8, 8, 4, 4, 1);
			assertEquals(GREEN, px[3 * 8 + 3]);
			assertEquals(RED, px[3 * 8 + 4]);
			s.getClass().getField("palette").setInt(s, 1);
			px = draw(s, 8, 8, 4, 4, 0);
			assertEquals(BLUE, px[3 * 8 + 3]);
			assertEquals(CYAN, px[3 * 8 + 4]);
		}
	}

	@Test
	public void drawingIntoTheBackBufferWrapsAcrossTheRing() throws Exception {
		Object s = sprite(0);
		// With drawing set, pixels go into the 136 x 144 ring at their world position modulo its
		// size: 271 gives 135, 272 gives 0, 264 gives 128.
		s.getClass().getField("drawing").setBoolean(s, true);
		// the ring holds the world from tile (33, 17), pixels (264, 136) to (400, 280)
		Emu.set("GameCanvas", "lastTileX", 33);
		Emu.set("GameCanvas", "lastTileY", 17);
		// world (271, 143): the ring puts the module at (135, 143), its second pixel wraps to (0, 143)
		int[] px = draw(s, 136, 144, 272, 144, 0);
		assertEquals(RED, px[143 * 136 + 135]);
		assertEquals(GREEN, px[143 * 136]);
		// world (263, 143): the first pixel is outside the window, so it does not land on the ring's (127, 143)
		px = draw(s, 136, 144, 264, 144, 0);
		assertEquals(0xffffffff, px[143 * 136 + 127]);
		assertEquals(GREEN, px[143 * 136 + 128]);
	}

	@Test
	public void fontDrawsTextWithinTheWidthItMeasures() throws Exception {
		Image image = Image.createImage(128, 20);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 128, 20);
		Emu.call("GameCanvas", "drawText", g, "WWW", 0, 0, 20, 1, 0);
		int width = Emu.getInt("GameCanvas", "textWidth");
		int[] px = new int[128 * 20];
		image.getRGB(px, 0, 128, 0, 0, 128, 20);
		int right = -1;
		for (int i = 0; i < px.length; i++) {
			// Any pixel that is not black counts as ink; right keeps the largest column that has
			// any.
			if ((px[i] & 0xffffff) != 0) {
				right = Math.max(right, i % 128);
			}
		}
		// three glyphs side by side: ink reaches into the third glyph's advance and stops at the width
		assertTrue("ink to " + right + ", width " + width, right < width && right > width * 2 / 3);
	}
}
