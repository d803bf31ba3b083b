import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// an image cut into frames of equal width, each drawn centred on the point given
final class Sprite {

	private Image image;
	private int frameWidth;
	private int[] rect = new int[4];

	Sprite(Image image, int frames) {

		this.image = image;
		// Integer division, so leftover columns are never drawn: 40 pixels in 2 frames are 20
		// each. frames must not be 0.
		frameWidth = image.getWidth() / frames;
	}

	// flags is the MIDP transform: a quarter turn (4..7) swaps width and height
	void getFrameRect(int[] rect, int frame, int x, int y, int flags) {

		// A 20 by 10 frame at (100, 50) with flags 5 gives [95, 40, 105, 60].
		int w = flags < 4 ? frameWidth : image.getHeight();
		int h = flags < 4 ? image.getHeight() : frameWidth;

		// Right and bottom are exclusive. An odd width of 21 puts x - 10 on the left and x + 11 on
		// the right.
		rect[0] = x - w / 2;
		rect[1] = y - h / 2;
		rect[2] = rect[0] + w;
		rect[3] = rect[1] + h;
	}

	void paintFrame(Graphics g, int frame, int x, int y, int flags) {

		// placed by its top left corner: the emulator centres one pixel off
		getFrameRect(rect, frame, x, y, flags);
		g.drawRegion(image, frame * frameWidth, 0, frameWidth, image.getHeight(), flags, rect[0], rect[1], Graphics.TOP | Graphics.LEFT);
	}
}
