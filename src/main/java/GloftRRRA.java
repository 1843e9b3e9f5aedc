/*
 * Connects the platform lifecycle to one shared GameCanvas: the constructor creates it and stores
 * both objects statically, then start, pause and destroy forward to it.
 */
import javax.microedition.midlet.MIDlet;

public class GloftRRRA extends MIDlet {

	public static GloftRRRA instance;
	public static GameCanvas engine;
	
	public GloftRRRA () {
		instance = this;
		engine = new GameCanvas();
	}
	
	@Override
	public final void startApp () {
		engine.resume();
	}

	@Override
	public final void pauseApp () {
		GameCanvas.pause();
	}

	@Override
	public final void destroyApp (boolean unconditional) {
		GameCanvas.shutdown();
		notifyDestroyed();
	}
}
