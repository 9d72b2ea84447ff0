/**
 * Milliseconds spent loading or waiting. Nothing reads it.
 */
public final class TimeCounter {
    /**
     * Static and shared; it starts at 0 when the class loads.
     */
    public static int pausedTime;
}
