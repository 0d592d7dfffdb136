/*
 * The device's playback settings, read by SoundPlayer. An app sets them for its device before it
 * plays; the defaults suit a plain device.
 */
public final class PlaybackSettings {
    public static boolean toneOnly = false;
    public static boolean releaseOnPlay = false;
    /**
     * The level set on the player's VolumeControl; -1 leaves the volume alone.
     */
    public static int volumeLevel = -1;
    public static boolean deallocateOnRelease = false;
    public static boolean cachePlayers = false;
    public static boolean realizeBeforeStart = true;
    public static boolean prefetchBeforeStart = true;
    public static boolean registerListener = true;
    public static boolean finiteLoopCount = false;
    public static String[] contentTypes = {"audio/midi", "audio/x-wav"};
    public static int contentTypeIndex = 0;
    public static boolean oneStepPerCall = false;
    public static boolean startInThread = false;
}
