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

		if (GloftJUPK.instance == null) {
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--logCallLocation", "false", "GloftJUPK"});
		}

		await("the Engine never became current", () -> Display.getDisplay(GloftJUPK.instance).getCurrent() instanceof Engine);
	}

	// polls until the condition holds, failing after five seconds
	static void await(String what, BooleanSupplier condition) {

		long deadline = System.currentTimeMillis() + 5000;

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
			rgb[i] &= 0xFFFFFF;
		}

		return rgb;
	}

	// paints frames until one shows pixel (x, y) in rgb and returns that frame
	static int[] awaitPixel(int x, int y, int rgb) {

		int[][] last = new int[1][];
		await("pixel (" + x + ", " + y + ") never showed " + Integer.toHexString(rgb), () -> (last[0] = frame())[y * 176 + x] == rgb);
		return last[0];
	}

	static void assertNear(int expected, int actual) {

		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 2);
		}
	}

	@Test
	public void startShowsTheSpriteAtTheCentreOnTheBackground() {

		int[] pixels = awaitPixel(30, 30, BACKGROUND);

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
		assertEquals(2 * (176 / 4) * (220 / 8 + 1), drawn);
	}

	@Test
	public void getFrameRectCentresTheFrameAndTurnsItForAQuarterTurn() {

		Sprite sprite = new Sprite(Image.createImage(40, 10), 2);
		int[] rect = new int[4];

		sprite.getFrameRect(rect, 1, 100, 50, 0);
		assertEquals("[90, 45, 110, 55]", java.util.Arrays.toString(rect));

		sprite.getFrameRect(rect, 1, 100, 50, 5);
		assertEquals("[95, 40, 105, 60]", java.util.Arrays.toString(rect));
	}
}
