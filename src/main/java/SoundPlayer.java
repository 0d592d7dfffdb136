/*
 * Plays bundled audio resources through the MIDP media API, or short fixed tones when
 * PlaybackSettings.toneOnly is set. play and stop only record a request in source, loop, state and
 * stopRequested, and the actual work happens when processState is called repeatedly. That call
 * releases the previous player, creates or reuses a cached player, and starts it either inline or
 * on a new thread. The static currentPlayer holds the single active player, so starting a sound
 * stops the last one. As a PlayerListener, playerUpdate tracks device availability and requeues
 * the remembered replayName.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener  {
    private String source = null;
    private boolean loop;

    /**
     * Set by stop and consumed by the next processState, which releases the current player before
     * handling any new source.
     */
    private boolean stopRequested = false;
    public static boolean deviceUnavailable = false;
    /**
     * Typed as Object and cast to Player in releasePlayer; null whenever no player is active.
     */
    static Object currentPlayer = null;
    /**
     * Keyed by resource path and used only when PlaybackSettings.cachePlayers is set, so a player
     * is reused instead of recreated.
     */
    static Hashtable playerCache = new Hashtable();
    /**
     * After a player starts, state becomes 2, which processState's default case ignores until play
     * resets it to 0.
     */
    int state = -1; //-1=idle, 0=release previous player, 1=create new
    private String replayName = null; //replay this file when playback resumes or ends
    private boolean playOnce = false;
    /**
     * Cleared by device error messages or a deviceUnavailable event; while false, processState
     * returns early and leaves source pending.
     */
    private boolean deviceAvailable = true;

    // Plays a tone, clamped to the device limits.
    private static void playTone(int note, int duration, int volume) {
        // Each bound is applied on its own: duration has only a lower bound and volume only an
        // upper bound.
        if (note > ToneLimits.maxNote) {
            note = ToneLimits.maxNote;
        }
        if (note < ToneLimits.minNote) {
            note = ToneLimits.minNote;
        }
        if (duration < ToneLimits.minDuration) {
            duration = ToneLimits.minDuration;
        }
        if (volume > ToneLimits.maxVolume) {
            volume = ToneLimits.maxVolume;
        }
        try {
            // Exceptions are swallowed so a failed tone never reaches the caller.
            Manager.playTone(note, duration, volume);
        } catch (Exception e) {
        }
    }

    public final synchronized void play(String file, boolean loop) {
        // In tone mode the parity of the file name's hash picks one of two fixed tones, and no
        // player or state is touched.
        if (PlaybackSettings.toneOnly) //pseudo tone set
        {
            if (file.hashCode() % 2 != 0)
                playTone(40, 200, 80);
            else playTone(50, 120, 70);
            return;
        }
        if (PlaybackSettings.releaseOnPlay) {
            releasePlayer();
        }
        source = file;
        replayName = null;
        // State 0 makes the next processState release the old player first, then create the new
        // one.
        state = 0;
        this.loop = loop;
    }

    public final synchronized void stop() {
        if (PlaybackSettings.toneOnly) return;
        replayName = null;
        source = null;
        stopRequested = true;
    }

    private static void releasePlayer() {
        if (currentPlayer == null) {
            return;
        }
        try {
            Player player = (Player) currentPlayer;
            // When a volume level is configured, the volume is dropped to 0 before stopping.
            if (PlaybackSettings.volumeLevel != -1) //reset volume
            {
                try {
                    VolumeControl vc;
                    if ((vc = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl")) != null)
                        vc.setLevel(0);
                }
                catch (Exception ex) {
                    System.out.println(ex.toString());
                }
            }
            player.stop();
            if (PlaybackSettings.deallocateOnRelease) {
                player.deallocate();
            }
            // A cached player stays open in playerCache for reuse. currentPlayer is cleared either
            // way, and also in the catch, so a failing player is not released again.
            if (!PlaybackSettings.cachePlayers)
                player.close();
            currentPlayer = null;
        } catch (Throwable t) {
            currentPlayer = null;
            t.printStackTrace();
        }
    }

    private void startPlayer(Player player, boolean loop, String source) throws Exception {
        if (PlaybackSettings.realizeBeforeStart) player.realize();
        if (PlaybackSettings.prefetchBeforeStart) player.prefetch();
        if (PlaybackSettings.registerListener) player.addPlayerListener(this);
        // playOnce forces a single pass. Otherwise looping uses 999 or -1, which means indefinite
        // in MMAPI, depending on finiteLoopCount.
        if (playOnce)
            player.setLoopCount(1);
        else
            player.setLoopCount(loop ? (PlaybackSettings.finiteLoopCount ? 999 : -1) : 1);
        // Remembering the looping source lets playerUpdate restart it when the device becomes
        // available again.
        if (loop)
            replayName = source;
        else
            replayName = null;
        if (PlaybackSettings.volumeLevel != -1) {
            try {
                VolumeControl vc;
                if ((vc = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl")) != null) {
                    System.out.println("volume" + PlaybackSettings.volumeLevel);
                    vc.setLevel(PlaybackSettings.volumeLevel);
                }
            }
            catch (Exception ex) {
                System.out.println(ex.toString());
            }
        }
        player.start();
        // An inline start sets currentPlayer only after start returns; processState closes a
        // player that fails to start unless it is cached.
        currentPlayer = player;
    }

    // Advances the playback state machine.
    public final synchronized void processState() {
        if (PlaybackSettings.toneOnly) return;
        if (stopRequested) {
            releasePlayer();
            stopRequested = false;
        }
        if (source == null) return;
        if (!deviceAvailable) return;
        try {
            Player player = null;
            InputStream is;
            String type = PlaybackSettings.contentTypes[PlaybackSettings.contentTypeIndex];
            // The snapshot keeps the cache key, resource path and replay name fixed even though
            // this.source is cleared below.
            String source = this.source;
            // Without oneStepPerCall, states 0 and 1 both run in one call. With it, each call
            // advances one step.
            while (true) {
                switch (state) {
                case 0:
                    releasePlayer();
                    ++state;
                    break;
                case 1:
                    is = null;
                    player = null;
                    if (PlaybackSettings.cachePlayers) {
                        player = (Player) playerCache.get(source);
                        if (player == null) {
                            is = this.getClass().getResourceAsStream(source);
                            player = Manager.createPlayer(is, type);
                            playerCache.put(source, player);
                            // With oneStepPerCall, a newly created player is not started until the
                            // next call, which finds it in the cache.
                            if (PlaybackSettings.oneStepPerCall) break;
                        }
                    } else {
                        is = this.getClass().getResourceAsStream(source);
                        player = Manager.createPlayer(is, type);
                    }
                    if (PlaybackSettings.startInThread) //start later
                    {
                        final Player threadPlayer = player;
                        // threadPlayer is current before the thread runs, so a stop or play in the
                        // meantime releases it, and the start, under the instance lock like
                        // play, stop and processState, runs only if it is still current. A failed
                        // start is not retried: processState has already cleared source.
                        currentPlayer = threadPlayer;
                        new Thread() {
                            public final void run() {
                                try {
                                    synchronized (SoundPlayer.this) {
                                        if (currentPlayer == threadPlayer) startPlayer(threadPlayer, loop, source);
                                    }
                                }
                                catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }.start();
                    } else {
                        try {
                            startPlayer(player, loop, source);
                        } catch (Exception e) {
                            if (!PlaybackSettings.cachePlayers) {
                                player.close();
                                is.close();
                            }
                            throw e;
                        }
                        if (is != null) is.close();
                    }
                    // Moving to state 2 and clearing source ends the loop.
                    ++state;
                    this.source = null;
                    break;
                default:
                    break;
                }
                if (this.source == null || PlaybackSettings.oneStepPerCall) break;
            }
        } catch (Throwable t) {
            // Device errors stop further attempts until playerUpdate restores deviceAvailable.
            // "Player.start failed" keeps source and state so the next call retries state 1. Any
            // other error drops the request.
            if ("device error".equals(t.getMessage()) || "error opening MIDI/tone device".equals(t.getMessage())) {
                deviceAvailable = false;
            } else if ("Player.start failed".equals(t.getMessage())) {
                //retry on next call
            } else {
                source = null;
            }
            t.printStackTrace();
        }
    }

    public final void playerUpdate(Player p, String event, Object eventData) {
        if (PlaybackSettings.toneOnly) return;
        // Both the instance flag and the static flag are set, but only the instance flag is
        // restored below.
        if ("deviceUnavailable".equals(event)) {
            deviceAvailable = false;
            deviceUnavailable = true;
        }
        if ("deviceAvailable".equals(event) || "closed".equals(event)) {
            deviceAvailable = true;
            // Only deviceAvailable, not closed, restarts the remembered looping sound through
            // play, which re-enters the state machine at 0.
            if ("deviceAvailable".equals(event) && replayName != null) play(replayName, true);
        }
        // The event is compared by reference to the constant, and media is replayed at its end
        // only in playOnce mode.
        if (event == PlayerListener.END_OF_MEDIA && replayName != null && playOnce) {
            try {
                play(replayName, true);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
}
