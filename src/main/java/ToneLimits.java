/*
 * The device's tone limits, which SoundPlayer clamps each tone to. The defaults are MMAPI's ranges.
 */
public final class ToneLimits {
    public static int maxNote = 127;
    public static int minNote = 0;
    public static int minDuration = 1;
    public static int maxVolume = 100;
}
