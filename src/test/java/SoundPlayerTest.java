/*
 * Drives SoundPlayer through play, processState, stop and playerUpdate in the order an app would,
 * then checks the player states or, with Manager mocked, the exact calls made on a Player double.
 * The settings and SoundPlayer's current player, cache and device flag are static and shared by
 * all tests, so resetSettings restores them first and stopSound releases whatever a test leaves
 * behind. Starts that may run on a thread are observed by polling currentPlayer.
 */
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.InOrder;
import org.mockito.MockedStatic;

/*
 * The jobs of SoundPlayer, called as an app calls them, on microemu-midp's real MIDI players (sound
 * goes to the file sink of stubs/asound.conf). Where this host can't show a thing, Manager is
 * mocked so that createPlayer hands out a Player double.
 */
public class SoundPlayerTest {
    /**
     * JUnit 4 builds a new test instance for each test, so each test gets its own SoundPlayer,
     * though the statics it reads are shared.
     */
    private final SoundPlayer sound = new SoundPlayer();
    /**
     * Null unless a test mocks Manager; a static mock stays registered on the thread until closed,
     * so stopSound closes it.
     */
    private MockedStatic<Manager> manager;

    @Before
    public void resetSettings() {
        // Puts every switch back to its declared default, since a test that changes a static would
        // otherwise leak into later tests.
        PlaybackSettings.toneOnly = false;
        PlaybackSettings.releaseOnPlay = false;
        PlaybackSettings.volumeLevel = -1;
        PlaybackSettings.deallocateOnRelease = false;
        PlaybackSettings.cachePlayers = false;
        PlaybackSettings.realizeBeforeStart = true;
        PlaybackSettings.prefetchBeforeStart = true;
        PlaybackSettings.registerListener = true;
        PlaybackSettings.finiteLoopCount = false;
        PlaybackSettings.oneStepPerCall = false;
        PlaybackSettings.startInThread = false;
        ToneLimits.maxNote = 127;
        ToneLimits.minNote = 0;
        ToneLimits.minDuration = 1;
        ToneLimits.maxVolume = 100;
        // Clears SoundPlayer's shared state so a player from an earlier test is neither current
        // nor reused from the cache.
        SoundPlayer.currentPlayer = null;
        SoundPlayer.playerCache.clear();
        SoundPlayer.deviceUnavailable = false;
    }

    @After
    public void stopSound() {
        // Cleared first because in tone mode stop leaves players untouched (see the tone test),
        // and a player left by the test must still be released.
        PlaybackSettings.toneOnly = false;
        sound.stop();
        sound.processState();
        // Closed only after stop has run, so the release reaches the same double the test used.
        if (manager != null) manager.close();
    }

    /**
     * Any createPlayer call returns this one mock, so repeated plays in a test reuse it and call
     * counts add up across plays.
     */
    private Player playerDouble() {
        Player player = mock(Player.class);
        manager = mockStatic(Manager.class);
        manager.when(() -> Manager.createPlayer(any(), anyString())).thenReturn(player);
        return player;
    }

    private Player current() {
        return (Player) SoundPlayer.currentPlayer;
    }

    /**
     * Polls up to 100 times at 20 ms, about two seconds, for a started player other than old; on
     * timeout it returns whatever is current and the caller's assertion fails.
     */
    private Player waitForStartAfter(Player old) throws InterruptedException {
        for (int i = 0; i < 100 && (current() == null || current() == old
                || current().getState() != Player.STARTED); i++) Thread.sleep(20);
        return current();
    }

    /**
     * The do-while always makes at least one call and stops at 5; for example it returns 1 when
     * the first processState sets a current player.
     */
    private int callsUntilStart(String name) {
        sound.play(name, false);
        int calls = 0;
        do {
            sound.processState();
        } while (++calls < 5 && current() == null);
        return calls;
    }

    @Test
    public void playsOneSoundAtATimeAndDropsAMissingOne() {
        sound.play("/tune.mid", false);
        sound.processState();
        Player first = current();
        assertEquals(Player.STARTED, first.getState());
        // A missing resource is expected to close the playing player and leave none current, while
        // a later play still works.
        sound.play("/missing.mid", false);
        sound.processState();
        assertNull(current());
        assertEquals(Player.CLOSED, first.getState());
        sound.play("/chime.mid", false);
        sound.processState();
        assertEquals(Player.STARTED, current().getState());
    }

    @Test
    public void loopingSoundComesBackWhenTheDeviceDoesInlineOrOnAThread() throws Exception {
        // The same scenario runs inline and then on a thread; the stop at the end gives the second
        // round a clean start.
        for (boolean inThread : new boolean[] {false, true}) {
            PlaybackSettings.startInThread = inThread;
            sound.play("/tune.mid", true);
            sound.processState();
            Player first = waitForStartAfter(null);
            // Losing and regaining the device on a looping sound should make processState start a
            // new player, not restart the old one.
            sound.playerUpdate(first, "deviceUnavailable", null);
            sound.playerUpdate(first, "deviceAvailable", null);
            sound.processState();
            Player again = waitForStartAfter(first);
            assertNotSame(first, again);
            assertEquals(Player.STARTED, again.getState());
            sound.stop();
            sound.processState();
        }
    }

    @Test
    public void stopReleasesTheCurrentPlayer() {
        sound.play("/tune.mid", true);
        sound.processState();
        Player player = current();
        sound.stop();
        sound.processState();
        assertNull(current());
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void toneOnlyPlaysOneOfTwoTonesAndTouchesNoPlayer() {
        manager = mockStatic(Manager.class);
        PlaybackSettings.toneOnly = true;
        sound.play("a", false); // odd hash
        sound.play("b", true); // even hash
        manager.verify(() -> Manager.playTone(40, 200, 80));
        manager.verify(() -> Manager.playTone(50, 120, 70));
        sound.stop();
        sound.processState();
        // With no player and tone mode on, this update must not set deviceUnavailable or move
        // state from -1.
        sound.playerUpdate(null, "deviceUnavailable", null);
        manager.verify(() -> Manager.createPlayer(any(), anyString()), never());
        assertEquals(-1, sound.state);
        assertFalse(SoundPlayer.deviceUnavailable);
    }

    @Test
    public void toneIsClampedToToneLimitsAndItsFailureSwallowed() {
        manager = mockStatic(Manager.class);
        // Every tone throws, so the test passes only if play swallows the failure.
        manager.when(() -> Manager.playTone(anyInt(), anyInt(), anyInt())).thenThrow(new MediaException("busy"));
        PlaybackSettings.toneOnly = true;
        // With these limits the note is capped at 30, the duration raised to 300 and the volume
        // capped at 60.
        ToneLimits.maxNote = 30;
        ToneLimits.minDuration = 300;
        ToneLimits.maxVolume = 60;
        sound.play("a", false);
        manager.verify(() -> Manager.playTone(30, 300, 60));
        // The expected 55 shows that the lower bound wins when minNote is above maxNote.
        ToneLimits.minNote = 55;
        sound.play("b", false);
        manager.verify(() -> Manager.playTone(55, 300, 60));
    }

    @Test
    public void startAppliesTheSwitchesAndLoopCount() throws Exception {
        Player player = playerDouble();
        sound.play("/tune.mid", false);
        sound.processState();
        InOrder order = inOrder(player);
        order.verify(player).realize();
        order.verify(player).prefetch();
        order.verify(player).addPlayerListener(sound);
        order.verify(player).setLoopCount(1);
        order.verify(player).start();
        sound.playerUpdate(player, "deviceAvailable", null); // a single pass is not replayed
        sound.processState();
        verify(player, times(1)).start();
        sound.play("/tune.mid", true);
        sound.processState();
        // A looping play sets -1, while finiteLoopCount replaces it with 999.
        verify(player).setLoopCount(-1);
        PlaybackSettings.finiteLoopCount = true;
        PlaybackSettings.realizeBeforeStart = false;
        PlaybackSettings.prefetchBeforeStart = false;
        PlaybackSettings.registerListener = false;
        sound.play("/tune.mid", true);
        sound.processState();
        verify(player).setLoopCount(999);
        // Counts stay at 2 because the third play, made with the three switches off, skips
        // realize, prefetch and the listener.
        verify(player, times(2)).realize();
        verify(player, times(2)).prefetch();
        verify(player, times(2)).addPlayerListener(sound);
    }

    @Test
    public void cachedPlayerIsReusedAndOneStepPerCallTakesAStepACall() {
        PlaybackSettings.cachePlayers = true;
        assertEquals(1, callsUntilStart("/tune.mid"));
        Player tune = current();
        sound.stop();
        sound.processState();
        // With caching, stop leaves the player PREFETCHED instead of closed, and the next play
        // returns the same instance in one call.
        assertEquals(Player.PREFETCHED, tune.getState());
        assertEquals(1, callsUntilStart("/tune.mid"));
        assertSame(tune, current());
        PlaybackSettings.oneStepPerCall = true;
        // One step per call takes 3 calls for a new player and 2 for the cached one.
        assertEquals(3, callsUntilStart("/chime.mid"));
        Player chime = current();
        assertEquals(2, callsUntilStart("/chime.mid"));
        assertSame(chime, current());
        PlaybackSettings.releaseOnPlay = true;
        // releaseOnPlay drops the current player inside play itself, before any processState.
        sound.play("/tune.mid", false);
        assertNull(current());
    }

    @Test
    public void aStartOnAThreadGivesWayToALaterStopOrPlay() throws Exception {
        Player player = playerDouble();
        PlaybackSettings.startInThread = true;
        synchronized (sound) { // the start thread waits for the app's calls
            sound.play("/tune.mid", true);
            sound.processState();
            // Holding the lock keeps the thread from starting, so this stop arrives first and the
            // player is expected to be closed and never started.
            sound.stop();
            sound.processState();
        }
        Thread.sleep(200);
        verify(player, never()).start();
        verify(player).close();
        // The first start throws and the next succeeds, so the later processState is expected to
        // bring a second start call.
        doThrow(new MediaException("unsupported")).doNothing().when(player).start();
        synchronized (sound) {
            sound.play("/tune.mid", false);
            sound.processState();
            sound.play("/chime.mid", false);
        }
        Thread.sleep(200);
        sound.processState();
        Thread.sleep(200);
        verify(player, times(2)).start();
    }

    @Test
    public void releaseDropsTheVolumeDeallocatesAndClosesUnlessCached() throws Exception {
        Player player = playerDouble();
        VolumeControl volume = mock(VolumeControl.class);
        when(player.getControl("javax.microedition.media.control.VolumeControl")).thenReturn(volume);
        PlaybackSettings.volumeLevel = 70;
        PlaybackSettings.deallocateOnRelease = true;
        sound.play("/tune.mid", false);
        sound.processState();
        sound.stop();
        sound.processState();
        // The volume is set before start and dropped to 0 before stop, deallocate and close.
        InOrder order = inOrder(player, volume);
        order.verify(volume).setLevel(70);
        order.verify(player).start();
        order.verify(volume).setLevel(0);
        order.verify(player).stop();
        order.verify(player).deallocate();
        order.verify(player).close();
        // With caching the second release stops the player but leaves the close count at 1.
        PlaybackSettings.cachePlayers = true;
        sound.play("/tune.mid", false);
        sound.processState();
        sound.stop();
        sound.processState();
        verify(player, times(2)).stop();
        verify(player, times(1)).close();
    }

    @Test
    public void startFailuresWaitForTheDeviceRetryOrDrop() throws Exception {
        Player player = playerDouble();
        // After a "device error" the second processState makes no retry and the player is closed
        // until deviceAvailable brings one more start.
        doThrow(new MediaException("device error")).doNothing().when(player).start();
        sound.play("/tune.mid", false);
        sound.processState();
        sound.processState();
        verify(player, times(1)).start();
        verify(player).close(); // a player that failed to start is not left open
        sound.playerUpdate(player, "deviceAvailable", null);
        sound.processState();
        verify(player, times(2)).start();
        assertSame(player, current());
        // A "Player.start failed" is expected to be retried on the next processState without a
        // device event, taking starts from 2 to 4.
        doThrow(new MediaException("Player.start failed")).doNothing().when(player).start();
        sound.play("/tune.mid", false);
        sound.processState();
        sound.processState();
        verify(player, times(4)).start();
        // An "unsupported" failure is tried once, taking starts to 5, and then dropped with no
        // current player.
        doThrow(new MediaException("unsupported")).when(player).start();
        sound.play("/tune.mid", false);
        sound.processState();
        sound.processState();
        verify(player, times(5)).start();
        assertNull(current());
    }
}
