package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The start joins the host, the canvas and the jad's properties to the game. */
public class StartTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start("FORCEDSCREENWIDTH: 160", "FORCEDSCREENHEIGHT: 200", "SOFTKEYSWAP: 1");
    }

    @Test
    public void canvasIsCurrentAndForcedSizeStays() {
        assertTrue(GameEngine.canvas.isShown());
        assertEquals(160, GameEngine.screenWidth);
        assertEquals(200, GameEngine.screenHeight);
        ((GameCanvas) GameEngine.canvas).sizeChanged(176, 220);
        assertEquals(160, GameEngine.screenWidth);
    }

    @Test
    public void keyPressReachesTheGameAndReleaseClearsIt() throws Exception {
        ((GameCanvas) GameEngine.canvas).keyPressed(Canvas.KEY_NUM0);
        GameHarness.waitFor("key 0 down", () -> GameEngine.wasKeyDown(32));
        ((GameCanvas) GameEngine.canvas).keyReleased(Canvas.KEY_NUM0);
        GameHarness.waitFor("key 0 released", () -> !GameEngine.wasKeyDown(32));
        assertFalse(GameEngine.anyKeyHeld());
    }

    @Test
    public void softKeysOfTheDeviceReachTheGameSwapped() throws Exception {
        GameHarness.press("SOFT1");
        assertEquals(0x40000, GameEngine.takePendingKeys());
        GameHarness.press("SOFT2");
        assertEquals(0x20000, GameEngine.takePendingKeys());
    }
}
