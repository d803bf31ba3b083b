/*
 * Runs a canvas that shows one of two states, 0 or 1, and changes between them through a timed
 * flash. start() shows the canvas, requests state 0 and launches the loop thread. Each frame, the
 * loop switches to the pending state once Transition reports the flash finished, then steps the
 * Transition effects and repaints. Key presses, paint and each loop step all synchronize on the
 * canvas. shutdown() ends the loop by clearing the shared loop field.
 */
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class Engine extends Canvas implements Runnable {

	static boolean transitionPending = false;
	static int nextState = -1;
	static Sprite[] sprites = new Sprite[1];
	static int[] frameRect = new int[4];
	// the loop runs while it is this thread, shutdown() clears it
	static volatile Thread loop;

	private Display display;
	int state = 0;

	Engine(MIDlet midlet, Display display) {

		this.display = display;
		setFullScreenMode(true);
		Transition.initBuffers();

		try {
			// A missing or unreadable image stops construction with an unchecked exception.
			sprites[0] = new Sprite(Image.createImage("/placeholder.png"), 1);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	void start() {

		display.setCurrent(this);
		requestState(0);
		// The field is set before the thread starts, so run() finds itself as the loop on its
		// first check.
		loop = new Thread(this);
		loop.start();
	}

	static void shutdown() {

		Thread thread = loop;
		// Clearing the field first makes run() leave its while after the current frame, and join
		// then waits for that exit.
		loop = null;

		try {
			thread.join();
		} catch (InterruptedException e) {
		}
	}

	public void run() {

		while (loop == Thread.currentThread()) {
			long begin = System.currentTimeMillis();

			// keys and paints come between frames, never inside one
			synchronized (this) {
				// The switch waits for the flash to finish, and nextState goes back to -1 so no
				// stale target remains.
				if (transitionPending && Transition.isFinished()) {
					Transition.reset();
					state = nextState;
					nextState = -1;
					Transition.buildGradient();
				}

				Transition.update();
				Transition.stepWipe();
				Transition.decrementGlow();
			}

			repaint();

			try {
				// Sleeps what is left of the 66 ms frame: a 20 ms step sleeps 46 ms, and an 80 ms
				// step still sleeps 1 ms.
				Thread.sleep(Util.max(1, Util.frameTime - (int) (System.currentTimeMillis() - begin)));
			} catch (InterruptedException e) {
			}
		}
	}

	// the loop applies the change once the flash has finished
	private static void requestState(int next) {

		Transition.beginFade(0, 0, 0, 0);
		nextState = next;
		transitionPending = true;
	}

	protected synchronized void keyPressed(int keyCode) {

		// Fire is ignored while a change is pending, so nextState cannot be replaced mid-flash; 1
		// - state flips 0 and 1.
		if (keyCode == Config.keyFire && !transitionPending) {
			requestState(1 - state);
		} else if (keyCode == Config.keyUp) {
			Transition.setDirection(0);
		} else if (keyCode == Config.keyDown) {
			Transition.setDirection(1);
		} else if (keyCode == Config.keySoftLeft) {
			Transition.mode = 1;
		} else if (keyCode == Config.keySoftRight) {
			Transition.mode = 2;
		}
	}

	protected synchronized void paint(Graphics g) {

		fillArea(g, 0, 0, Config.screenWidth, Config.screenHeight, 0x808080, 0);

		// state 1 darkens all but the sprite
		if (state == 1) {
			Transition.drawSpotlight(g, Config.screenWidth / 2, Config.screenHeight / 2, 0x80000000);
		} else {
			sprites[0].paintFrame(g, 0, Config.screenWidth / 2, Config.screenHeight / 2, 0);
		}

		// Drawn after the scene in this order, so each layer covers the ones before it.
		Transition.drawWipe(g);
		Transition.drawGlow(g);
		Transition.render(g);
	}

	// color -1 tints the area with the ARGB tint, any other color fills it solid
	static void fillArea(Graphics g, int x, int y, int w, int h, int color, int tint) {

		if (color == -1) {
			Util.setColor(tint);
			Util.fillAlphaRect(g, x, y, w, h);
		} else {
			g.setColor(color);
			Util.fillRect(g, x, y, w, h);
		}
	}
}
