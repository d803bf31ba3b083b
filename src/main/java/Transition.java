/*
 * Holds the static state for full-screen effects drawn over the game: a tinted fade, a Util-driven
 * overlay, a wave pattern, black top and bottom bars, a spotlight around the first Engine sprite
 * and a red edge glow. update advances the shared counters once per call, and render, drawWipe and
 * drawGlow read them to draw. Each effect runs down on its own counter. The fade is driven by mode
 * and modeTimer, which other code sets directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Transition {

	private static int[][] bufferRows;	
	/**
	 * Row lengths bound how long a sequence stays active: update clears active once phase reaches
	 * the length of row stepIndex.
	 */
	static final int[][] patternTable = {{0, 1, 1, 0, 0, 1}, {0, 1, 0, 1, 0, 1, 1, 1}, {0, 1, 1, 0, 1}, {0, 1}};

	private static boolean active = false;
	private static int phase = 0;
	private static int state = 0;
	private static int stepIndex = 0;
	private static int timer = -1;
	private static int[] waveTable = {0x11111111, 0x11111111, 0x11111111, 0x11111111, 0x22222222, 0x44444444, 0x88888888, 0xAAAAAAAA, 0xDDDDDDDD, 0xDDDDDDDD, 0xDDDDDDDD, 0xAAAAAAAA, 0x88888888, 0x66666666, 0x44444444, 0x22222222};
	private static int waveValue;
	private static int waveIndex = -1;	
	private static int wipePos;
	private static int wipeDirection = -1;
	/**
	 * The larger screen side, so one strip is tall enough for the vertical edges and, rotated, for
	 * the horizontal ones.
	 */
	private static int gradientHeight = Util.max(Config.screenHeight, Config.screenWidth);
	private static Image glowImage;
	private static int glowTimer;
	static int mode = 0;
	static int modeTimer = 0;

	/**
	 * index must be 0..3 to match a patternTable row, or the next update throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static void startSequence(int index) {

		phase = 0;
		active = true;
		state = 1;
		stepIndex = index;
	}

	static void initBuffers() {

		Util.init();

		bufferRows = new int[6][];

		bufferRows[0] = new int[1];		
		bufferRows[1] = new int[1];
		bufferRows[2] = new int[2];
		bufferRows[3] = new int[10];
		bufferRows[4] = new int[1];
		bufferRows[5] = new int[1];
	}

	/**
	 * Hides the wipe bars (direction -1) and zeroes the fade and glow counters, so those effects
	 * stay blank until restarted.
	 */
	static void reset() {

		Util.reset();
		mode = 0;
		modeTimer = 0;
		wipePos = 0;
		wipeDirection = -1;
		glowTimer = 0;
		Engine.transitionPending = false;
	}

	static void update() {

		if (active) {
			switch (state) {
			case 1:
				if (phase >= patternTable[stepIndex].length) {
					active = false;
				}
				break;

			}
		}

		// mode 1 fades the overlay in over 10 ticks, mode 2 fades it out
		if (mode != 0) {
			if (mode == 1) {
				modeTimer++;

				if (modeTimer >= 10) {
					modeTimer = 10;
					mode = 0;
				}
			} else if (mode == 2) {
				modeTimer--;

				if (modeTimer <= 0) {
					modeTimer = 0;
					mode = 0;
				}
			}
		}

		// timer counts down from beginFade's 4: the overlay draws while it is 4..0, Util flag 0 is
		// cleared at 0, and at -1 isFinished reports true.
		if (timer >= 0) {
			if (timer == 0) {
				Util.setFlag(0, false);
			}
			timer--;
		}

		// A positive waveIndex walks the table from the front, e.g. 16 reads waveTable[0], then 15
		// reads waveTable[1].
		if (waveIndex <= 0) {
			Util.setFlag(4, true);
		} else {
			waveValue = waveTable[waveTable.length - waveIndex];
			waveIndex--;
		}

		Util.update(Util.frameTime);
	}

	static void render(Graphics g) {

		if (modeTimer > 0) {
			Util.setClip(g, 0, 0, Config.screenWidth, Config.screenHeight);
			// alpha grows with modeTimer, up to 76 at full fade
			Util.setColor(0x00000E73 | (((76 * modeTimer) / 10) << 24));
			Util.fillAlphaRect(g, 0, 0, Config.screenWidth, Config.screenHeight);
		}

		if (timer >= 0) {
			Util.drawOverlay(g);
		}

		if (waveIndex > 0) {
			Util.drawPattern(g, waveValue);
		}
	}

	/**
	 * Starts the Util effect over the whole screen and sets timer to 4, giving five drawn ticks
	 * before isFinished turns true.
	 */
	static void beginFade(int fromR, int fromG, int toR, int toG) {

		Util.prepare(0, true);
		Util.setRegion(0, 0, Config.screenWidth, Config.screenHeight);
		Util.start(0, 100, 1);
		timer = 4;
	}

	static boolean isFinished() {

		if (timer < 0) {
			return true;
		}

		return false;
	}

	static void drawLineColor(Graphics g, int x1, int y1, int x2, int y2, int color) {

		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	static void setDirection(int direction) {

		wipeDirection = direction;
	}

	// moves the black bars by 6 pixels per step, limited to 0..30
	static void stepWipe() {

		// Bars hold still while Engine has a state change queued, meaning nextState is not -1.
		if (Engine.nextState != -1) {
			return;
		}

		switch (wipeDirection) {
		case 0:
			wipePos += 6;
			break;
		case 1:
			wipePos -= 6;
			break;
		default:
			break;
		}

		// Example: at 24, direction 0 adds 6 to reach 30 and then stays there; from 30, five steps
		// in direction 1 bring it back to 0.
		if (wipePos > 30) {
			wipePos = 30;
		} else if (wipePos < 0) {
			wipePos = 0;
		}
	}

	static void drawWipe(Graphics g) {

		// Only -1 hides the bars; directions 0 and 1 still draw, as empty rectangles when wipePos
		// is 0.
		if (wipeDirection == -1) {
			return;
		}

		Util.setClip(g, 0, 0, Config.screenWidth, Config.screenHeight);
		g.setColor(0);
		Util.fillRect(g, 0, 0, Config.screenWidth, wipePos);
		Util.fillRect(g, 0, Config.screenHeight - wipePos, Config.screenWidth, wipePos);
	}

	// tints everything outside the first sprite's frame, then draws the sprite
	static void drawSpotlight(Graphics g, int x, int y, int tint) {

		if (Engine.sprites[0] == null) {
			return;
		}

		Engine.sprites[0].getFrameRect(Engine.frameRect, 0, x, y, 0);

		int left = Math.max(0, Engine.frameRect[0]);
		int right = Math.min(Engine.frameRect[2], Config.screenWidth);
		int top = Math.max(0, Engine.frameRect[1]);
		int bottom = Math.min(Engine.frameRect[3], Config.screenHeight);

		// The side bands span only top to bottom, so the corners are tinted once by the full-width
		// bands.
		if (top > 0) {
			Engine.fillArea(g, 0, 0, Config.screenWidth, top, -1, tint);
		}

		if (bottom < Config.screenHeight) {
			Engine.fillArea(g, 0, bottom, Config.screenWidth, Config.screenHeight - bottom, -1, tint);
		}

		if (left > 0) {
			Engine.fillArea(g, 0, top, left, bottom - top, -1, tint);
		}

		if (right < Config.screenWidth) {
			Engine.fillArea(g, right, top, Config.screenWidth - right, bottom - top, -1, tint);
		}

		Engine.sprites[0].paintFrame(g, 0, x, y, 0);
	}

	// builds a 20 pixel wide strip fading from opaque to transparent, reused for all four edges
	static void buildGradient() {

		int gradientWidth = 20;
		glowTimer = gradientWidth;

		// The image is built once and then kept; later calls only reset glowTimer to 20.
		if (glowImage == null) {
			int[] pixels = new int[gradientWidth * gradientHeight];
			for (int y = 0; y < gradientHeight; y++) {
				if (y == 0) {
					for (int x = 0; x < gradientWidth; x++) {
						// Alpha falls as 255 - x * 255 / 20, e.g. x 10 gives 128 and x 19 gives
						// 13, over colour 0xC50000.
						pixels[x + (y * gradientWidth)] = ((255 - (x * 255) / gradientWidth & 0xff) << 24) | 0xc50000;
					}
				} else {
					// Each later row copies row 0, so every row of the strip is identical.
					System.arraycopy(pixels, 0, pixels, y * gradientWidth, gradientWidth);
				}
			}

			glowImage = Image.createRGBImage(pixels, gradientWidth, gradientHeight, true);
		}
	}

	static void decrementGlow() {

		if (glowTimer > 0) {
			glowTimer--;
		}
	}

	static void drawGlow(Graphics g) {

		if (glowTimer <= 0) {
			return;
		}

		// The strips start flush with each edge when glowTimer is 20 and slide off as it drops,
		// e.g. at 1 the left strip sits at x -19. The rotated copies take screenWidth rows, which
		// fit because gradientHeight is the larger side.
		g.drawRegion(glowImage, 0, 0, 20, Config.screenHeight, javax.microedition.lcdui.game.Sprite.TRANS_NONE, glowTimer - 20, 0, 0);
		g.drawRegion(glowImage, 0, 0, 20, Config.screenHeight, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, Config.screenWidth - glowTimer, 0, 0);
		g.drawRegion(glowImage, 0, 0, 20, Config.screenWidth, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, 0, glowTimer - 20, 0);
		g.drawRegion(glowImage, 0, 0, 20, Config.screenWidth, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90, 0, Config.screenHeight - glowTimer, 0);
	}
}
