/*
 * Generates every resource the game loads, most of them as packs: a little-endian header of
 * offsets followed by the entries. main writes fonts, tables, sprites, tiles, maps and pictures,
 * and the entry order inside each pack is the index the game uses, so moving an entry renumbers
 * it. Sprite gathers modules, frames and animations and serialises them in SpriteSet's layout.
 * Levels builds each level's layout once, and the map, entity and script entries all come from it.
 * Numbers are little-endian everywhere except the strings entry, which DataOutputStream writes
 * big-endian.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data packs, pictures and sounds into the folder given (the build gives it the
 * classes folder). Run: java tools/MakePacks.java target/classes
 *
 * The art is a blank placeholder: sprite modules and tiles are plain boxes in a palette colour, the
 * pictures plain PNGs of the size the screens use, the tracks minimal MIDI files. The font glyphs are
 * drawn from a JDK font so that the text can be read. The sprite layout is SpriteSet's.
 */
public class MakePacks {

	/**
	 * 78 characters, so the glyph frames fill 0-77 exactly; a character's position is its frame
	 * number, and a longer string would push the arrow frames past 78.
	 */
	static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&";
	// sprite ids of the level library /s1, in the order of its entries
	static final int[] LEVEL_SPRITES = {1, 2, 3, 4, 5, 6, 7, 8, 36};
	/**
	 * Set once at the start of main; write and png resolve names against it.
	 */
	static File out;

	public static void main(String[] args) throws IOException {
		out = new File(args[0]);
		out.mkdirs();
		// Font 0 has 8-pixel rows at plain size 7, font 1 has 10-pixel rows at bold size 10.
		write("/d1", pack(font(8, 7, false), font(10, 10, true)));
		write("/d2", pack(Levels.header(), Levels.entityTable(), spriteRefs(), strings()));
		byte[][] tables = new byte[8][];
		for (int level = 0; level < 8; level++) {
			// Every level gets the same object table except the faster enemies from level 6 on.
			tables[level] = Levels.objectTable(level);
		}
		write("/d3", pack(tables));
		byte[][] tracks = new byte[7][];
		for (int i = 0; i < 7; i++) {
			tracks[i] = midi(i);
		}
		write("/d4", pack(tracks));
		// /s holds the actor that spriteRefs maps id 0 to (entry 0) and the HUD that id 40 maps to
		// (entry 1).
		write("/s", pack(actor(16, 10, 0xffff7402, 7, 2), hud()));
		byte[][] library = new byte[LEVEL_SPRITES.length][];
		// Row 0 is unused, so row i + 1 gives library entry i, which is sprite id i + 1: width,
		// height, colour.
		int[][] actors = {{}, {12, 16, 0xff3070ff}, {8, 8, 0xffffd800}, {12, 12, 0xffe02020}, {16, 24, 0xff20c040},
			{12, 12, 0xffffffff}, {8, 8, 0xff808080}, {12, 16, 0xffc060ff}};
		for (int i = 0; i < 7; i++) {
			library[i] = actor(actors[i + 1][0], actors[i + 1][1], actors[i + 1][2], 8, 2);
		}
		// Entry 7, sprite id 8, is the decoration: one 16 x 16 box anchored at its bottom centre,
		// with four one-frame anims that all show that frame.
		library[7] = new Sprite(0xff8a5a2a, 0xff406080).box(16, 16, 8, 16).anims(4, 1).bytes();
		library[8] = actor(8, 8, 0xffffff80, 13, 2);
		write("/s1", pack(library));
		for (int set = 0; set < 4; set++) {
			write("/t" + set, pack(tiles(set, false)));
			write("/ts" + set, pack(tiles(set, true)));
		}
		byte[][] levels = new byte[16][];
		for (int level = 0; level < 8; level++) {
			write("/l0a0" + (level + 1), pack(Levels.map(level)));
			// In /l0b, entry 2L holds level L's entity records and 2L + 1 its script; a null
			// script is written as an empty entry.
			levels[level * 2] = Levels.entities(level);
			levels[level * 2 + 1] = Levels.script(level);
		}
		write("/l0b", pack(levels));
		png("/g", 64, 32, 0xff7402);
		png("/u", 64, 40, 0x3070ff);
		png("/sp", 128, 150, 0x203050);
		png("/cp", 66, 8, 0x606060);
		for (int i = 1; i <= 3; i++) {
			png("/lj2" + i, 124, 50, 0x305070 + i * 0x202000);
		}
		for (int i = 1; i <= 4; i++) {
			png("/lj4" + i, 16, 16, 0x20a040 + i * 0x300000);
		}
	}

	/** A pack: u16 count N, N u32 offsets from the end of that header, then the entries (N = entries + 1). */
	static byte[] pack(byte[]... entries) throws IOException {
		// Offsets count from the end of the header, and one extra offset closes the last entry, so
		// entry i spans offsets[i] to offsets[i + 1]. For entries of 3 and 5 bytes: count 3,
		// offsets 0, 3, 8, then 14 header bytes before 8 body bytes. A null entry takes no bytes,
		// so its two offsets are equal.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		short16(head, entries.length + 1);
		for (byte[] entry : entries) {
			int32(head, body.size());
			if (entry != null) {
				body.write(entry);
			}
		}
		int32(head, body.size());
		head.write(body.toByteArray());
		return head.toByteArray();
	}

	/**
	 * Low byte first; ByteArrayOutputStream.write keeps only the low 8 bits, so -1 is written as
	 * ff ff and bits above 16 are lost.
	 */
	static void short16(ByteArrayOutputStream s, int v) {
		s.write(v);
		s.write(v >> 8);
	}

	/**
	 * Low half first: 65540 is written 04 00 01 00.
	 */
	static void int32(ByteArrayOutputStream s, int v) {
		short16(s, v);
		short16(s, v >> 16);
	}

	static void write(String name, byte[] data) throws IOException {
		// The resource name's leading slash is dropped to get a file inside out; the game opens it
		// with the slash, as in "/l0b".
		try (FileOutputStream f = new FileOutputStream(new File(out, name.substring(1)))) {
			f.write(data);
		}
	}

	static void png(String name, int w, int h, int rgb) throws IOException {
		// TYPE_INT_RGB has no alpha, so every picture is fully opaque.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ImageIO.write(image, "png", new File(out, name.substring(1)));
	}

	/** Builds one sprite in SpriteSet's layout. */
	static class Sprite {
		/**
		 * modules and pixels are parallel, one entry per module, and so are frames and pieces per
		 * frame; pieces refer to the index module returns.
		 */
		final List<int[]> modules = new ArrayList<>();
		final List<byte[]> pixels = new ArrayList<>();
		final List<int[]> frames = new ArrayList<>();
		final List<int[]> pieces = new ArrayList<>();
		final List<int[]> anims = new ArrayList<>();
		final int[][] palettes;

		Sprite(int... colours) {
			// palette p: 0 transparent, 1 the colour, 2 its outline; palette 1 is a lighter twin
			palettes = new int[colours.length][];
			for (int p = 0; p < colours.length; p++) {
				// The outline, index 2, halves each RGB channel and keeps alpha; masking with
				// 0xfefefe first stops a low bit from shifting into the next channel. For
				// 0xffff7402 the outline is 0xff7f3a01.
				palettes[p] = new int[] {0, colours[p], colours[p] & 0xff000000 | (colours[p] & 0xfefefe) >> 1};
			}
		}

		/**
		 * bytes writes width and height as one byte each, so a module must stay under 256 pixels a
		 * side.
		 */
		int module(int w, int h, byte[] px) {
			modules.add(new int[] {w, h});
			pixels.add(px);
			return modules.size() - 1;
		}

		/** A frame of one plain box module, placed at -ax, -ay from the draw point. */
		Sprite box(int w, int h, int ax, int ay) {
			byte[] px = new byte[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Edge pixels take index 2 and inner ones index 1, so a box one pixel wide or
					// high is all outline.
					px[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 2 : 1);
				}
			}
			// The module is placed at (-ax, -ay), so point (ax, ay) of the box lands on the draw
			// point: a 12 x 16 actor with ax 6 and ay 16 stands centred on it.
			return frame(w, h, w, module(w, h, px), -ax, -ay);
		}

		Sprite frame(int w, int h, int advance, int module, int x, int y) {
			// Frame record: piece count (0 for module -1, else 1), height, advance.
			frames.add(new int[] {module < 0 ? 0 : 1, h, advance});
			pieces.add(module < 0 ? new int[0] : new int[] {module, x, y, 0});
			return this;
		}

		/** count animations, each of length frames that cycle through the frames made so far. */
		Sprite anims(int count, int length) {
			for (int a = 0; a < count; a++) {
				int[] anim = new int[length * 2];
				for (int i = 0; i < length; i++) {
					// Animation a takes frames a * length onward, wrapped modulo the frame count:
					// with 8 anims of 2 over 16 frames, anim 3 is frames 6 and 7; with a single
					// frame every anim shows frame 0.
					anim[i * 2] = (a * length + i) % frames.size();
					anim[i * 2 + 1] = 4;
				}
				anims.add(anim);
			}
			return this;
		}

		/**
		 * Order: u16 module count and each module's width and height; palette count and size;
		 * every colour as u32; all pixels, one palette index per byte; u16 frame count and 4 bytes
		 * a frame; each piece's 4 bytes; u16 anim count, and per anim its length and then frame,
		 * duration pairs. Negative piece offsets keep only their low byte, so -6 becomes 0xfa.
		 */
		byte[] bytes() {
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			short16(s, modules.size());
			for (int[] m : modules) {
				s.write(m[0]);
				s.write(m[1]);
			}
			s.write(palettes.length);
			// One palette size is written for all palettes; every palette built here has three
			// colours.
			s.write(palettes[0].length);
			for (int[] palette : palettes) {
				for (int c : palette) {
					int32(s, c);
				}
			}
			for (byte[] px : pixels) {
				s.write(px, 0, px.length);
			}
			short16(s, frames.size());
			for (int[] f : frames) {
				s.write(f[0]);
				s.write(f[1]);
				s.write(f[2]);
				s.write(0);
			}
			for (int[] p : pieces) {
				for (int v : p) {
					s.write(v);
				}
			}
			short16(s, anims.size());
			for (int[] a : anims) {
				s.write(a.length / 2);
				for (int v : a) {
					s.write(v);
				}
			}
			return s.toByteArray();
		}
	}

	/** An actor: frames boxes of w x h anchored at their bottom centre, a slightly shorter twin for each. */
	static byte[] actor(int w, int h, int colour, int animCount, int length) {
		// The second palette sets the top bit of each channel, a lighter twin.
		Sprite s = new Sprite(colour, colour | 0x808080);
		for (int i = 0; i < animCount * length; i++) {
			int bob = i % 2;
			// Odd frames are one pixel shorter but still anchored at the bottom, so each two-frame
			// anim alternates full and short, and animCount * length frames give every anim its
			// own pair.
			s.box(w, h - bob, w / 2, h - bob);
		}
		return s.anims(animCount, length).bytes();
	}

	/** The HUD and icons: 0 life, 1 coin, 2-11 digits, 12 times sign, 14/15 arrows, 16/17 back/select, 19 HUD back, 20 new badge. */
	static byte[] hud() {
		Sprite s = new Sprite(0xffffffff, 0xffffd800);
		// Entries 13 and 18 are {0, 0}: empty frames that keep the later numbers in place.
		int[][] sizes = {{8, 8}, {8, 8}, {6, 8}, {6, 8}, {6, 8}, {6, 8}, {6, 8}, {6, 8}, {6, 8}, {6, 8}, {6, 8}, {6, 8},
			{5, 5}, {0, 0}, {6, 10}, {6, 10}, {10, 8}, {10, 8}, {0, 0}, {128, 2}, {20, 8}};
		for (int i = 0; i < sizes.length; i++) {
			int w = sizes[i][0];
			int h = sizes[i][1];
			if (w == 0) {
				s.frame(0, 0, 0, -1, 0, 0);
			} else if (i >= 2 && i <= 11) {
				// the digits draw from the JDK font, bottom-left anchored as drawHud places them
				s.frame(w, h, w, glyph(s, "" + (i - 2), new Font(Font.SANS_SERIF, Font.BOLD, 9), w, h), 0, -h);
			} else {
				// Arrows 14 and 15 are anchored at the middle of their left and right edge (15, 6
				// x 10, sits at (-6, -5)); frames below 14 and frames 16 and 17 stand on their
				// bottom-left corner; 19 and 20 hang from their top-left.
				s.box(w, h, i == 14 ? 0 : i == 15 ? w : 0, i < 14 || i == 16 || i == 17 ? h : i < 16 ? h / 2 : 0);
			}
		}
		return s.anims(1, 1).bytes();
	}

	/** A glyph module drawn from a JDK font into w x h cells of colour 1; a box where no font can be had. */
	static int glyph(Sprite s, String text, Font font, int w, int h) {
		// Draws the text white on black, centred across w with its baseline on the bottom row; a
		// pixel whose blue channel exceeds 100 becomes index 1. Any failure, such as no font being
		// available, gives a box blank in its first two rows and its edge columns.
		byte[] px = new byte[w * h];
		try {
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setFont(font);
			FontMetrics metrics = g.getFontMetrics();
			g.setColor(Color.WHITE);
			g.drawString(text, (w - metrics.stringWidth(text)) / 2, h - 1);
			g.dispose();
			for (int i = 0; i < px.length; i++) {
				px[i] = (byte) ((image.getRGB(i % w, i / w) & 0xff) > 100 ? 1 : 0);
			}
		} catch (Throwable noFont) {
			for (int i = 0; i < px.length; i++) {
				px[i] = (byte) (i % w > 0 && i % w < w - 1 && i / w > 1 ? 1 : 0);
			}
		}
		return s.module(w, h, px);
	}

	/** A font: glyphs height pixels high, drawn from a JDK font of the given size; glyph k of GLYPHS is frame k, top-left anchored; frames 78-83 are arrows (font 0's stand on the point given, as the play screen's soft-key mark). */
	static byte[] font(int height, int size, boolean bold) {
		Sprite s = new Sprite(0xffffffff, 0xffffb000);
		// font 0 is small: the texts wrap at 25 characters a line on the 128-pixel screen
		Font font = new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		// The 1 x 1 image only supplies a Graphics to measure with before the glyph widths are
		// known.
		FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
		for (int k = 0; k < GLYPHS.length(); k++) {
			String c = GLYPHS.substring(k, k + 1);
			// A glyph is one pixel wider than the character, clamped to 3-12 pixels, and that
			// width is also its advance.
			int w = Math.max(3, Math.min(metrics.stringWidth(c) + 1, 12));
			s.frame(w, height, w, glyph(s, c, font, w, height), 0, 0);
		}
		while (s.frames.size() < 78) {
			s.frame(0, 0, 0, -1, 0, 0);
		}
		for (int i = 0; i < 6; i++) {
			// 78-80 point left, 81-83 point right, each a step further out than the one before
			byte[] px = new byte[5 * 7];
			for (int y = 0; y < 7; y++) {
				for (int x = 0; x < 5; x++) {
					// reach is 0 on rows 0 and 6 and 3 on row 3, so row 3 lights all five columns
					// and the end rows two, making a triangle whose tip points left for i < 3 and
					// right otherwise.
					int reach = 3 - Math.abs(y - 3);
					px[y * 5 + x] = (byte) ((i < 3 ? 4 - x : x) <= reach + 1 ? 1 : 0);
				}
			}
			// Left arrows sit at x -2, -3, -4 and right ones at -3, -2, -1; font 0's are raised 9
			// pixels.
			s.frame(5, 7, 5, s.module(5, 7, px), i < 3 ? -2 - i % 3 : -3 + i % 3, bold ? 0 : -9);
		}
		return s.anims(1, 1).bytes();
	}

	/** Eight 8x8 tiles for tileset set; the back set is darker. */
	static byte[] tiles(int set, boolean back) {
		int[] colours = {0xff8a5a2a, 0xff3a8a2a, 0xff707080, 0xff2a4a9a};
		int colour = colours[set];
		if (back) {
			// Back tiles quarter each channel, masking with 0xfcfcfc first so no bits cross:
			// 0xff8a5a2a gives 0xff22160a.
			colour = 0xff000000 | (colour & 0xfcfcfc) >> 2;
		}
		Sprite s = new Sprite(colour);
		for (int t = 0; t < 8; t++) {
			byte[] px = new byte[64];
			for (int i = 0; i < 64; i++) {
				// Tile t has its top t % 4 rows in the outline colour, plus the right column and
				// bottom row, so tiles t and t + 4 look the same.
				px[i] = (byte) (i / 8 < t % 4 || i % 8 == 7 || i / 8 == 7 ? 2 : 1);
			}
			s.module(8, 8, px);
		}
		// No frames or anims are added, so both counts are written as 0.
		return s.bytes();
	}

	/** 41 records: library (-1 the start-up pack /s), then the entry in it. */
	static byte[] spriteRefs() {
		// One 4-byte record per sprite id 0-40: byte 0 the library (-1 for /s, 1 for /s1), byte 1
		// the entry in it; ids not set keep four zero bytes.
		byte[] refs = new byte[41 * 4];
		refs[0] = -1;
		refs[1] = 0;
		refs[40 * 4] = -1;
		refs[40 * 4 + 1] = 1;
		for (int i = 0; i < LEVEL_SPRITES.length; i++) {
			// Ids 1-8 and 36 point into /s1 at their position in LEVEL_SPRITES, so id 36 is entry
			// 8.
			refs[LEVEL_SPRITES[i] * 4] = 1;
			refs[LEVEL_SPRITES[i] * 4 + 1] = (byte) i;
		}
		return refs;
	}

	/** A one-track MIDI file of a few notes, a different tune for each track. */
	static byte[] midi(int track) {
		// A standard MIDI file of format 0 with one track, 96 ticks to the quarter note.
		ByteArrayOutputStream events = new ByteArrayOutputStream();
		int[] scale = {60, 62, 64, 65, 67, 69, 71, 72};
		events.write(new byte[] {0, (byte) 0xc0, (byte) (track * 8)}, 0, 3);
		for (int i = 0; i < 8; i++) {
			// Walks the C major scale from middle C in steps of track + 1: track 1 plays 60, 64,
			// 67, 71, then repeats.
			int note = scale[(i * (track + 1)) % 8];
			// Note on at velocity 100 with no delay, note off 96 ticks later.
			events.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0}, 0, 8);
		}
		events.write(new byte[] {0, (byte) 0xff, 0x2f, 0}, 0, 4);
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		s.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 0}, 0, 22);
		byte[] midi = s.toByteArray();
		byte[] all = new byte[midi.length + events.size()];
		System.arraycopy(midi, 0, all, 0, midi.length);
		System.arraycopy(events.toByteArray(), 0, all, midi.length, events.size());
		// Only the low byte of the big-endian track length is patched; the events come to 3 + 8 *
		// 8 + 4 = 71 bytes, which fits.
		all[21] = (byte) events.size();
		return all;
	}

	/** /d2 entry 3: 6 bytes skipped, a big-endian count, then the strings as writeUTF. */
	static byte[] strings() throws IOException {
		// 99 slots, empty unless set below; slots 7-14 get the level names.
		String[] text = new String[99];
		java.util.Arrays.fill(text, "");
		String[][] pairs = {
			{"1", "NEW GAME"}, {"2", "OPTIONS"}, {"4", "HELP"}, {"5", "ABOUT"}, {"6", "EXIT"},
			{"16", "CONTINUE"}, {"17", "LOADING"}, {"18", "MUSIC ON"}, {"19", "MUSIC OFF"},
			{"20", "VIBRATION ON"}, {"21", "VIBRATION OFF"}, {"23", "RESUME"}, {"24", "RESTART LEVEL"},
			{"25", "MAIN MENU"}, {"26", "EXIT THE GAME?"}, {"27", "YES"}, {"28", "NO"},
			{"29", "QUIT TO MENU?"}, {"30", "YES"}, {"31", "NO"}, {"32", "RESTART LEVEL?"},
			{"33", "YES"}, {"34", "NO"}, {"35", "ENABLE SOUND?"}, {"36", "YES"}, {"37", "NO"},
			{"39", "MODE 1"}, {"40", "MODE 2"}, {"41", "MODE 3"}, {"42", "BACK"}, {"43", "SELECT"},
			{"44", "SELECT"}, {"45", "NEXT"}, {"46", "LEVEL * COMPLETE"}, {"47", "POINTS"},
			{"48", "DEATHS"}, {"49", "RANK"}, {"51", "PRESS 5 TO SKIP"}, {"52", "PRESS ANY KEY"},
			{"53", "TIP: LAND ON AN ENEMY TO BEAT IT."}, {"54", "TIP: EVERY COIN COUNTS FOR YOUR RANK."},
			{"55", "TIP: A DEATH COSTS YOU RANK."}, {"56", "TIP: BEAT ALL ENEMIES TO OPEN A CLOSED AREA."},
			{"57", "TIP: THE EXIT IS AT THE END OF THE LEVEL."}, {"58", "TIP: WATCH YOUR STEP ON HIGH PLATFORMS."},
			{"59", "TIP: SOME PATHS LOOP UNTIL THE ENEMIES ARE GONE."}, {"60", "TIP: THE PAUSE MENU CAN RESTART A LEVEL."},
			{"61", "TIP: COINS ARE SHOWN AT THE TOP RIGHT."}, {"62", "TIP: LIVES ARE SHOWN AT THE TOP."},
			{"63", "TIP: WALK WITH LEFT AND RIGHT."}, {"64", "TIP: JUMP WITH UP OR 5."},
			{"65", "TIP: PRESS 5 TO SKIP A SCENE."},
			{"66", "LEFT, RIGHT, 4, 6: WALK.^UP, 2, 5, FIRE: JUMP.^1, 3: JUMP LEFT, RIGHT.^LAND ON ENEMIES TO BEAT THEM. TAKE THE COINS AND REACH THE EXIT.^RIGHT SOFT KEY: PAUSE."},
			{"68", "SKIP A LEVEL?"}, {"69", "NEXT"}, {"70", "MENU"}, {"71", "GAME OVER"},
			{"72", "WELL DONE! ALL EIGHT LEVELS ARE COMPLETE."}, {"73", "THANK YOU FOR PLAYING."},
			{"74", "MAIN MENU"}, {"75", "MORE GAMES"},
			{"76", "A QUIET TOWN WAKES UP TO FIND ITS COINS SCATTERED OVER EIGHT LANDS. ONE HERO SETS OUT TO BRING THEM BACK, PAST EVERY ENEMY IN THE WAY."},
			{"77", "A PLATFORM GAME^FOR MIDP 2.0 PHONES^^VERSION^^MADE BY THE RRRA DEVELOPERS."},
			{"84", "THE RRRA DEVELOPERS PRESENT"}, {"85", "A PLATFORM GAME IN EIGHT LEVELS"},
			{"86", "MORE GAMES"}, {"87", "MORE ACTION GAMES"}, {"88", "MORE PUZZLE GAMES"}, {"89", "MORE SPORTS GAMES"},
			{"90", "STORE 2"}, {"92", "STORE 3"}, {"93", "STORE 4"}, {"94", "STORE 1"}, {"95", "PRESS 5 TO VISIT"},
			{"98", "GAME STORES"},
		};
		for (String[] pair : pairs) {
			text[Integer.parseInt(pair[0])] = pair[1];
		}
		for (int i = 0; i < 8; i++) {
			text[7 + i] = "LEVEL " + (i + 1);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(bytes);
		// Six zero bytes, a big-endian count, then each string as a 16-bit length and modified
		// UTF-8, as DataOutputStream writes them.
		s.write(new byte[6]);
		s.writeShort(text.length);
		for (String t : text) {
			s.writeUTF(t);
		}
		return bytes.toByteArray();
	}
}

// ==== BEGIN LEVELS ====
/**
 * The eight levels, built from a few sections laid end to end on one 18-row layout: ground on rows
 * 15-17 (its top at y 120), the player at the left, the exit at the right.
 *
 * Entity ids (the low byte of the type): 0 player (196608), 4 exit (65540), 7 collectible (65543;
 * params[1] 0 gives a point), 8 decoration (65544; params[1] its anim, params[2] bit 1 mirrors),
 * 9 enemy (65545), 10 focus area (65546), 11 scroll zone (65547), 12 trigger (65548; params[3] the
 * script step, params[4] the delay), 13 effect (65549, made by GameObject only).
 *
 * Object table (/d3 entry L, read by GameObject.loadObjects): a count byte, then per type its
 * 32-bit type and 12 signed 16-bit fields, all little-endian: kind, bounds left, top, right, bottom
 * (pixels from the bottom-centre anchor), speed and jump (24.8 per frame), the idle, move, air and
 * special anims, depth. Kinds: 1 player, 2 collectible, 3 enemy, 4 exit, 5 focus area, 6 scroll
 * zone, 7 trigger, 8 effect, 9 decoration.
 */
class Levels {

	/**
	 * 18 rows of 8-pixel cells, so the top of row 15 is y 120.
	 */
	static final int H = 18;
	static final int GROUND = 15;
	static final int[] TILESETS = {0, 1, 2, 3, 0, 2, 1, 3};
	// sections: 'A' coins and a platform, 'B' a pit, 'C' an enemy pen, 'D' a focus area around two
	// enemies, 'E' a scroll zone with two enemies, 'F' a trigger
	static final String[] PLANS = {"AB", "ACB", "AD", "AE", "FC", "FDA", "ACDBE", "CBDEC"};
	/**
	 * Row order is the object table's order; the sprite column goes only into the entity table.
	 */
	static final int[][] TYPES = {
		// type, sprite, kind, left, top, right, bottom, speed, jump, anims (4), depth
		{196608, 1, 1, -5, -14, 5, 0, 0x300, 0x780, 0, 1, 2, 3, 10},
		{65540, 4, 4, -8, -24, 8, 0, 0, 0, 0, 0, 0, 0, 1},
		{65543, 2, 2, -4, -8, 4, 0, 0, 0, 0, 0, 0, 0, 3},
		{65544, 8, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{65545, 3, 3, -5, -11, 5, 0, 0x100, 0, 0, 1, 1, 2, 5},
		{65546, 6, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{65547, 6, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{65548, 6, 7, -8, -32, 8, 0, 0, 0, 0, 0, 0, 0, 0},
		{65549, 5, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12},
	};

	/** One level's layout: its solid cells, front tiles and entity records. */
	static class Layout {
		int w;
		/**
		 * Indexed [column][row]; map flattens them row by row.
		 */
		boolean[][] solid;
		byte[][] front;
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		int exitX;
		/**
		 * Pixel x of the plan's trigger section; script reads it for levels 4 and 5.
		 */
		int triggerX;
	}

	/**
	 * Built on first use and then reused, so map, entities and script all work from one layout.
	 */
	static final Layout[] LAYOUTS = new Layout[8];

	static Layout layout(int level) {
		if (LAYOUTS[level] != null) {
			return LAYOUTS[level];
		}
		String plan = PLANS[level];
		// 16 spare cells plus the sections: level 0 ("AB") is 16 + 14 + 8 = 38 cells, 304 px.
		int w = 16;
		for (char c : plan.toCharArray()) {
			w += width(c);
		}
		Layout l = new Layout();
		l.w = w;
		l.solid = new boolean[w][H];
		l.front = new byte[w][H];
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < H; y++) {
				l.solid[x][y] = y >= GROUND;
				// Row 15 gets front tile 1, rows 16-17 tile 0, and open cells 127, the same value
				// pit cells get.
				l.front[x][y] = (byte) (y == GROUND ? 1 : y > GROUND ? 0 : 127);
			}
		}
		record(l.records, 0, 28, 120);
		// The centre of cell w - 5: 268 for a 38-cell level.
		l.exitX = (w - 5) * 8 + 4;
		record(l.records, 4, l.exitX, 120);
		decoration(l, 10, 0, false);
		decoration(l, w * 8 - 20, 1, true);
		int c = 8;
		for (char s : plan.toCharArray()) {
			section(l, level, s, c);
			c += width(s);
		}
		LAYOUTS[level] = l;
		return l;
	}

	static int width(char section) {
		return section == 'A' ? 14 : section == 'B' ? 8 : section == 'C' ? 14 : section == 'D' ? 22 : section == 'E' ? 38 : 8;
	}

	static void section(Layout l, int level, char s, int c) {
		int px = c * 8;
		switch (s) {
			case 'A':
				// two coins with a point each on the ground, a platform with a coin-only pickup
				record(l.records, 7, px + 20, 120, 1, 0, 0);
				record(l.records, 7, px + 36, 120, 2, 0, 0);
				// Cells c+7 to c+10 on row 12, top at y 96, where the coin at px + 76 rests.
				block(l, c + 7, 12, 4, 1, 2);
				record(l.records, 7, px + 76, 96, 3, 1, 0);
				decoration(l, px + 100, 2, false);
				break;
			case 'B':
				// a pit down to the bottom of the map, two cells wide, a coin above it
				for (int x = c + 3; x < c + 5; x++) {
					for (int y = GROUND; y < H; y++) {
						l.solid[x][y] = false;
						l.front[x][y] = 127;
					}
				}
				record(l.records, 7, px + 32, 96, 4, 0, 0);
				break;
			case 'C':
				// an enemy penned between two bumps (x 16-72 of the section), a platform with a coin past them
				block(l, c + 1, 14, 1, 1, 3);
				block(l, c + 9, 14, 1, 1, 3);
				record(l.records, 9, px + 48, 120, 20, 0, 1);
				block(l, c + 10, 11, 3, 1, 2);
				record(l.records, 7, px + 92, 88, 5, 0, 0);
				decoration(l, px + 32, 3, false);
				break;
			case 'D': {
				// a focus area 128 px wide centred at its x; bumps mark its walls, two enemies inside
				int centre = px + 88;
				block(l, c + 3, 14, 1, 1, 3);
				block(l, c + 19, 14, 1, 1, 3);
				record(l.records, 10, centre, 120, 30, 0, 0, -64, -64, 64, 0, -1, -1, 1);
				record(l.records, 9, centre - 24, 120, 31, 0, 1);
				record(l.records, 9, centre + 40, 120, 32, 0, 0);
				break;
			}
			case 'E': {
				// a scroll zone 256 px wide centred at its x: the ground loops until its enemies are gone
				int centre = px + 152;
				record(l.records, 11, centre, 120, 40, 0, 0, -128, -64, 128, 0, -1, -1, 0);
				record(l.records, 9, px + 72, 120, 41, 0, 1);
				record(l.records, 9, px + 104, 120, 42, 0, 1);
				decoration(l, px + 200, 0, true);
				break;
			}
			default:
				// a trigger that starts script step 1
				l.triggerX = px + 32;
				record(l.records, 12, l.triggerX, 120, 50, 0, 0, 1, 3);
				break;
		}
	}

	/**
	 * No bounds check: callers keep x0 + w within the layout width and y0 + h within H.
	 */
	static void block(Layout l, int x0, int y0, int w, int h, int tile) {
		for (int x = x0; x < x0 + w; x++) {
			for (int y = y0; y < y0 + h; y++) {
				l.solid[x][y] = true;
				l.front[x][y] = (byte) tile;
			}
		}
	}

	static void decoration(Layout l, int x, int anim, boolean mirror) {
		record(l.records, 8, x, 120, 60, anim, mirror ? 1 : 0);
	}

	/**
	 * Per level: the tileset, the sprite count and the sprite ids, 11 bytes each.
	 */
	static byte[] header() {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		for (int level = 0; level < 8; level++) {
			s.write(TILESETS[level]);
			s.write(MakePacks.LEVEL_SPRITES.length);
			for (int id : MakePacks.LEVEL_SPRITES) {
				s.write(id);
			}
		}
		return s.toByteArray();
	}

	/**
	 * 42 four-byte entries: entry i has the low three bytes of TYPES[i]'s type and its sprite;
	 * past TYPES, type 0xff and sprite 0.
	 */
	static byte[] entityTable() {
		byte[] table = new byte[42 * 4];
		for (int i = 0; i < 42; i++) {
			int type = i < TYPES.length ? TYPES[i][0] : 0xff;
			table[i * 4] = (byte) type;
			table[i * 4 + 1] = (byte) (type >> 8);
			table[i * 4 + 2] = (byte) (type >> 16);
			table[i * 4 + 3] = (byte) (i < TYPES.length ? TYPES[i][1] : 0);
		}
		return table;
	}

	/**
	 * A count byte, then each type as u32 and columns 2-13 as u16; enemy speed goes from 0x100 to
	 * 0x180, 1 to 1.5 px a frame.
	 */
	static byte[] objectTable(int level) {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		s.write(TYPES.length);
		for (int[] t : TYPES) {
			MakePacks.int32(s, t[0]);
			for (int i = 2; i < t.length; i++) {
				// the enemies of the last two levels walk faster
				MakePacks.short16(s, t[2] == 3 && i == 7 && level >= 6 ? 0x180 : t[i]);
			}
		}
		return s.toByteArray();
	}

	static byte[][] map(int level) {
		Layout l = layout(level);
		int w = l.w;
		byte[] back = new byte[w * H];
		byte[] front = new byte[w * H];
		// Two bits per cell and four cells a byte, rounded up: 38 x 18 = 684 cells take 171 bytes.
		byte[] solid = new byte[(w * H + 3) / 4];
		for (int i = 0; i < w * H; i++) {
			int x = i % w;
			int y = i / w;
			// every cell has a back tile, so that a redraw covers what the ring buffer held
			back[i] = (byte) (y > 10 && (x / 6) % 3 == 0 ? 5 : 4);
			front[i] = l.front[x][y];
			if (l.solid[x][y]) {
				// Cell i sets bit (i % 4) * 2 of byte i / 4, so cell 6 sets bit 4 of byte 1.
				solid[i / 4] |= 1 << i % 4 * 2;
			}
		}
		// Entries: 0, size (u16 width, height byte, 0), 0, back, front, solid.
		return new byte[][] {{0}, {(byte) w, (byte) (w >> 8), (byte) H, 0}, {0}, back, front, solid};
	}

	static byte[] entities(int level) {
		return layout(level).records.toByteArray();
	}

	static void record(ByteArrayOutputStream s, int... fields) {
		// A count byte, then each field as u16: the player record is 3, then 0, 28, 120.
		s.write(fields.length);
		for (int f : fields) {
			MakePacks.short16(s, f);
		}
	}

	/**
	 * Levels 4 and 5: step 0, inside the cutscene panel, pans the camera to the trigger, places script actor 0 (sprite 7) there,
	 * walks it and pauses; step 1, which the trigger starts, shows the exit with the actor beside it.
	 * A step: 16-bit body length, 16-bit skip point (-1: '5' ends the script), the body.
	 */
	static byte[] script(int level) {
		if (level != 4 && level != 5) {
			return null;
		}
		Layout l = layout(level);
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		s.write(0);
		// On level 4 the trigger is at 96, so step 0 pans to 32 over 8 frames, centring the
		// trigger in the 128-px view, and places the actor at 120.
		step(s, PANEL_IN, pan(l.triggerX - 64, 8), place(l.triggerX + 24), new byte[] {26, 0, 1}, walk(-2), new byte[] {42, 16},
			new byte[] {22, 0}, pan(0, 6), new byte[] {42, 6}, PANEL_OUT);
		step(s, pan(l.exitX - 96, 10), place(l.exitX - 24), new byte[] {26, 0, 2}, new byte[] {42, 20}, new byte[] {29, 0});
		return s.toByteArray();
	}

	// op 46: the black panel with the skip hint (string 51) slides in over the view, and out again; only
	// the cutscene that opens a level shows it, since the HUD is drawn again only when a level starts
	static final byte[] PANEL_IN = {46, 0, 32};
	static final byte[] PANEL_OUT = {46, 1, 0};

	static void step(ByteArrayOutputStream s, byte[]... ops) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] op : ops) {
			body.write(op, 0, op.length);
		}
		// Body length, then -1 as the skip point, written ff ff.
		MakePacks.short16(s, body.size());
		MakePacks.short16(s, -1);
		s.write(body.toByteArray(), 0, body.size());
	}

	static byte[] pan(int x, int frames) {
		return new byte[] {11, (byte) x, (byte) (x >> 8), 0, 0, (byte) frames};
	}

	static byte[] place(int x) {
		return new byte[] {21, 0, 0, 7, (byte) x, (byte) (x >> 8), 120, 0, 0};
	}

	static byte[] walk(int vx) {
		// Opcode, a zero byte, vx as u16 (-2 gives fe ff), two zero bytes.
		return new byte[] {31, 0, (byte) vx, (byte) (vx >> 8), 0, 0};
	}
}
// ==== END LEVELS ====
