/*
 * Turns a packed sprite bank into drawn frames. load copies module sizes, palettes, module pixels,
 * frame pieces and animations out of the byte array. On the first draw, measureFrames computes
 * each frame's bounding box; frameColors then composes pieces into one ARGB array through
 * moduleColors, which maps palette indexes and keeps the result per palette. drawAt either blits a
 * cached Image or builds a new one each time; cached images count against one of three static
 * pools, sized by setPoolSize and given back by release. When drawing is set, draw splits the
 * sprite across the edges of the ring back buffer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite, font or tile set read from a pack entry: modules (rectangles of palette indexes), frames
 * built from modules, and animations of frames. All numbers are little-endian:
 * <pre>
 * u16 modules M, then M x (u8 width, u8 height)
 * u8 palettes P, u8 colours C, then P x C x i32 ARGB (alpha 0 is transparent)
 * for each module: width * height u8 colour indexes, row by row
 * u16 frames F, then F x 4 bytes frameData (u8 pieces, u8 height, u8 width, u8 0)
 * for each frame: pieces x (u8 module, s8 x, s8 y, u8 flags; flags bit 0 mirrors the module)
 * u16 animations A, then A x (u8 length L, L x (u8 frame, u8 duration))
 * </pre>
 * A piece's x and y are relative to the point that draw is given. Frame images are cached while the
 * pool of the set's loadMode has room; a set with loadMode 0 (the fonts) draws without caching.
 */
public final class SpriteSet {

	public static final int transformNone = Sprite.TRANS_NONE;
	public static final int transformFlip = Sprite.TRANS_MIRROR;
	/**
	 * Per pool: the most frame images it may cache, how many it holds, and which sets hold them,
	 * so that setPoolSize can empty a pool.
	 */
	private static final int[] poolSize = new int[3];
	private static final int[] poolUsed = new int[3];
	private static final Vector[] poolMembers = {new Vector(), new Vector(), new Vector()};

	public int frameCount;
	public byte[] moduleSizes;
	public byte[] frameData;
	public byte[][] anims;
	/**
	 * Values past the last palette fall back to palette 0.
	 */
	public int palette;
	/**
	 * Chooses the pool; 0 never caches.
	 */
	public int loadMode;
	/**
	 * When true, draw writes into the ring back buffer; when false, it draws straight at the given
	 * point.
	 */
	public boolean drawing;
	// frame images by palette * frameCount + frame
	public Image[] cache;
	// per frame: left, top, width and height of its pieces around the draw point
	public short[] frameTable;
	// module colours by palette * modules + module, as ARGB
	public int[][] moduleCache;
	private int[][] colors;
	private byte[][] pixels;
	private byte[][] pieces;

	public static void setPoolSize(int pool, int size) {
		poolSize[pool] = size;
		// release takes each set out of the member list, so this loop ends. A smaller nonzero size
		// keeps the images already held and only stops new ones.
		if (size == 0) {
			while (poolMembers[pool].size() > 0) {
				((SpriteSet) poolMembers[pool].elementAt(0)).release();
			}
			poolUsed[pool] = 0;
		}
	}

	public void load(byte[] data, int offset) {
		// Reads strictly in order, with offset advancing past each part. For example, an 8x6
		// module takes 48 pixel bytes.
		int modules = GameCanvas.readShort(data, offset);
		offset += 2;
		moduleSizes = new byte[modules * 2];
		System.arraycopy(data, offset, moduleSizes, 0, modules * 2);
		offset += modules * 2;
		int paletteCount = data[offset++] & 0xff;
		int colorCount = data[offset++] & 0xff;
		colors = new int[paletteCount][colorCount];
		for (int p = 0; p < paletteCount; p++) {
			for (int c = 0; c < colorCount; c++, offset += 4) {
				colors[p][c] = GameCanvas.readInt(data, offset);
			}
		}
		pixels = new byte[modules][];
		for (int m = 0; m < modules; m++) {
			pixels[m] = new byte[(moduleSizes[m * 2] & 0xff) * (moduleSizes[m * 2 + 1] & 0xff)];
			System.arraycopy(data, offset, pixels[m], 0, pixels[m].length);
			offset += pixels[m].length;
		}
		frameCount = GameCanvas.readShort(data, offset);
		offset += 2;
		frameData = new byte[frameCount * 4];
		System.arraycopy(data, offset, frameData, 0, frameCount * 4);
		offset += frameCount * 4;
		pieces = new byte[frameCount][];
		for (int f = 0; f < frameCount; f++) {
			pieces[f] = new byte[(frameData[f * 4] & 0xff) * 4];
			System.arraycopy(data, offset, pieces[f], 0, pieces[f].length);
			offset += pieces[f].length;
		}
		anims = new byte[GameCanvas.readShort(data, offset)][];
		offset += 2;
		for (int a = 0; a < anims.length; a++) {
			// The length byte counts pairs, so it is doubled to give bytes.
			anims[a] = new byte[(data[offset++] & 0xff) * 2];
			System.arraycopy(data, offset, anims[a], 0, anims[a].length);
			offset += anims[a].length;
		}
		// Caches made from earlier data no longer match, so they are dropped.
		cache = null;
		frameTable = null;
		moduleCache = null;
	}

	/** Joins the pool of loadMode; frames are cached as they are drawn while the pool has room. */
	public void prepare() {
		if (!poolMembers[loadMode].contains(this)) {
			poolMembers[loadMode].addElement(this);
		}
	}

	public void release() {
		// Decrements the pool once per image held, so poolUsed stays equal to the images its
		// members hold.
		if (cache != null) {
			for (int i = 0; i < cache.length; i++) {
				if (cache[i] != null) {
					cache[i] = null;
					poolUsed[loadMode]--;
				}
			}
		}
		poolMembers[loadMode].removeElement(this);
		cache = null;
		moduleCache = null;
	}

	/** Drops the cached image of a frame in a palette. */
	public void clearFrame(int frame, int palette, int unusedX, int unusedY) {
		// For example, palette 1 with 10 frames and frame 3 gives index 13.
		int i = palette * frameCount + frame;
		if (cache != null && i < cache.length && cache[i] != null) {
			cache[i] = null;
			poolUsed[loadMode]--;
		}
	}

	public Image getImage(int module) {
		// Builds one module in the current palette, with no caching.
		return Image.createRGBImage(moduleColors(module), moduleSizes[module * 2] & 0xff, moduleSizes[module * 2 + 1] & 0xff, true);
	}

	public void draw(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
		if (frame < 0 || frame >= frameCount) {
			return;
		}
		if (frameTable == null) {
			measureFrames();
		}
		int w = frameTable[frame * 4 + 2];
		int h = frameTable[frame * 4 + 3];
		// Frames with no pieces measure 0 by 0 and are skipped.
		if (w <= 0 || h <= 0) {
			return;
		}
		boolean mirror = (flags & 1) != 0;
		// Mirroring reflects the box about x. For example, with a left offset of -4 and width 10,
		// the box x - 4 to x + 6 becomes x - 6 to x + 4.
		int left = mirror ? x - frameTable[frame * 4] - w : x + frameTable[frame * 4];
		int top = y + frameTable[frame * 4 + 1];
		if (!drawing) {
			drawAt(g, frame, mirror, left, top, w, h);
			return;
		}
		// The back buffer is a 136x144 ring that holds the world from the last tile drawn on: only the part of
		// the sprite inside that window goes in, where the ring puts it, wrapping across the buffer's edges.
		int windowX = GameCanvas.lastTileX << 3;
		int windowY = GameCanvas.lastTileY << 3;
		int right = Math.min(left + w, windowX + 136);
		int bottom = Math.min(top + h, windowY + 144);
		// The sprite is split where the ring wraps. For example, with the window at 64, a sprite
		// over 130 to 140 is drawn at buffer x 130 to 136 and 0 to 4.
		for (int sx = Math.max(left, windowX), sw; sx < right; sx += sw) {
			int rx = (sx % 136 + 136) % 136;
			sw = Math.min(right - sx, 136 - rx);
			for (int sy = Math.max(top, windowY), sh; sy < bottom; sy += sh) {
				int ry = (sy % 144 + 144) % 144;
				sh = Math.min(bottom - sy, 144 - ry);
				g.setClip(rx, ry, sw, sh);
				drawAt(g, frame, mirror, left - sx + rx, top - sy + ry, w, h);
			}
		}
		// Resets the clip to the whole buffer for later drawing.
		g.setClip(0, 0, 136, 144);
	}

	public void drawAnimFrame(Graphics g, int anim, int animFrame, int x, int y, int flags, int unusedA, int unusedB) {
		// The even byte of each pair is the frame number; animFrame counts pairs.
		draw(g, anims[anim][animFrame * 2], x, y, flags, unusedA, unusedB);
	}

	private void drawAt(Graphics g, int frame, boolean mirror, int left, int top, int w, int h) {
		int pal = palette < colors.length ? palette : 0;
		int i = pal * frameCount + frame;
		// The cache is created on first need, with room for every palette, and joins its pool.
		if (loadMode != 0 && cache == null) {
			cache = new Image[colors.length * frameCount];
			prepare();
		}
		if (loadMode != 0 && cache[i] == null && poolUsed[loadMode] < poolSize[loadMode]) {
			cache[i] = Image.createRGBImage(frameColors(frame, false), w, h, true);
			poolUsed[loadMode]++;
		}
		// The cached image is always unmirrored; drawRegion mirrors it, so one image serves both
		// facings. The uncached path builds a mirrored array every draw.
		if (loadMode != 0 && cache[i] != null) {
			g.drawRegion(cache[i], 0, 0, w, h, mirror ? transformFlip : transformNone, left, top, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(Image.createRGBImage(frameColors(frame, mirror), w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void measureFrames() {
		frameTable = new short[frameCount * 4];
		for (int f = 0; f < frameCount; f++) {
			int left = 0;
			int top = 0;
			int right = 0;
			int bottom = 0;
			for (int p = 0; p < pieces[f].length; p += 4) {
				int m = pieces[f][p] & 0xff;
				int px = pieces[f][p + 1];
				int py = pieces[f][p + 2];
				// The first piece sets all four edges; later pieces only widen them.
				if (p == 0 || px < left) {
					left = px;
				}
				if (p == 0 || py < top) {
					top = py;
				}
				if (p == 0 || px + (moduleSizes[m * 2] & 0xff) > right) {
					right = px + (moduleSizes[m * 2] & 0xff);
				}
				if (p == 0 || py + (moduleSizes[m * 2 + 1] & 0xff) > bottom) {
					bottom = py + (moduleSizes[m * 2 + 1] & 0xff);
				}
			}
			frameTable[f * 4] = (short) left;
			frameTable[f * 4 + 1] = (short) top;
			frameTable[f * 4 + 2] = (short) (right - left);
			frameTable[f * 4 + 3] = (short) (bottom - top);
		}
	}

	/** The frame's pieces put together in the current palette, as ARGB rows of its bounding box. */
	private int[] frameColors(int frame, boolean mirror) {
		int w = frameTable[frame * 4 + 2];
		int[] out = new int[w * frameTable[frame * 4 + 3]];
		for (int p = 0; p < pieces[frame].length; p += 4) {
			int m = pieces[frame][p] & 0xff;
			int mw = moduleSizes[m * 2] & 0xff;
			int mh = moduleSizes[m * 2 + 1] & 0xff;
			int[] src = moduleColors(m);
			int ox = pieces[frame][p + 1] - frameTable[frame * 4];
			int oy = pieces[frame][p + 2] - frameTable[frame * 4 + 1];
			boolean flip = (pieces[frame][p + 3] & 1) != 0;
			for (int row = 0; row < mh; row++) {
				for (int col = 0; col < mw; col++) {
					int c = src[row * mw + (flip ? mw - 1 - col : col)];
					// Pixels with alpha 0 are skipped, so later pieces overlay earlier ones and
					// gaps stay transparent.
					if ((c >>> 24) != 0) {
						int dx = ox + col;
						// Piece flag bit 0 flips a module within itself; mirror flips the whole
						// box.
						out[(oy + row) * w + (mirror ? w - 1 - dx : dx)] = c;
					}
				}
			}
		}
		return out;
	}

	private int[] moduleColors(int module) {
		int pal = palette < colors.length ? palette : 0;
		int modules = pixels.length;
		if (moduleCache == null) {
			// Created on first use, with one entry per palette and module; each entry is filled
			// when it is first asked for.
			moduleCache = new int[colors.length * modules][];
		}
		int[] out = moduleCache[pal * modules + module];
		if (out == null) {
			out = new int[pixels[module].length];
			for (int i = 0; i < out.length; i++) {
				out[i] = colors[pal][pixels[module][i] & 0xff];
			}
			moduleCache[pal * modules + module] = out;
		}
		return out;
	}
}
