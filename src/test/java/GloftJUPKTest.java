/*
 * Runs the MIDlet in a headless emulator and checks the running Engine by painting it into a 176
 * by 220 image and reading pixels. The loop advances on its own thread, so tests poll with await()
 * and awaitPixel() instead of expecting a given frame. Key tests first wait in awaitIdle() for a
 * resting screen. Some tests destroy and restart the app, so every test reaches the engine through
 * the current Display. A few tests call Util and Sprite directly on their own images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class GloftJUPKTest {

	static final int BACKGROUND = 0x808080;
	static final int SPRITE = 0x40A040;

	@BeforeClass
	public static void startHost() {

		// The emulator is launched only while no instance exists, so it starts once however many
		// test classes run.
		if (GloftJUPK.instance == null) {
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--logCallLocation", "false", "GloftJUPK"});
		}

		await("the Engine never became current", () -> Display.getDisplay(GloftJUPK.instance).getCurrent() instanceof Engine);
	}

	// polls until the condition holds, failing after five seconds
	static void await(String what, BooleanSupplier condition) {

		long deadline = System.currentTimeMillis() + 5000;

		// Busy-waits with yield, and the assertion fails once the deadline passes with the
		// condition still false.
		while (!condition.getAsBoolean()) {
			assertTrue(what, System.currentTimeMillis() < deadline);
			Thread.yield();
		}
	}

	static Engine engine() {

		return (Engine) Display.getDisplay(GloftJUPK.instance).getCurrent();
	}

	// paints the running engine into an image and returns its pixels as RGB
	static int[] frame() {

		Image image = Image.createImage(176, 220);
		engine().paint(image.getGraphics());
		int[] rgb = new int[176 * 220];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 220);

		for (int i = 0; i < rgb.length; i++) {
			// Alpha is dropped so that comparisons use RGB alone.
			rgb[i] &= 0xFFFFFF;
		}

		return rgb;
	}

	// paints frames until one shows pixel (x, y) near rgb and returns that frame
	static int[] awaitPixel(int x, int y, int rgb) {

		// A one-element array lets the lambda keep the frame that matched, since a lambda cannot
		// assign a local.
		int[][] last = new int[1][];
		await("pixel (" + x + ", " + y + ") never showed " + Integer.toHexString(rgb), () -> near(rgb, (last[0] = frame())[y * 176 + x]));
		return last[0];
	}

	// waits until no change is pending and the edge glow has gone
	static void awaitIdle() {

		await("the change never ended", () -> !Engine.transitionPending);
		// After a change, the left edge at mid-height glows red; once it shows the background
		// again, the glow is gone.
		awaitPixel(0, 110, BACKGROUND);
	}

	// each channel within 2 of the expected one
	static boolean near(int expected, int actual) {

		// Shifts 0, 8 and 16 cover blue, green and red, so 0x7F against 0x80 passes.
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) > 2) {
				return false;
			}
		}

		return true;
	}

	static void assertNear(int expected, int actual) {

		assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected), near(expected, actual));
	}

	@Test
	public void startShowsTheSpriteAtTheCentreOnTheBackground() {

		int[] pixels = awaitPixel(30, 30, BACKGROUND);

		// The sprite centred at (88, 110) covers x 72 to 103 and y 94 to 125, so the pixels just
		// outside that box stay background.
		assertEquals(SPRITE, pixels[110 * 176 + 88]);
		assertEquals(SPRITE, pixels[94 * 176 + 72]);
		assertEquals(SPRITE, pixels[125 * 176 + 103]);
		assertEquals(BACKGROUND, pixels[93 * 176 + 71]);
		assertEquals(BACKGROUND, pixels[126 * 176 + 104]);
	}

	@Test(timeout = 10000)
	public void destroyAppEndsTheLoopAndStartAppBeginsAFreshEngine() {

		Engine engine = engine();
		Thread loop = Engine.loop;

		GloftJUPK.instance.destroyApp(true);
		// destroyApp must have ended the loop thread before it returns.
		assertFalse(loop.isAlive());

		GloftJUPK.instance.startApp();
		await("no fresh Engine became current", () -> engine() != engine);
		assertTrue(Engine.loop.isAlive());
		awaitPixel(30, 30, BACKGROUND);
	}

	@Test
	public void fillAlphaRectBlendsTheColourOverTheRectangleOnly() {

		Image image = Image.createImage(4, 4);
		Util.setColor(0x80FF0000);
		Util.fillAlphaRect(image.getGraphics(), 1, 1, 2, 2);
		int[] rgb = new int[16];
		image.getRGB(rgb, 0, 4, 0, 0, 4, 4);

		// Index 5 is (1, 1) and index 10 is (2, 2); half-alpha red over white leaves about 0x7F in
		// green and blue, while corners 0 and 15 lie outside.
		assertNear(0xFF7F7F, rgb[5]);
		assertNear(0xFF7F7F, rgb[10]);
		assertNear(0xFFFFFF, rgb[0]);
		assertNear(0xFFFFFF, rgb[15]);
	}

	@Test
	public void drawPatternDrawsThePixelsWhoseBitIsSet() {

		Image image = Image.createImage(176, 220);
		Util.setColor(0xFF0000FF);
		// bit 0 is (x % 4 == 0, y % 8 == 0), bit 14 is (x % 4 == 2, y % 8 == 3)
		Util.drawPattern(image.getGraphics(), 1 | (1 << 14));
		int[] rgb = new int[176 * 220];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
		int drawn = 0;

		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) == 0x0000FF) {
				drawn++;
			}
		}

		assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
		assertEquals(0x0000FF, rgb[8 * 176 + 4] & 0xFFFFFF);
		assertEquals(0x0000FF, rgb[11 * 176 + 6] & 0xFFFFFF);
		assertEquals(0xFFFFFF, rgb[1] & 0xFFFFFF);
		assertEquals(0xFFFFFF, rgb[3 * 176 + 3] & 0xFFFFFF);
		// Each 4 by 8 cell has two set bits, and there are 44 columns; rows with y % 8 == 0 and
		// with y % 8 == 3 each occur 28 times in 220 rows.
		assertEquals(2 * (176 / 4) * (220 / 8 + 1), drawn);
	}

	@Test
	public void getFrameRectCentresTheFrameAndTurnsItForAQuarterTurn() {

		Sprite sprite = new Sprite(Image.createImage(40, 10), 2);
		int[] rect = new int[4];

		sprite.getFrameRect(rect, 1, 100, 50, 0);
		// Each of the two frames of a 40 by 10 image is 20 by 10 and is centred on (100, 50); flag
		// 5 swaps the box to 10 by 20.
		assertEquals("[90, 45, 110, 55]", java.util.Arrays.toString(rect));

		sprite.getFrameRect(rect, 1, 100, 50, 5);
		assertEquals("[95, 40, 105, 60]", java.util.Arrays.toString(rect));
	}

	@Test
	public void fireFlashesThenSpotlightsTheSpriteWithTheGlowRunningIn() {

		awaitIdle();
		Engine engine = engine();

		engine.keyPressed(Config.keyFire);
		assertTrue(Engine.transitionPending);
		int[] pixels = frame();
		// Right after fire the flash has brightened the screen, so blue is above 0xF0.
		assertTrue(Integer.toHexString(pixels[30 * 176 + 30]), (pixels[30 * 176 + 30] & 0xFF) > 0xF0);

		await("the change to state 1 never ended", () -> !Engine.transitionPending);
		pixels = frame();
		assertEquals(1, engine.state);
		assertTrue("no red glow at the left edge: " + Integer.toHexString(pixels[110 * 176]), pixels[110 * 176] > 0x900000 && (pixels[110 * 176] & 0xFF) < 0x40);
		// Above the sprite, the spotlight halves the 0x808080 background to about 0x404040, while
		// the sprite keeps its colour.
		assertNear(0x404040, pixels[60 * 176 + 88]);
		assertEquals(SPRITE, pixels[94 * 176 + 72]);
		assertEquals(SPRITE, pixels[125 * 176 + 103]);

		engine.keyPressed(Config.keyFire);
		await("the change back to state 0 never ended", () -> !Engine.transitionPending);
		assertEquals(0, engine.state);
		awaitPixel(88, 60, BACKGROUND);
	}

	@Test(timeout = 10000)
	public void fireWhileTheOpeningChangeIsPendingChangesNothing() {

		GloftJUPK.instance.destroyApp(true);
		GloftJUPK.instance.startApp();
		// Sent while the opening change to state 0 is still pending, so it must be ignored and
		// nextState must end at -1.
		engine().keyPressed(Config.keyFire);

		await("the opening change never ended in state 0", () -> Engine.loop.isAlive() && engine().state == 0 && !Engine.transitionPending);
		assertEquals(-1, Engine.nextState);
		awaitPixel(88, 60, BACKGROUND);
	}

	@Test
	public void upClosesTheBlackBarsAndDownOpensThem() {

		awaitIdle();

		engine().keyPressed(Config.keyUp);
		// Row 29 turning black means the top bar has fully closed; the bottom bar covers rows 190
		// to 219.
		int[] pixels = awaitPixel(30, 29, 0);
		assertEquals(0, pixels[219 * 176 + 30]);
		assertEquals(0, pixels[190 * 176 + 30]);
		assertEquals(BACKGROUND, pixels[30 * 176 + 30]);
		assertEquals(BACKGROUND, pixels[189 * 176 + 30]);

		engine().keyPressed(Config.keyDown);
		pixels = awaitPixel(30, 0, BACKGROUND);
		assertEquals(BACKGROUND, pixels[219 * 176 + 30]);
	}

	@Test
	public void softKeysDimTheScreenInBlueAndBack() {

		awaitIdle();

		engine().keyPressed(Config.keySoftLeft);
		int[] pixels = awaitPixel(30, 30, 0x5A5E7C);
		// Two distant pixels match, so the dim covers the whole screen evenly.
		assertEquals(pixels[30 * 176 + 30], pixels[200 * 176 + 150]);

		engine().keyPressed(Config.keySoftRight);
		awaitPixel(30, 30, BACKGROUND);
	}
}
