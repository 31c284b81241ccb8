/*
 * Loads a fixed set of sound resources into prefetched MIDP players when an instance is
 * constructed, then controls them through static methods by the same index used in soundFiles.
 * Sounds play one at a time, because play stops every player before starting the requested one,
 * and player errors are caught and printed or ignored.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{

    /**
     * Parallel to mimeTypes: entry i in both arrays describes the same sound, and i is the id
     * passed to play and stop.
     */
    static String[] soundFiles = { "att.wav","defend.wav", "menu.mid", "drop.wav" };
    static String[] mimeTypes = { "audio/x-wav","audio/x-wav", "audio/midi", "audio/x-wav" };
    /**
     * Filled by the constructor; a slot stays null if its player could not be created, and stop
     * then swallows the resulting exception.
     */
    private static Player[] players = new Player[soundFiles.length];
    static boolean sfxEnabled = true;
    static boolean musicEnabled = true;
    static VolumeControl volumeControl;
    static int volume = 100;

    /**
     * Must run before play or stop can do anything, since until then every player slot is null.
     */
    public SoundManager()
    {
        for (int i = 0; i < players.length; i++)
        {
            InputStream stream = getClass().getResourceAsStream("/sound/" + soundFiles[i]);
            try
            {
                players[i] = Manager.createPlayer(stream, mimeTypes[i]);
                players[i].realize();
                players[i].prefetch();

                // Index 2 repeats until stopped; the other sounds play once per start.
                if (i == 2)
                {
                    players[i].setLoopCount(-1); // loops forever
                }
                else
                {
                    players[i].setLoopCount(1);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void play(int id)
    {

        // When sfxEnabled is false nothing plays and nothing already playing is stopped.
        if (sfxEnabled)
        {
            stopAll();

            try
            {
                players[id].start();
            }
            catch (Exception e)
            {
            }
        }
    }

    public static final void stop(int id)
    {
        try
        {
            players[id].stop();
        }
        catch (Exception e)
        {
        }
    }

    public static final void stopOthers(int except)
    {
        for (int j = 0; j < players.length; j++)
        {
            if (j != except)
            {
                stop(j);
            }
        }
    }

    public static final void stopAll()
    {
        for (int j = 0; j < players.length; j++)
        {
            stop(j);
        }
    }

    public static final void closeAll()
    {
        // The null check is needed because close is not wrapped in a try the way stop is.
        for (int j = 0; j < players.length; j++)
        {
            if (players[j] != null)
            {
                players[j].close();
            }
        }
    }

}
