package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The start joins the host, the canvas and the jad's properties to the game. */
public class StartTest {

    @BeforeClass
    public static void startGame() throws Throwable {
        // These properties apply once, before every test in this class.
        GameHarness.boot("FORCEDSCREENWIDTH: 160", "FORCEDSCREENHEIGHT: 200", "SOFTKEYSWAP: 1");
    }

    @Test
    public void canvasIsCurrentAndForcedSizeStays() throws Throwable {
        GameHarness.run(StartTest.class, "forcedSize");
    }

    public static void forcedSize() {
        assertTrue(GameEngine.canvas.isShown());
        assertEquals(160, GameEngine.screenWidth);
        assertEquals(200, GameEngine.screenHeight);
        ((GameCanvas) GameEngine.canvas).sizeChanged(176, 220);
        assertEquals(160, GameEngine.screenWidth);
    }

    @Test
    public void keyPressReachesTheGameAndReleaseClearsIt() throws Throwable {
        GameHarness.run(StartTest.class, "keyPressAndRelease");
    }

    public static void keyPressAndRelease() throws InterruptedException {
        GameCanvas canvas = (GameCanvas) GameEngine.canvas;
        canvas.keyPressed(Canvas.KEY_NUM0);
        // The check waits two frames, so the game loop has run after the press.
        GameHarness.frames(2);
        // Key 0 on the canvas arrives in the game as key 32.
        assertTrue(GameEngine.wasKeyDown(32));
        canvas.keyReleased(Canvas.KEY_NUM0);
        GameHarness.frames(2);
        assertFalse(GameEngine.wasKeyDown(32));
        // After the release no key stays held, not only key 32.
        assertFalse(GameEngine.anyKeyHeld());
    }

    @Test
    public void softKeysOfTheDeviceReachTheGameSwapped() throws Throwable {
        // swapped, the left key runs the right soft key, hidden on the first language choice,
        // and the right key the left soft key: select, then back to the quit screen
        GameHarness.press("SOFT1");
        // Still on screen 27: the first SOFT1 hit the hidden soft key and did nothing.
        GameHarness.run(StartTest.class, "onLanguageScreen");
        GameHarness.press("SOFT2");
        GameHarness.press("SOFT1");
        GameHarness.run(StartTest.class, "onQuitScreen");
    }

    public static void onLanguageScreen() {
        assertEquals(27, Feedback.currentScreen);
    }

    public static void onQuitScreen() {
        assertEquals(26, Feedback.currentScreen);
    }
}
