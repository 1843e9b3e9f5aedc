/*
 * Boots the game once per JVM on a daemon emulator thread, waits for the MIDlet's class loader,
 * then freezes the game loop so tests advance it only through frames. Every game access goes
 * through type, which resolves names in that loader, then field for static reads and writes or
 * invoke for calls. The key helpers inject device key codes and block until the display has
 * handled them, so the next frames call sees the key.
 */
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/**
 * Test harness: runs the packed MIDlet suite (system property game.jar) in MicroEmulator's Headless
 * front end on the device of game.device, in this JVM, and reaches the game's classes by reflection
 * through the MIDlet's class loader. start() pauses the game's own loop (GameCanvas.repaintPaused);
 * frames(n) then draws n frames into a 128x150 image, so a test runs as fast as it can, frame by frame.
 * Keys go to the emulator's display as the device's buttons send them.
 */
public final class Emu {

	public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	static ClassLoader loader;
	static Object midlet;
	static Image image;
	static Graphics graphics;
	/**
	 * ARGB of the last frame, in rows 128 pixels wide.
	 */
	static int[] last = new int[128 * 150];

	/** Starts the game once per JVM and pauses its loop; the first call returns during start-up loading (screenState 2). */
	public static synchronized void start() throws Exception {
		if (image != null) {
			return;
		}
		// the device descriptor is a class path resource (the build puts device/ on the test class path)
		String[] args = {"--device", System.getProperty("game.device", "rrra/device.xml"), "--rms", "memory",
			System.getProperty("game.jar", "target/rrra.jar")};
		Thread main = new Thread(() -> org.microemu.app.Headless.main(args), "emulator");
		main.setDaemon(true);
		main.start();
		long end = System.currentTimeMillis() + 20000;
		// loader is tested first, since getInt needs it. The loop polls every 5 ms for up to 20 s
		// until the MIDlet is found and screenState is nonzero.
		while (loader == null || getInt("GameCanvas", "screenState") == 0) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the game did not start");
			}
			Thread.sleep(5);
			midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet.getClass().getName().equals("GloftRRRA")) {
				loader = midlet.getClass().getClassLoader();
			}
		}
		// showNotify and startApp unpause the loop, so keep it paused a while, then let a frame in progress end
		for (int i = 0; i < 50 || (Boolean) get("GameCanvas", "painting"); i++) {
			set("GameCanvas", "repaintPaused", true);
			Thread.sleep(5);
		}
		// the MIDlet's class loader takes javax.microedition from the emulator, so these types are the game's
		image = Image.createImage(128, 150);
		graphics = image.getGraphics();
	}

	/** Starts the game if need be, lets it finish its start-up, then loads level index n as the level menu does and waits for play. */
	public static void level(int n) throws Exception {
		start();
		// Draws at most 400 frames until start-up has passed screenState 2.
		for (int i = 0; i < 400 && getInt("GameCanvas", "screenState") <= 2; i++) {
			frames(1);
		}
		// Clears lives, coins and saved progress, then follows the menu path: screen 6 loads
		// selectedLevel, and the wait ends at screenState 8.
		call("GameObject", "resetStats");
		set("GameCanvas", "selectedLevel", n);
		call("GameCanvas", "setScreen", 6);
		until("GameCanvas", "screenState", 8, 400);
	}

	/** A class as the game sees it. */
	public static Class<?> type(String cls) throws Exception {
		return Class.forName(cls, true, loader);
	}

	static Field field(String cls, String name) throws Exception {
		Field f = type(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of a game class. */
	public static Object get(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	public static int getInt(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	public static void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	/** Calls a static method (private ones too) of a game class, found by name and argument count. */
	public static Object call(String cls, String name, Object... args) throws Exception {
		return invoke(type(cls), null, name, args);
	}

	/** Calls a method (private ones too) of a game object. */
	public static Object callOn(Object target, String name, Object... args) throws Exception {
		return invoke(target.getClass(), target, name, args);
	}

	// through a method handle: Method.invoke on a game class soon makes the JDK define an accessor class
	// that the MIDlet's class loader cannot link (NoClassDefFoundError: jdk/internal/reflect/MethodAccessorImpl)
	static Object invoke(Class<?> cls, Object target, String name, Object... args) throws Exception {
		for (Method m : cls.getDeclaredMethods()) {
			// The first method whose name and argument count match is used; overloads with the
			// same count are not told apart.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				MethodHandle h = MethodHandles.privateLookupIn(cls, MethodHandles.lookup()).unreflect(m);
				try {
					return target == null ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
				} catch (Exception | Error e) {
					throw e;
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
			}
		}
		throw new NoSuchMethodException(cls.getName() + "." + name);
	}

	/** Draws n frames as the game loop would, and keeps the last one. */
	public static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			set("GameCanvas", "repaintPaused", true);
			call("GameCanvas", "renderScreen", graphics);
		}
		// Copies the image only after the last frame; n = 0 still refreshes last.
		image.getRGB(last, 0, 128, 0, 0, 128, 150);
	}

	/** Draws frames until the static int field has the value; fails after max frames. */
	public static void until(String cls, String name, int value, int max) throws Exception {
		// The value is checked before drawing, so no frame is drawn if it already matches.
		for (int i = 0; getInt(cls, name) != value; i++) {
			if (i == max) {
				throw new AssertionError(cls + "." + name + " is " + get(cls, name) + ", not " + value + " after " + max + " frames");
			}
			frames(1);
		}
	}

	/** Sends a key of the device (its key code) through the emulator's display and waits until the canvas has it. */
	public static void press(int keyCode) throws Exception {
		key(keyCode, true);
	}

	public static void release(int keyCode) throws Exception {
		key(keyCode, false);
	}

	/** Press, one frame, release, one frame. */
	public static void tap(int keyCode) throws Exception {
		press(keyCode);
		frames(1);
		release(keyCode);
		frames(1);
	}

	static void key(int keyCode, boolean down) throws Exception {
		boolean known = false;
		// The key code must belong to the device, so a wrong code fails at once instead of being
		// dropped.
		for (Object button : DeviceFactory.getDevice().getButtons()) {
			known |= ((J2SEButton) button).getKeyCode() == keyCode;
		}
		if (!known) {
			throw new IllegalArgumentException("the device has no key " + keyCode);
		}
		// sent as the emulator's input method sends a button's key, less the 50 ms it holds a release back (to
		// merge a desktop keyboard's repeat); the display queues the event, so wait for a call queued after it
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		if (down) {
			display.keyPressed(keyCode);
		} else {
			display.keyReleased(keyCode);
		}
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events already queued, so the latch opens only once the key
		// has been handled.
		display.getDisplay().callSerially(done::countDown);
		if (!done.await(5, TimeUnit.SECONDS)) {
			throw new IllegalStateException("key " + keyCode + " not delivered");
		}
	}

	/** ARGB of the last frame drawn. */
	public static int pixel(int x, int y) {
		return last[y * 128 + x];
	}
}
