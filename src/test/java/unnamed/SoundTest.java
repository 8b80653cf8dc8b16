package unnamed;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * SoundManager's rules on players that report their stops as the MMAPI says; this machine has no
 * sound device for MicroEmulator's own.
 */
public class SoundTest {

    /**
     * Each start records the media time it began at, then moves the time on by 100. A restart from
     * 0 is seen as startedAt 0 after an earlier start. stop reports STOPPED to the listener at
     * once, so a listener must be added first; only the last one added is kept.
     */
    static final class FakePlayer implements Player {
        PlayerListener listener;
        int starts;
        int stops;
        long mediaTime;
        long startedAt;

        public void start() {
            starts++;
            startedAt = mediaTime;
            mediaTime += 100;
        }

        public void stop() {
            stops++;
            listener.playerUpdate(this, PlayerListener.STOPPED, null);
        }

        public void addPlayerListener(PlayerListener l) {
            listener = l;
        }

        public void realize() {}
        public void prefetch() {}
        public void deallocate() {}
        public void close() {}
        public long setMediaTime(long t) { return mediaTime = t; }
        public long getMediaTime() { return mediaTime; }
        public int getState() { return PREFETCHED; }
        public long getDuration() { return 0; }
        public String getContentType() { return "audio/midi"; }
        public void setLoopCount(int count) {}
        public void removePlayerListener(PlayerListener l) {}
        public Control[] getControls() { return new Control[0]; }
        public Control getControl(String type) { return null; }
    }

    /** Puts fake players with the priorities in the manager's slots. */
    static FakePlayer[] fakePlayers(SoundManager sounds, int[] priorities) {
        FakePlayer[] players = new FakePlayer[priorities.length];
        // Replaces the manager's slots and uses the priority array as given. m_iPlaying of -1
        // means nothing is playing.
        sounds.m_aPlayers = new Player[priorities.length];
        for (int i = 0; i < players.length; i++) {
            players[i] = new FakePlayer();
            players[i].addPlayerListener(sounds);
            sounds.m_aPlayers[i] = players[i];
        }
        sounds.m_iPriorities = priorities;
        sounds.m_iPlaying = -1;
        return players;
    }

    @Test
    public void priorityDecidesAndThePlayingOneStopsFirst() {
        SoundManager sounds = new SoundManager(null, null);
        FakePlayer[] players = fakePlayers(sounds, new int[]{1, 2, 1});
        // Slot 1 has priority 2, above slots 0 and 2.
        sounds.play(1, 0);
        sounds.play(0, 0);
        // a lower priority does not cut in
        assertEquals(0, players[0].starts);
        assertEquals(0, players[1].stops);
        sounds.play(1, 0);
        assertEquals(1, players[1].stops);
        // Playing the sound that is on stops it and starts it again.
        assertEquals(2, players[1].starts);
        // the cut-off sound plays again from its start, not from where it stopped
        assertEquals(0, players[1].startedAt);
        // END_OF_MEDIA clears m_fActive, so the priority-1 slot 2 may start.
        sounds.playerUpdate(players[1], PlayerListener.END_OF_MEDIA, null);
        assertFalse(sounds.m_fActive);
        sounds.play(2, 0);
        assertEquals(1, players[2].starts);

        // a slot whose file did not load is passed over, and so is everything with sound off
        sounds.m_aPlayers[0] = null;
        // Must not fail on the null slot.
        sounds.play(0, 0);
        sounds.m_fMusic = false;
        sounds.play(1, 0);
        // With m_fMusic off, slot 1 does not start; starts stays at 2.
        assertEquals(2, players[1].starts);
    }
}
