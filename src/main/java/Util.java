/*
 * Static drawing helpers backed by one shared screen-sized pixel buffer. blend and drawPattern
 * fill that buffer and draw it as an alpha RGB image, so init() must run before them, and after
 * release() they cannot draw. The class also keeps eight numbered overlays, each with a flag, a
 * percent level and a per-frame step. update() fades the levels by elapsed time, and drawOverlay()
 * draws overlay 0 as translucent white over the region set by setRegion().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Util {

	static final int frameTime = 66;

	private static int[] pixels;
	private static int color;
	// flag and overlay ids 0..7
	private static boolean[] flags = new boolean[8];
	private static int[] levels = new int[8];
	private static int[] steps = new int[8];
	private static int regionX;
	private static int regionY;
	private static int regionWidth;
	private static int regionHeight;

	static void init() {

		pixels = new int[Config.screenWidth * Config.screenHeight];
	}

	static void release() {

		pixels = null;
	}

	static void reset() {

		// Clears flags and levels but leaves steps as they were.
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
			levels[i] = 0;
		}
	}

	static int max(int a, int b) {

		return a > b ? a : b;
	}

	static void setClip(Graphics g, int x, int y, int w, int h) {

		g.setClip(x, y, w, h);
	}

	static void fillRect(Graphics g, int x, int y, int w, int h) {

		g.fillRect(x, y, w, h);
	}

	static void setColor(int argb) {

		color = argb;
	}

	static void fillAlphaRect(Graphics g, int x, int y, int w, int h) {

		blend(g, x, y, w, h, color);
	}

	// drawRGB draws opaque in the emulator, an RGB image with alpha blends
	private static void blend(Graphics g, int x, int y, int w, int h, int argb) {

		// Only the first w * h entries are filled and drawn, so w * h must not exceed the screen
		// area.
		for (int i = w * h - 1; i >= 0; i--) {
			pixels[i] = argb;
		}

		g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void setFlag(int id, boolean on) {

		flags[id] = on;
	}

	static void prepare(int id, boolean on) {

		flags[id] = on;
		levels[id] = 0;
	}

	static void setRegion(int x, int y, int w, int h) {

		regionX = x;
		regionY = y;
		regionWidth = w;
		regionHeight = h;
	}

	// the overlay starts at level percent opacity and loses step percent a frame
	static void start(int id, int level, int step) {

		levels[id] = level;
		steps[id] = step;
	}

	static void update(int ms) {

		for (int i = 0; i < levels.length; i++) {
			// The loss scales with elapsed time and stops at 0: a step of 10 over 33 ms loses 10 *
			// 33 / 66 = 5.
			levels[i] = max(0, levels[i] - (steps[i] * ms) / frameTime);
		}
	}

	static void drawOverlay(Graphics g) {

		if (flags[0]) {
			// Percent becomes alpha: level 50 gives 50 * 255 / 100 = 127, so the colour is
			// 0x7FFFFFFF.
			blend(g, regionX, regionY, regionWidth, regionHeight, (((levels[0] * 255) / 100) << 24) | 0xFFFFFF);
		}
	}

	// pixel (x, y) is drawn where bit (y % 8) * 4 + (x % 4) of bits is set
	static void drawPattern(Graphics g, int bits) {

		int w = Config.screenWidth;

		for (int i = pixels.length - 1; i >= 0; i--) {
			// Unset bits give 0, a fully transparent pixel, so only set pixels cover what lies
			// beneath; pixel (6, 11) reads bit 3 * 4 + 2 = 14.
			pixels[i] = ((bits >>> (((i / w) % 8) * 4 + (i % w) % 4)) & 1) != 0 ? color : 0;
		}

		g.drawImage(Image.createRGBImage(pixels, w, Config.screenHeight, true), 0, 0, Graphics.TOP | Graphics.LEFT);
	}
}
