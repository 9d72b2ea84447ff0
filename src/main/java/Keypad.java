/**
 * One pending key for play. A non-zero key replaces the result of the next game tick.
 */
public final class Keypad {
    /**
     * 0 means none.
     */
    public static int pending;

    // Set once the cheat code is entered: from then on the 0 key in play opens the cheat form.
    private static boolean cheatEntered;

    public static void clear() {
        pending = 0;
    }

    public static int poll() {
        return pending;
    }

    public static void press(int k) {
        pending = k;
    }

    /**
     * Bit 128 is the 0-key bit SubScreen.onEvent sets; it queues key 58 only once the cheat is
     * entered.
     */
    public static void setMask(int m) {
        if (cheatEntered && (m & 128) != 0) {
            pending = 58;
        }
    }

    /**
     * Clearing the key also marks the cheat as entered, and nothing here ever unsets it.
     */
    public static void release() {
        pending = 0;
        cheatEntered = true;
    }
}
