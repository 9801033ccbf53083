package unnamed;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

/** The first start asks for the language and keeps it; quitting saves and ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstStartTest {

    /**
     * The game is started once for both tests; name order runs a_ first, because b_ ends the
     * MIDlet.
     */
    @BeforeClass
    public static void startGame() throws Throwable {
        boot();
    }

    @Test
    public void a_languageIsAskedFirstAndKept() throws Throwable {
        run(FirstStartTest.class, "chooseFrench");
    }

    public static void chooseFrench() throws Exception {
        assertEquals(27, Feedback.currentScreen);
        assertArrayEquals(new int[] {55, 56}, labels(27));
        // No right soft command is set here, so pressing it leaves the screen unchanged.
        assertEquals(-1, ((Integer) field(GameEngine.class, "rightSoftKey")).intValue());
        key(RIGHT_SOFT);
        assertEquals(27, Feedback.currentScreen);
        // The second row picks French.
        key(DOWN);
        key(FIRE);
        assertEquals(0, Feedback.currentScreen);
        assertEquals("FR", ResourceManager.currentLanguage);
        assertEquals("Jouer", ResourceManager.getText(21));
        // The choice is written to the store as soon as it is made.
        assertEquals(1, stored("nrkopt", 0));
        // each read of the options gives them again
        assertEquals(1, ResourceManager.getStoreInts(0)[0]);
        assertEquals(1, ResourceManager.getStoreInts(0)[0]);
    }

    @Test
    public void b_quitScreenSavesAndEnds() throws Throwable {
        run(FirstStartTest.class, "quit");
    }

    public static void quit() throws Exception {
        // a change held in the store's memory, not yet written
        Feedback.stateArray[19] = 123;
        // 123 is only held in memory here; the check after quitting shows that quitting writes it.
        ResourceManager.setStoreInts(0, Feedback.stateArray);
        key(RIGHT_SOFT);
        assertEquals(26, Feedback.currentScreen);
        // no exit link without UNITYEXITURL and UNITYEXITLINK
        assertArrayEquals(new int[] {67, 27}, labels(26));
        // The game loop ends on this key, so the helper waits for running instead of counting
        // frames.
        keyToQuit(FIRE);
        assertEquals(123, stored("nrkopt", 19));
    }
}
