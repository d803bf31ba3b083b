/*
 * MIDlet entry point: startApp builds and starts one Engine on the display, and destroyApp shuts
 * it down and releases Util.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftJUPK extends MIDlet {

    public static GloftJUPK instance;

    private static Engine engine = null;

    public GloftJUPK() {

        instance = this;
    }

    public final void startApp() {
        
        // startApp also runs after each resume, so only the first call creates an Engine.
        if (engine == null) {
            engine = new Engine(this, Display.getDisplay(this));
            engine.start();
        }
    }

    public final void pauseApp() { }

    public final void destroyApp(boolean unconditional) {

        if (engine != null) {
            Engine.shutdown();
            Util.release();
            engine = null;
        }
    }
}
