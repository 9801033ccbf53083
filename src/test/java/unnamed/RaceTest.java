package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

/** Races driven frame by frame with the phone's keys, from the level page to the result. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    /**
     * The tests share one running game and build on each other's state, so they run in name order.
     */
    @BeforeClass
    public static void startGame() throws Throwable {
        bootInEnglish();
    }

    /**
     * Starts a level from its page and turns the throttle on (fire toggles it). The race waits for
     * a key held down, and the first update may only end the switch to it, so fire is held until
     * the race takes it.
     */
    static Kart race(int level) throws Exception {
        command(7, level);
        command(8, 0);
        // Screen state 2 is the race.
        assertEquals(2, Feedback.screenState);
        GameCanvas canvas = (GameCanvas) GameEngine.canvas;
        canvas.keyPressed(FIRE);
        // At most 20 frames; throttleOn is private and is read through reflection.
        for (int f = 0; f < 20 && !((Boolean) field(Camera.class, "throttleOn")).booleanValue(); f++) {
            frames(1);
        }
        canvas.keyReleased(FIRE);
        frames(2);
        return Camera.player;
    }

    /** Rides on, the next trick key as the kart flies free on each jump, up to the result. */
    static int rideToResult(int[] tricks) throws Exception {
        Kart kart = Camera.player;
        int done = 0;
        boolean flying = false;
        // At most 1500 frames; the loop stops as soon as the race screen is left.
        for (int f = 0; f < 1500 && Feedback.screenState == 2; f++) {
            frames(1);
            // isStable is false while airborne; flying lets each jump get one trick key, and
            // landing frees the next.
            if (kart.isStable()) {
                flying = false;
            } else if (!flying && done < tricks.length) {
                flying = true;
                // key() itself takes four frames.
                key(tricks[done++]);
            }
        }
        assertEquals(1, Feedback.screenState);
        return Feedback.currentScreen;
    }

    static int x(Kart kart) throws Exception {
        return ((int[][]) field(Kart.class, kart, "points"))[0][0];
    }

    @Test
    public void a_ridingBoostTricksCrashAndHud() throws Throwable {
        run(RaceTest.class, "riding");
    }

    public static void riding() throws Exception {
        // a booster (bit 17) chosen on the upgrades screen for the first world: one charge
        command(7, 0);
        command(13, 17);
        Kart kart = race(0);
        assertEquals(200, kart.config[12]);
        assertEquals(1, kart.boostsLeft);
        int start = x(kart);
        frames(40);
        assertTrue(x(kart) > start);
        assertTrue(kart.raceStarted);
        assertTrue(kart.clock > 0);
        // UP uses the charge.
        key(UP);
        assertEquals(0, kart.boostsLeft);
        // a trick in the air (3) counts on landing and earns a charge
        rideUntilAirborne(kart);
        key(Canvas.KEY_NUM3);
        frames(40);
        assertEquals(1, kart.frameStats[7]);
        assertEquals(1, kart.boostsLeft);
        // leaning back (4) at speed flips the kart: a crash, and the race goes on 25 frames later
        GameCanvas canvas = (GameCanvas) GameEngine.canvas;
        canvas.keyPressed(Canvas.KEY_NUM4);
        // The loop stops once mode 11, the crash, is reached; the cap is 300 frames.
        for (int f = 0; f < 300 && kart.mode != 11; f++) {
            frames(1);
        }
        canvas.keyReleased(Canvas.KEY_NUM4);
        assertEquals(11, kart.mode);
        // 30 frames is more than the 25 the crash lasts.
        frames(30);
        assertEquals(0, kart.mode);
        assertTrue(kart.stepTimer < 0);
        // throttle off, then 8 brakes and reverses
        key(FIRE);
        canvas.keyPressed(Canvas.KEY_NUM8);
        frames(40);
        // After 40 frames of braking, 20 more frames must take the kart back.
        int back = x(kart);
        frames(20);
        canvas.keyReleased(Canvas.KEY_NUM8);
        assertTrue(x(kart) < back);
        // the HUD timer shows the race counter as minutes, seconds and hundredths
        int[] digits = (int[]) field(Camera.class, "digitPairs");
        frames(1);
        // Only the two seconds digits are compared, e.g. 1 and 2 give 12000 ms; the allowed 1000
        // ms covers the hundredths and the frame between them, and the check holds only under a
        // minute.
        int shown = (digits[2] * 10 + digits[3]) * 1000;
        assertTrue(Math.abs(GameEngine.toSeconds(kart.clock) * 1000 - shown) <= 1000);
    }

    static void rideUntilAirborne(Kart kart) throws Exception {
        for (int f = 0; f < 400 && kart.isStable(); f++) {
            frames(1);
        }
        assertFalse(kart.isStable());
    }

    @Test
    public void b_lapWinsAMedalKeepsTheScoreAndPaysTheReward() throws Throwable {
        run(RaceTest.class, "lap");
    }

    public static void lap() throws Exception {
        // This resets the first world's choice made in a_, so the booster is not chosen.
        Feedback.stateArray[9] = 0x11011;
        race(0);
        // Screen 8 follows a race that is won; 9 follows one that failed.
        assertEquals(8, rideToResult(new int[0]));
        // one lap on the throttle alone: silver (500 frames), not gold (380)
        assertEquals("Medal: Silver", ResourceManager.getText(8));
        assertEquals(2, Feedback.getStatValue(0));
        int score = ((int[]) field(Feedback.class, "scores"))[0];
        // Scores are in 60ths of a frame, e.g. a 450-frame lap scores 27000.
        assertTrue(score > 380 * 60 && score <= 500 * 60);
        assertEquals(score, stored("nrkhis", 0));
        assertEquals(150, Feedback.stateArray[19]);
        // pending: the levels opened by the reward, then the level page
        command(16, 0);
        assertEquals(12, Feedback.currentScreen);
        command(16, 0);
        assertEquals(2, Feedback.currentScreen);
    }

    @Test
    public void c_countdownEndsWhenTheTimeIsUpAndItsAchievementComesFirst() throws Throwable {
        run(RaceTest.class, "countdown");
    }

    public static void countdown() throws Exception {
        Kart kart = race(1);
        frames(40);
        assertTrue(kart.raceStarted);
        // The countdown starts under 45000 and falls; setting it to 120 ends the race soon.
        assertTrue(kart.clock < 45000);
        kart.clock = 120;
        assertEquals(8, rideToResult(new int[0]));
        assertEquals("Medal: Bronze", ResourceManager.getText(8));
        // level 1 earns achievement 1 (Sport engine) at one star, shown before the rest
        assertTrue((Feedback.stateArray[8] & 1 << 1) != 0);
        command(16, 0);
        assertEquals(10, Feedback.currentScreen);
        command(16, 0);
        assertEquals(12, Feedback.currentScreen);
        command(16, 0);
        assertEquals(2, Feedback.currentScreen);
    }

    @Test
    public void d_sprintEndsAtTheEndLineWithTheForcedUpgrades() throws Throwable {
        run(RaceTest.class, "sprint");
    }

    public static void sprint() throws Exception {
        Feedback.stateArray[19] = 200;
        Kart kart = race(2);
        // forced set 0: Sport engine (top speed 7000) and Trail tyres (grip 560)
        assertEquals(7000, kart.config[8]);
        assertEquals(560, kart.config[11]);
        assertEquals(8, rideToResult(new int[0]));
    }

    @Test
    public void e_trickLevelsFailWithoutTheirTricksAndWinWithThem() throws Throwable {
        run(RaceTest.class, "tricks");
    }

    public static void tricks() throws Exception {
        Feedback.stateArray[19] = 400;
        race(4);
        // Without tricks, level 4 fails on screen 9, and the goal names the trick with text 132.
        assertEquals(9, rideToResult(new int[0]));
        assertEquals("Goal: " + ResourceManager.getText(125 + 7), ResourceManager.getText(9));
        assertEquals(0, Feedback.getStatValue(4));
        race(4);
        // Keys 3 and then 9 on two jumps win it with two stars.
        assertEquals(8, rideToResult(new int[] {Canvas.KEY_NUM3, Canvas.KEY_NUM9}));
        assertEquals(2, Feedback.getStatValue(4));
        // type 5: one trick of the list missing fails
        race(5);
        assertEquals(9, rideToResult(new int[] {Canvas.KEY_NUM3}));
    }

    @Test
    public void f_betterScoreIsARecordAndStarsNeverFall() throws Throwable {
        run(RaceTest.class, "record");
    }

    public static void record() throws Exception {
        int[] scores = (int[]) field(Feedback.class, "scores");
        // 900 frames is slower than any lap here, so the next lap is a record.
        scores[0] = 900 * 60;
        race(0);
        assertEquals(8, rideToResult(new int[0]));
        assertTrue(scores[0] < 900 * 60);
        command(16, 0);
        assertEquals(11, Feedback.currentScreen);
        // a worse result keeps both the score and the stars
        int best = scores[0];
        // A worse score by 600 leaves the best as it is, and one star does not replace two.
        Feedback.setScore(0, best + 600, true);
        assertEquals(best, scores[0]);
        assertFalse(Feedback.unlockItem(0, 1));
        assertEquals(2, Feedback.getStatValue(0));
    }

    @Test
    public void g_endlessLevelKeepsEachLapAndRidesOn() throws Throwable {
        run(RaceTest.class, "endless");
    }

    public static void endless() throws Exception {
        // Bit 22 opens the bonus levels, level 50 among them.
        Feedback.stateArray[8] |= 0x400000;
        Kart kart = race(50);
        int[] scores = (int[]) field(Feedback.class, "scores");
        for (int f = 0; f < 900 && scores[50] == 0; f++) {
            frames(1);
        }
        // The lap is kept while the race keeps going.
        assertTrue(scores[50] > 0);
        frames(30);
        assertEquals(2, Feedback.screenState);
        assertTrue(kart.raceStarted);
    }

    @Test
    public void h_softKeysPauseAndShowGoalsAndHidingPauses() throws Throwable {
        run(RaceTest.class, "pauseAndGoals");
    }

    public static void pauseAndGoals() throws Exception {
        race(5);
        frames(20);
        key(LEFT_SOFT);
        assertEquals(16, Feedback.currentScreen);
        key(FIRE);
        assertEquals(2, Feedback.screenState);
        // the phone hiding the game pauses it too
        GameEngine.pause();
        assertEquals(16, Feedback.currentScreen);
        key(DOWN);
        key(FIRE);
        assertEquals(2, Feedback.screenState);
        // After the pause the race waits for a key again before it restarts.
        assertFalse(Camera.player.raceStarted);
        // the goals of a type-5 level: the tricks still missing
        key(RIGHT_SOFT);
        assertEquals(15, Feedback.currentScreen);
        assertTrue(ResourceManager.getText(198).indexOf(ResourceManager.getText(125 + 8)) >= 0);
        key(LEFT_SOFT);
        assertEquals(2, Feedback.screenState);
        key(LEFT_SOFT);
        command(6, 2);
        assertEquals(1, Feedback.screenState);
        assertEquals(2, Feedback.currentScreen);
    }

    @Test
    public void i_allLevelsStarredOpensTheNewWorldEvent() throws Throwable {
        run(RaceTest.class, "newWorld");
    }

    public static void newWorld() throws Exception {
        // Bits 22 and 23 are cleared so that the new world event can set bit 22 again.
        Feedback.stateArray[8] &= ~0xc00000;
        for (int level = 1; level < 50; level++) {
            // Level 0 already has stars from the earlier tests, so this gives every level a star.
            Feedback.unlockItem(level, 1);
        }
        command(7, 0);
        command(16, 0);
        // Screens 10 and 12 waiting in between are skipped until screen 13 comes up.
        while (Feedback.currentScreen == 10 || Feedback.currentScreen == 12) {
            command(16, 0);
        }
        assertEquals(13, Feedback.currentScreen);
        assertTrue((Feedback.stateArray[8] & 0x400000) != 0);
    }

    @Test
    public void j_mashedTrickKeyStillEndsTheLap() throws Throwable {
        run(RaceTest.class, "mashedTricks");
    }

    public static void mashedTricks() throws Exception {
        race(4);
        // key 3 every four frames, on the ground and in the air: each trick's label drains before
        // the next trick ends, and the lap ends
        for (int f = 0; f < 900 && Feedback.screenState == 2; f++) {
            key(Canvas.KEY_NUM3);
        }
        assertEquals(1, Feedback.screenState);
    }
}
