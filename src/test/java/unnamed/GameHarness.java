package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game as the phone does: AppMain on MicroEmulator's headless device, with the
 * project's device descriptor and a jad of the given properties. MicroEmulator loads the game
 * through its own class loader (which serves the game's resources), so a test's steps run as
 * static methods of the test class loaded by that same loader (run), where the game's classes
 * are the ones the MIDlet uses. One start a JVM (Surefire forks one a test class).
 */
public class GameHarness {

    /**
     * Set by start; run cannot be used before a game has started.
     */
    private static ClassLoader midletLoader;

    public static void start(String... jadLines) throws Throwable {
        File jad = File.createTempFile("game", ".jad");
        // Deleted when the JVM exits, since MicroEmulator reads the jad during the start.
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // MenuTest checks the about text built from these three properties.
        out.write("MIDlet-Name: Test Bike\nMIDlet-Vendor: Test Vendor\nMIDlet-Version: 9.8.7\n");
        for (int i = 0; i < jadLines.length; i++) {
            out.write(jadLines[i] + "\n");
        }
        out.close();
        org.microemu.app.Headless.main(new String[] {"--device",
            "org/microemu/device/default/softkeys.xml", "app.midlet.AppMain", "--propertiesjad",
            jad.getAbsolutePath()});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue("the MIDlet started", midlet != null);
        midletLoader = midlet.getClass().getClassLoader();
        // This goes through run, because a direct call would see this loader's copy of GameEngine,
        // which never starts.
        run(GameHarness.class, "awaitShown");
    }

    /** Starts the game and waits for the end of the boot, on the first menu screen. */
    public static void boot(String... jadLines) throws Throwable {
        start(jadLines);
        run(GameHarness.class, "awaitMenu");
    }

    /** Boots, then chooses English on the first language screen and the first rider. */
    public static void bootInEnglish() throws Throwable {
        boot();
        run(GameHarness.class, "chooseEnglish");
    }

    public static void chooseEnglish() throws Exception {
        key(FIRE);
        assertTrue(ResourceManager.currentLanguage.equals("EN"));
        command(14, 0);
    }

    /** Runs the public static method name of test as the MIDlet's class loader has it. */
    public static void run(Class test, String name) throws Throwable {
        try {
            // The method must be public, static and take no arguments.
            midletLoader.loadClass(test.getName()).getMethod(name).invoke(null);
        } catch (InvocationTargetException e) {
            // The cause is unwrapped so that a failed assertion shows up as itself.
            throw e.getCause();
        }
    }

    public static void awaitShown() throws InterruptedException {
        while (!(GameEngine.running && GameEngine.canvas.isShown())) {
            tick();
        }
        frames(2);
    }

    public static void awaitMenu() throws InterruptedException {
        while (Feedback.screenState != 1) {
            tick();
        }
        frames(2);
    }

    private static long deadline;

    /** Sleeps a little inside a wait; fails a wait that lasts more than 20 s. */
    public static void tick() throws InterruptedException {
        long now = System.currentTimeMillis();
        // A deadline more than a second in the past is from an earlier wait, so a new 20 s starts;
        // ticks within one wait come every 5 ms and keep the same deadline.
        if (deadline < now - 1000) {
            deadline = now + 20000;
        }
        assertTrue("timed out", now < deadline);
        Thread.sleep(5);
    }

    /** Waits for n frames of the game loop. */
    public static void frames(int n) throws InterruptedException {
        // If the game loop stops, frameCount stops rising and tick fails after 20 s.
        int end = GameEngine.frameCount + n;
        while (GameEngine.frameCount < end) {
            tick();
        }
        // Reset so that the next wait gets its own 20 s.
        deadline = 0;
    }

    /** A key pressed on the game's canvas, held for two frames, then released. */
    public static void key(int code) throws InterruptedException {
        GameCanvas canvas = (GameCanvas) GameEngine.canvas;
        // The canvas handlers are called directly; holding the key for two frames lets at least
        // one update see it down.
        canvas.keyPressed(code);
        frames(2);
        canvas.keyReleased(code);
        frames(2);
    }

    public static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8,
        LEFT_SOFT = -21, RIGHT_SOFT = -22;

    /**
     * Runs a menu command as a row or soft key of the data would (Feedback.handleCommand), just
     * after a frame, while the game loop sleeps.
     */
    public static void command(int cmd, int param) throws Exception {
        frames(1);
        // handleCommand is private, so it is reached through reflection.
        Method handle = Feedback.class.getDeclaredMethod("handleCommand", new Class[] {int.class, int.class});
        handle.setAccessible(true);
        handle.invoke(null, new Object[] {new Integer(cmd), new Integer(param)});
    }

    /** A private static field of the game, as the tests may read it. */
    public static Object field(Class owner, String name) throws Exception {
        return field(owner, null, name);
    }

    /** A private field of one of the game's objects (instance null: a static field). */
    public static Object field(Class owner, Object instance, String name) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }

    /** The labels (text ids) of the rows a screen shows now. */
    public static int[] labels(int screen) {
        byte[][] rows = Feedback.screenItems[screen];
        int[] labels = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Labels over 127 are stored as negative bytes, e.g. -102 reads as 154.
            labels[i] = rows[i][0] & 0xff;
        }
        return labels;
    }

    /** The value of a store's slot as the phone keeps it (RMS record 1, big-endian ints). */
    public static int stored(String store, int slot) throws Exception {
        // With false the store must already exist, so this throws if the game has never saved it.
        RecordStore records = RecordStore.openRecordStore(store, false);
        byte[] data = records.getRecord(1);
        records.closeRecordStore();
        // Slot n is bytes 4n to 4n+3, e.g. slot 19 is bytes 76 to 79.
        return new DataInputStream(new ByteArrayInputStream(data, slot * 4, 4)).readInt();
    }

    /** Presses a key that ends the game, then waits for the loop to end. */
    public static void keyToQuit(int code) throws InterruptedException {
        ((GameCanvas) GameEngine.canvas).keyPressed(code);
        // No key release is sent, since the game has already ended.
        while (GameEngine.running) {
            tick();
        }
    }

    /** Presses and releases a key of the phone, by its name in the device descriptor. */
    public static void press(String name) throws InterruptedException {
        // Unlike key, this goes through the emulator's own button handling.
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton button = (J2SEButton) buttons.elementAt(i);
            if (button.getName().equals(name)) {
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                Thread.sleep(100);
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }
}
