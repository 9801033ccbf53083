package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

/** The pending mode cleared on restart, and the forced cursor search bouncing from the end. */
public class SlipsTest {

    @BeforeClass
    public static void startGame() throws Throwable {
        bootInEnglish();
    }

    @Test
    public void restartAfterATrickOnTheFinishFrameStartsInModeZero() throws Throwable {
        run(SlipsTest.class, "restart");
    }

    public static void restart() throws Exception {
        Kart kart = RaceTest.race(1);
        while (!kart.raceStarted) {
            tick();
        }
        // The clock is set only once the start has passed, and the loop then waits for the finish.
        kart.clock = 60;
        while (!kart.raceOver) {
            tick();
        }
        // a trick key (#) on the finish frame: pending mode 7, never consumed after the finish
        kart.setPendingState(7);
        command(10, 0);
        // no trick was played (and counted) in the warm-up, and the race starts without a crash
        assertArrayEquals(new int[11], (int[]) field(Kart.class, kart, "pendingEvents"));
        // Zero totals show that the leftover mode 7 was cleared by the restart, not played.
        assertArrayEquals(new int[14], kart.totals);
        assertEquals(0, kart.mode);
        // Ten frames later the mode must still be zero, not only right after the restart.
        frames(10);
        assertEquals(0, kart.mode);
    }

    @Test
    public void enteringAScreenOnADisabledLastRowPutsTheCursorOnTheNearestEnabledRowAbove() throws Throwable {
        run(SlipsTest.class, "cursor");
    }

    public static void cursor() throws Exception {
        // rows 0 and 1 always shown, rows 2 and 3 never (condition 1), the saved row 2
        byte[][] rows = new byte[4][];
        for (int i = 0; i < 4; i++) {
            // Byte 6 is the condition: 0 for rows 0 and 1, 1 for rows 2 and 3.
            rows[i] = new byte[] {27, -1, 27, 3, 0, 0, (byte) (i < 2 ? 0 : 1)};
        }
        Feedback.screenItems[25] = rows;
        ((byte[]) field(Feedback.class, "savedPos"))[25] = 2;
        // Rows 2 and 3 are disabled, so the search bounces from the end and lands on row 1.
        command(6, 25);
        assertEquals(25, Feedback.currentScreen);
        assertEquals(1, ((Integer) field(Feedback.class, "cursor")).intValue());
    }
}
