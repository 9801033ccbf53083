package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

/** Options and race events reach the sound player (Panel) through Feedback. */
public class SoundTest {

    @BeforeClass
    public static void startGame() throws Throwable {
        // SOUNDDEFAULTOFF at 0 leaves the sound on at boot, which the title music check needs.
        boot("SOUNDDEFAULTOFF: 0");
    }

    @Test
    public void musicAndEffectsFollowTheOptionsAndTheRace() throws Throwable {
        run(SoundTest.class, "sounds");
    }

    public static void sounds() throws Exception {
        Panel panel = (Panel) field(Feedback.class, "sound");
        // the title music after boot, at the music volume
        assertEquals(8, panel.playing);
        assertTrue(panel.looping);
        assertEquals(50, panel.musicVolume);
        // Command 18 with 1 toggles the music: this call mutes and stops it, the next restores
        // track 8.
        command(18, 1);
        assertEquals(0, panel.musicVolume);
        assertEquals(-1, panel.playing);
        command(18, 1);
        assertEquals(8, panel.playing);
        // the race stops the music; its effects play at the sound volume, a crash vibrates instead
        // when vibration is on
        command(14, 0);
        command(7, 0);
        command(8, 0);
        // A playing value of -1 means nothing plays.
        assertEquals(-1, panel.playing);
        Feedback.playSoundEffect(9);
        assertEquals(9, panel.playing);
        assertFalse(panel.looping);
        Feedback.stateArray[4] = 1;
        Feedback.playSoundEffect(10);
        // Still 9: with stateArray[4] at 1, effect 10 does not start.
        assertEquals(9, panel.playing);
        Feedback.stateArray[4] = 0;
        Feedback.playSoundEffect(10);
        assertEquals(10, panel.playing);
        // pausing stops what plays; with the sound off no effect starts
        GameEngine.pause();
        assertEquals(-1, panel.playing);
        // Argument 3 drops the sound volume to 0, as 1 does the music volume.
        command(18, 3);
        assertEquals(0, panel.soundVolume);
        Feedback.playSoundEffect(12);
        assertEquals(-1, panel.playing);
    }
}
