package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sound and music player over MMAPI: one Player at a time, made from "/res/N.mid".
 * Music (play with loop set) plays at the music volume, effects at the sound volume; a volume of
 * 0 starts nothing. A platform without audio makes MMAPI throw: the game goes on silent.
 */
public final class Panel
{
    /**
     * Only one Player exists at a time; the previous one is closed before a new one is made.
     */
    private Player player;

    // id of the sound started last and still held, -1 for none
    int playing = -1;

    /**
     * True while the held sound was started as music; update never releases music.
     */
    boolean looping;

    int musicVolume, soundVolume;


    /**
     * Called every frame: an effect that has played to its end is released.
     */
    public final void update()
    {
        // A player that has stopped by itself is closed; after a failed play, player is null and
        // nothing is done.
        if(playing >= 0 && !looping && player != null && player.getState() != Player.STARTED)
            stop();
    }


    public final void play(int id, boolean loop, boolean flag1)
    {
        int volume = loop ? musicVolume : soundVolume;
        // This returns before stop(), so a muted effect leaves the music playing.
        if(volume == 0)
            return;

        stop();
        // The id is kept even if creating the player fails; later calls check for a null player.
        playing = id;
        looping = loop;
        try
        {
            // A missing file gives a null stream, and the throw that follows ends up in the catch
            // below.
            player = Manager.createPlayer(getClass().getResourceAsStream("/res/" + id + ".mid"), "audio/midi");
            player.realize();
            if(loop)
                player.setLoopCount(-1);
            // MMAPI only hands out controls once a player is realized, so the volume is set after
            // realize and before start.
            setLevel(volume);
            player.start();
        }
        catch(Throwable t)
        {
            player = null;
        }
    }


    public final void stop()
    {
        if(player != null)
            player.close();

        player = null;
        playing = -1;
    }


    public final void setOptions(int music, int sound)
    {
        musicVolume = music;
        soundVolume = sound;

        if(playing >= 0)
        {
            // Only the sound being held is changed; once it is stopped at 0, raising the volume
            // later does not restart it.
            if((looping ? music : sound) == 0)
                stop();
            else
                setLevel(looping ? music : sound);
        }
    }


    private void setLevel(int volume)
    {
        // A platform without a VolumeControl returns null, and the level is then left as it is.
        VolumeControl control = player == null ? null : (VolumeControl)player.getControl("VolumeControl");
        if(control != null)
            control.setLevel(volume);
    }
}
