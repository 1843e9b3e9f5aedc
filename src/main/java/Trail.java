/*
 * Draws fifteen strands that spread out from a random origin and drift downward, each step colored
 * by a random walk. setup must run first: it picks the origin from the variant's region, a sway
 * per strand and the starting color. After that, each render call runs update, which advances
 * progress and fills the color table. It then draws only the newest few steps, fading later steps
 * toward palette[0] and placing the shared head object at each strand's leading point.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Trail {

	public int width;
	public int strandCount;
	public int pointCount;
	public int variant;
	public boolean done = true;
	private int baseX;
	private int baseY;
	private int[] swayX;
	private int[] swayY;
	private int red;
	private int green;
	private int blue;
	private int progress;
	public byte[][] colors;
	public static int[] palette = {6031882, 11555, 6199, 986949, 4328514};
	public static Random random = new Random();

	public static int nextRandom(int limit) {
		if (limit == 0) {
			return 0;
		}
		// Only 12 random bits are kept, so results cover 0..limit-1 only while limit is at most
		// 4096; the mask also keeps the value non-negative before the modulo.
		return (random.nextInt() & 4095) % limit;
	}

	/**
	 * Linear per-channel interpolation with step clamped to 0..maxStep, so step 5 of 10 gives the
	 * midpoint; maxStep must be positive and the result is always opaque.
	 */
	private static int blendColor(int color1, int color2, int step, int maxStep) {
		if (step < 0) {
			step = 0;
		}
		if (step > maxStep) {
			step = maxStep;
		}
		int lowerRed = color1 >> 16 & 255;
		int lowerGreen = color1 >> 8 & 255;
		int lowerBlue = color1 >> 0 & 255;
		int upperRed = color2 >> 16 & 255;
		int upperGreen = color2 >> 8 & 255;
		int upperBlue = color2 >> 0 & 255;
		int red = lowerRed + (upperRed - lowerRed) * step / maxStep;
		int green = lowerGreen + (upperGreen - lowerGreen) * step / maxStep;
		int blue = lowerBlue + (upperBlue - lowerBlue) * step / maxStep;
		return 0xFF000000 + (red << 16) + (green << 8) + (blue << 0);
	}
	public boolean fine;

	public Trail(int variant) {
		this.variant = variant;
	}

	public final void setup(int width, int points, boolean fine) {
		this.width = width;
		strandCount = 15;
		pointCount = points;
		this.fine = fine;
		swayX = new int[strandCount];
		swayY = new int[strandCount];
		colors = new byte[pointCount][3];
		red = nextRandom(128) + 128;
		green = nextRandom(128) + 128;
		blue = nextRandom(128) + 128;
		colors[0][0] = (byte) red;
		colors[0][1] = (byte) green;
		colors[0][2] = (byte) blue;
		// Variants 0 to 3 add 30 or 77 to x and 10 or 42 to y; any other variant keeps the
		// previous origin.
		switch (variant) {
			case 0:
				baseX = 11 + nextRandom(47) + 30;
				baseY = 18 + nextRandom(32) + 10;
				break;
			case 1:
				baseX = 11 + nextRandom(47) + 77;
				baseY = 18 + nextRandom(32) + 10;
				break;
			case 2:
				baseX = 11 + nextRandom(47) + 30;
				baseY = 18 + nextRandom(32) + 42;
				break;
			case 3:
				baseX = 11 + nextRandom(47) + 77;
				baseY = 18 + nextRandom(32) + 42;
				break;
		}
		for (int i = 0; i < strandCount; ++i) {
			// Horizontal sway spans -width/2..width/2-1; vertical sway is about 7/8 of that span, biased
			// upward.
			swayX[i] = nextRandom(width) - (width >> 1);
			swayY[i] = (nextRandom(width * 7) >> 3) - (width >> 3);
		}
		progress = 0;
		done = false;
	}

	public final void update() {
		if (!done) {
			// The bound is re-read as progress grows, so each call adds roughly one more step for
			// every 16 already taken: one step at progress 0, two at progress 15.
			for (int i = 0; i <= progress >> 4; ++i) {
				int value;
				++progress;
				if (progress >= pointCount) {
					break;
				}
				// Each channel moves by -32..31, and a move that would leave 0..255 is dropped.
				if ((value = nextRandom(64) - 32 + red) >= 0 && value < 256) {
					red = value;
				}
				if ((value = nextRandom(64) - 32 + green) >= 0 && value < 256) {
					green = value;
				}
				if ((value = nextRandom(64) - 32 + blue) >= 0 && value < 256) {
					blue = value;
				}
				colors[progress][0] = (byte) red;
				colors[progress][1] = (byte) green;
				colors[progress][2] = (byte) blue;
			}
			// Progress is still incremented before the break, so it keeps counting past pointCount
			// and done waits fadeLength extra calls for the tail.
			if (progress >= pointCount + fadeLength) {
				done = true;
			}
		}
	}
	public int fadeLength = 6;
	public static GameObject head;
	public static Trail[] trails;
	public static int index;

	public final void render(Graphics g) {
		if (pointCount == 0) {
			return;
		}
		// Only the last fadeLength+1 steps are drawn, clamped to the color table.
		int trailStart = progress - fadeLength;
		int trailEnd = progress;
		if (trailStart < 0) {
			trailStart = 0;
		}
		if (trailEnd >= pointCount) {
			trailEnd = pointCount - 1;
		}
		// The window is computed before update, so this frame draws steps whose colors are already
		// filled.
		update();
		if (!done) {
			for (int i = trailStart; i <= trailEnd; ++i) {
				// downward drift grows with the square of the step
				int drop = 600 * i * i >> 12;
				for (int j = 0; j < strandCount; ++j) {
					int x = baseX + (swayX[j] * i >> 6);
					int y = baseY - ((swayY[j] * i >> 6) - drop);
					if (i != trailEnd) {
						int color = ((colors[i][0] & 255) << 16) + ((colors[i][1] & 255) << 8) + (colors[i][2] & 255);
						// Past the halfway step, color moves toward palette[0] in proportion to
						// step/pointCount.
						if (i > pointCount >> 1) {
							g.setColor(blendColor(color, palette[0], i, pointCount));
						} else {
							g.setColor(color);
						}
						if (i > 10 || fine) {
							g.fillRect(x, y, 2, 2);
						} else {
							g.fillRect(x, y, 1, 1);
						}
					} else {
						// The newest step draws the head instead, its pixel position shifted left
						// 8 bits and offset by the camera.
						head.x = (x << 8) - GameCanvas.cameraX;
						head.y = (y << 8) - GameCanvas.cameraY;
						head.draw(g);
					}
				}
			}
		}
	}
}
