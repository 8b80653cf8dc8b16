/*
 * Plays short numbered sound resources one at a time and vibrates the display. load builds one
 * prefetched player per id, trying a MIDI file first and then a WAV file. play stops the current
 * sound unless it has higher priority, waits for the stop, then starts the new one from the
 * beginning. playerUpdate, registered on each player, clears m_fActive for the current player and
 * wakes the waiting play call, rebuilding that player on error. Play-state changes happen under
 * the instance lock.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager
    implements PlayerListener
{

    public SoundManager(GameMIDletSMITH midlet, Hud hud)
    {
        // Music and vibration start enabled.
        m_fMusic = true;
        m_fVibrate = true;
        this.midlet = midlet;
    }

    /**
     * midis and priorities are index-aligned and must be equally long, since play reads priorities
     * by sound index.
     */
    public final void load(int midis[], int priorities[])
    {
        m_aPlayers = new Player[midis.length];
        m_aIDS = midis;
        m_iPriorities = priorities;
        isWav = new int[midis.length];

        for(int i = 0; i < midis.length; i++)
        {
            createPlayer(i);
        }

        // -1 with m_fActive false means nothing plays; play reads priorities[m_iPlaying] only when
        // m_fActive is true, so -1 is never an index there.
        m_iPlaying = -1;
        m_fActive = false;
        
    }

    public final void play(int index, int priority)
    {
        // A slot whose MIDI and WAV both failed is null and is skipped; m_fMusic off mutes every
        // sound.
        if(m_aPlayers[index] == null)
            return;
        if(!m_fMusic)
            return;
        synchronized(this)
        {
            try
            {
                // Stop waits until playerUpdate reports the stop and calls notifyAll, so the next
                // start does not overlap the old player; a player that reports no stop is waited
                // on for 250 ms at most.
                if(m_fActive)
                {
                    // a playing sound of higher priority is not interrupted
                    if(m_iPriorities[m_iPlaying] > m_iPriorities[index])
                        return;
                    // Equal priority replaces the current sound.
                    m_aPlayers[m_iPlaying].stop();
                    super.wait(250L);
                }
                if(m_iPlaying != index)
                    m_iPlaying = index;
                // a stopped player resumes where it stopped, so each sound is rewound first
                m_aPlayers[m_iPlaying].setMediaTime(0L);
                m_aPlayers[m_iPlaying].start();
                m_fActive = true;
            }
            catch(Exception exception)
            {
                // Any failure, including an interrupted wait, leaves m_fActive false.
                exception.printStackTrace();
                m_fActive = false;
            }
        }
    }

    public final void vibrate(int millis)
    {
        // Disabled vibration does nothing; any exception from the display is ignored.
        if(!m_fVibrate)
            return;
        try
        {
            Display display = Display.getDisplay(midlet);
            display.vibrate(millis);
        }
        catch(Exception exception) { }
        
    }

    public final void stop()
    {
        synchronized(this)
        {
            try
            {
                if(m_fActive)
                    m_aPlayers[m_iPlaying].stop();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            // Cleared even when stop throws, so the next play starts without waiting.
            m_fActive = false;
        }
    }

    public final void playerUpdate(Player player, String state, Object eventData)
    {
        if(state == STOPPED || state == "stoppedAtTime" || state == END_OF_MEDIA || state == DEVICE_UNAVAILABLE)
        {
            synchronized(this)
            {
                try
                {
                    // Events from other players only wake waiters; with m_iPlaying at -1 the
                    // lookup throws and the catch absorbs it.
                    if(player == m_aPlayers[m_iPlaying])
                        m_fActive = false;
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                super.notifyAll();
            }
            return;
        }
        if(state == ERROR)
        {
            synchronized(this)
            {
                try
                {
                    if(player == m_aPlayers[m_iPlaying])
                    {
                        m_fActive = false;
                        // A player that reports an error is closed and rebuilt so its slot can play
                        // again.
                        player.close();
                        createPlayer(m_iPlaying);
                    }
                }
                catch(Exception exception1)
                {
                    exception1.printStackTrace();
                }
                super.notifyAll();
            }
            return;
        } else
        {
            return;
        }
    }

    private void createPlayer(int player)
    {
        try
        {
            // Player creation waits in 100 ms steps while the splash screen's notShown flag is
            // set.
            while(midlet.splashScreen.notShown)
            {
                synchronized(this)
                {
                    try
                    {
                        wait(100L);
                    }
                    catch(Exception exception1) { }
                }
            }
            // Resource names are the id with a slash and extension, e.g. id 12 reads "/12.mid".
            m_aPlayers[player] = Manager.createPlayer(getClass().getResourceAsStream("/" + m_aIDS[player] + ".mid"), "audio/midi");
            
            m_aPlayers[player].prefetch();
            // Records the loaded format: 0 for MIDI, 1 for WAV.
            isWav[player] = 0;
            m_aPlayers[player].addPlayerListener(this);
            
        }
        catch(Exception exception)
        {
            // fall back to a wave file of the same id
            exception.printStackTrace();
            // A half-built player is closed before the WAV retry.
            if(m_aPlayers[player] != null)
                m_aPlayers[player].close();
            m_aPlayers[player] = null;
            try
            {
                m_aPlayers[player] = Manager.createPlayer(getClass().getResourceAsStream("/" + m_aIDS[player] + ".wav"), "audio/x-wav");
                
                m_aPlayers[player].prefetch();
                isWav[player] = 1;
                m_aPlayers[player].addPlayerListener(this);
                
            }
            catch(Exception exception1)
            {
                // With both formats failed the slot stays null, which play checks.
                m_aPlayers[player] = null;
                exception1.printStackTrace();
            }
        }
    }

    public Player m_aPlayers[];
    public int m_aIDS[];
    public int m_iPriorities[];
    public boolean m_fMusic;
    public boolean m_fVibrate;
    private final GameMIDletSMITH midlet;
    public int isWav[];
    /**
     * Index of the sound last started, -1 until the first play.
     */
    public int m_iPlaying;
    /**
     * True from a start until a stop event, stop or failure.
     */
    public boolean m_fActive;
}
