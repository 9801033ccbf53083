package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

/** The jad's optional properties: a forced language, no sound, and the exit link. */
public class JadOptionsTest {

    @BeforeClass
    public static void startGame() throws Throwable {
        // All four optional properties are given at once, so one boot covers them.
        boot("UNITYFORCELANGUAGE: FR", "SOUNDNOTPRESENT: 1", "UNITYEXITURL: http://localhost:8080/exit",
            "UNITYEXITLINK: Visit us");
    }

    @Test
    public void forcedLanguageAndNoSoundRemoveTheirRowsAndTheLinkQuits() throws Throwable {
        run(JadOptionsTest.class, "optionsAndLink");
    }

    public static void optionsAndLink() throws Exception {
        // no language to choose: straight to the menu, in French
        assertEquals(0, Feedback.currentScreen);
        assertEquals("FR", ResourceManager.currentLanguage);
        // Compared with the options rows in MenuTest (3, 4, 2, 17, 59, 57, 27), rows 3, 4 and 59
        // are gone.
        assertArrayEquals(new int[] {2, 17, 57, 27}, labels(18));
        command(5, 26);
        // With both exit properties set, row 18 comes first, and text 18 is the link's text from
        // the jad.
        assertArrayEquals(new int[] {18, 67, 27}, labels(26));
        assertEquals("Visit us", ResourceManager.getText(18));
        // FIRE on the first row, the link, ends the game.
        keyToQuit(FIRE);
    }
}
