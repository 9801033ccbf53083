package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game as the phone does: AppMain on MicroEmulator's headless device, with the
 * project's device descriptor and a jad of the given properties, on the system class loader so
 * that the tests see the game's own classes. One start a JVM (Surefire forks one a test class).
 */
public class GameHarness {

    public interface Condition {
        boolean holds();
    }

    public static void start(String... jadLines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Test Bike\nMIDlet-Vendor: Test Vendor\nMIDlet-Version: 9.8.7\n");
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device",
            "org/microemu/device/default/softkeys.xml", "app.midlet.AppMain", "--propertiesjad",
            jad.getAbsolutePath()});
        waitFor("the game shown", () -> GameEngine.running && GameEngine.canvas.isShown());
        frames(2);
    }

    /** Starts the game and waits for the end of the boot, on the first menu screen. */
    public static void boot(String... jadLines) throws Exception {
        start(jadLines);
        waitFor("the first menu", () -> Feedback.screenState == 1);
    }

    public static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Presses and releases a key of the phone, by its name in the device descriptor. */
    public static void press(String name) throws InterruptedException {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton button = (J2SEButton) buttons.elementAt(i);
            if (button.getName().equals(name)) {
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                frames(3);
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Waits for n frames of the game loop. */
    public static void frames(int n) throws InterruptedException {
        final int end = GameEngine.frameCount + n;
        waitFor(n + " frames", () -> GameEngine.frameCount >= end);
    }
}
