/**
 * Counts the painted ending-style bars. Nothing reads the count.
 */
public final class Clock {
    /**
     * Only tick changes this value, and it is never reset.
     */
    private static int ticks;

    public static void tick() {
        ++ticks;
    }
}
