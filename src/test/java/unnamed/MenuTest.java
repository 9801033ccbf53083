/*
 * Drives the game's menus after it has booted in English with a rider chosen. Each test reaches a
 * screen either with key presses through open or directly through command, then checks Feedback's
 * current screen, the labels of its rows, stateArray slots and the nrkopt store. One started game
 * serves the whole class and no method order is set, so state one test changes stays for the next.
 * For that reason tests set what they rely on first, such as slot 7 (the rider) or slot 19.
 */
package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

/** The menu screens, driven with the phone's keys from the main menu. */
public class MenuTest {

    /**
     * Runs once for the class, so each test starts from whatever the earlier tests left.
     */
    @BeforeClass
    public static void startGame() throws Throwable {
        bootInEnglish();
    }

    /** Goes to the main menu, then down to row and fire. */
    static void open(int row) throws Exception {
        command(6, 0);
        // UP is pressed until the cursor reads 0, so the row count below is measured from the top
        // wherever the cursor was left.
        while (((Integer) field(Feedback.class, "cursor")).intValue() != 0) {
            key(UP);
        }
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    @Test
    public void mainMenuRowsOpenTheirScreensAndBackReturns() throws Throwable {
        run(MenuTest.class, "mainMenu");
    }

    public static void mainMenu() throws Exception {
        // Expected screen for each main-menu row in row order. A rider not chosen (slot 7
        // negative) sends row 0 to screen 19 instead of the world list, screen 1.
        int[] screens = {Feedback.stateArray[7] < 0 ? 19 : 1, 18, 21, 23, 24, 22, 26};
        for (int row = 0; row < screens.length; row++) {
            open(row);
            assertEquals(screens[row], Feedback.currentScreen);
            // The right soft key goes back, and every screen reached from the main menu must
            // return to screen 0.
            key(RIGHT_SOFT);
            assertEquals(0, Feedback.currentScreen);
        }
    }

    @Test
    public void helpIsWrappedAndScrolledAndAboutNamesTheMidlet() throws Throwable {
        run(MenuTest.class, "helpAndAbout");
    }

    public static void helpAndAbout() throws Exception {
        open(2);
        byte[][] lines = (byte[][]) field(Feedback.class, "overlayItems");
        // The help lines outnumber the screen's own rows, which shows the text was wrapped into
        // extra lines.
        assertTrue(lines.length > Feedback.screenItems[21].length);
        int top = ((Integer) field(Feedback.class, "cursor")).intValue();
        key(DOWN);
        assertEquals(top + 1, ((Integer) field(Feedback.class, "cursor")).intValue());
        // FIRE leaves help for the main menu, whatever line is at the cursor.
        key(FIRE);
        assertEquals(0, Feedback.currentScreen);
        open(5);
        assertEquals(22, Feedback.currentScreen);
        // Text 0 is built from the MIDlet-Name, MIDlet-Vendor and MIDlet-Version that
        // GameHarness.start writes into the jad.
        assertEquals("Test Bike\nby Test Vendor\nversion 9.8.7", ResourceManager.getText(0));
    }

    @Test
    public void riderIsAskedBeforeTheWorldsAndKept() throws Throwable {
        run(MenuTest.class, "rider");
    }

    public static void rider() throws Exception {
        // -1 marks no rider, so row 0 opens the rider screen.
        Feedback.stateArray[7] = -1;
        open(0);
        assertEquals(19, Feedback.currentScreen);
        // The second rider is stored as 1 in slot 7 and is already in the store on the next check.
        key(DOWN);
        key(FIRE);
        assertEquals(1, Feedback.currentScreen);
        assertEquals(1, Feedback.stateArray[7]);
        assertEquals(1, stored("nrkopt", 7));
    }

    @Test
    public void worldAndLevelListsShowStarsAndOnlyOpenLevels() throws Throwable {
        run(MenuTest.class, "levels");
    }

    public static void levels() throws Exception {
        Feedback.stateArray[7] = 0;
        // unlockItem(0, 2) sets level 0 to 2, and the level list's icon byte then shows 22 for it
        // against 20 for level 1.
        Feedback.unlockItem(0, 2);
        open(0);
        assertEquals(1, Feedback.currentScreen);
        // the bonus row stays hidden until bit 22 or 23
        assertArrayEquals(new int[] {154, 155, 156, 157, 27}, labels(1));
        key(FIRE);
        assertEquals(3, Feedback.currentScreen);
        byte[][] rows = Feedback.screenItems[3];
        assertEquals(22, rows[0][1]);
        assertEquals(20, rows[1][1]);
        assertEquals(0, rows[2][5]);
        key(FIRE);
        assertEquals(2, Feedback.currentScreen);
        assertEquals("Desert", ResourceManager.getText(195));
        assertEquals("Lap", ResourceManager.getText(196));
        assertEquals("Best: No score yet", ResourceManager.getText(14));
        // the end-line row only for types 2 and 3; a forced set is listed and locks the upgrades
        assertEquals(-1, indexOf(labels(2), 180));
        command(7, 2);
        assertTrue(indexOf(labels(2), 180) >= 0);
        assertEquals("Engine: Sport engine\nTyres: Trail tyres\nFrame: Blue frame\nBooster: None",
            ResourceManager.getText(199));
        assertEquals(0, Feedback.screenItems[2][indexOf(labels(2), 35)][5]);
    }

    static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void anotherWorldShowsTheNoticeAndBonusLevelsOpenWithTheirBits() throws Throwable {
        run(MenuTest.class, "noticeAndBonus");
    }

    public static void noticeAndBonus() throws Exception {
        Feedback.stateArray[7] = 0;
        // Brings slot 19 to exactly 1300 whatever it held: from 150, for example, the reward is
        // 1150.
        Feedback.addReward(1300 - Feedback.stateArray[19]);
        command(6, 3);
        command(6, 4);
        assertEquals(28, Feedback.currentScreen);
        assertEquals(ResourceManager.getText(193), ResourceManager.getText(210));
        key(LEFT_SOFT);
        assertEquals(4, Feedback.currentScreen);
        // Bit 22 adds the bonus row 186 to the world list and the first bonus level 188 to screen
        // 7. Bit 23 (0x800000) then adds 189.
        Feedback.stateArray[8] |= 0x400000;
        command(6, 1);
        assertArrayEquals(new int[] {154, 155, 156, 157, 186, 27}, labels(1));
        command(6, 7);
        assertArrayEquals(new int[] {188, 27}, labels(7));
        Feedback.stateArray[8] |= 0x800000;
        command(6, 7);
        assertArrayEquals(new int[] {188, 189, 27}, labels(7));
    }

    @Test
    public void upgradesListEarnedRowsAndKeepOneChoiceAGroupForTheWorld() throws Throwable {
        run(MenuTest.class, "upgrades");
    }

    public static void upgrades() throws Exception {
        command(7, 0);
        command(5, 17);
        assertArrayEquals(new int[] {87, 91, 99, 103, 27}, labels(17));
        command(3, 0);
        // Bit 1 of slot 8 adds row 88 after 87 on the upgrades screen.
        Feedback.stateArray[8] |= 1 << 1;
        command(5, 17);
        assertArrayEquals(new int[] {87, 88, 91, 99, 103, 27}, labels(17));
        key(DOWN);
        key(FIRE);
        // Picking row 88 puts 0x11012 in slot 9 and saves it at once, while slot 10 reads 0x11011.
        assertEquals(0x11012, Feedback.stateArray[9]);
        assertEquals(0x11012, stored("nrkopt", 9));
        assertEquals(0x11011, Feedback.stateArray[10]);
    }

    @Test
    public void optionsToggleAndKeepTheirValuesAndResetKeepsThem() throws Throwable {
        run(MenuTest.class, "options");
    }

    public static void options() throws Exception {
        open(1);
        // With no jad options the options screen shows all seven rows. In JadOptionsTest, forced
        // language and no sound drop 3, 4 and 59.
        assertArrayEquals(new int[] {3, 4, 2, 17, 59, 57, 27}, labels(18));
        int music = Feedback.stateArray[1];
        key(FIRE);
        // Music toggles between 0 and 50.
        assertEquals(music == 0 ? 50 : 0, Feedback.stateArray[1]);
        assertEquals(music == 0 ? "Music: On" : "Music: Off", ResourceManager.getText(3));
        key(DOWN);
        key(DOWN);
        int vibration = Feedback.stateArray[4];
        // Row 2 flips slot 4 between 0 and 1.
        key(FIRE);
        assertEquals(1 - vibration, Feedback.stateArray[4]);
        // language, which can be left from here
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(27, Feedback.currentScreen);
        key(RIGHT_SOFT);
        assertEquals(18, Feedback.currentScreen);
        // reset progress after a confirm
        Feedback.stateArray[19] = 500;
        key(DOWN);
        key(FIRE);
        assertEquals(20, Feedback.currentScreen);
        key(DOWN);
        key(FIRE);
        assertEquals(18, Feedback.currentScreen);
        assertEquals(0, Feedback.stateArray[19]);
        // The reset clears slot 19 but keeps the music and vibration values.
        assertEquals(music == 0 ? 50 : 0, Feedback.stateArray[1]);
        key(RIGHT_SOFT);
        assertEquals(0, Feedback.currentScreen);
        assertEquals(music == 0 ? 50 : 0, stored("nrkopt", 1));
        assertEquals(1 - vibration, stored("nrkopt", 4));
    }
}
