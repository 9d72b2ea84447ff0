import java.util.Vector;

/**
 * The pick-up queue a track fills in file order, the bonus sums GameScreen moves into the board,
 * and the 40 tuning values LevelData mirrors. Pick-ups are stored but never collected.
 */
public final class Effects {
    public static int activeCount, queuedCount, headIndex, tailIndex, tickCounter;

    /** Tuning mirror in LevelData's load order. */
    public static int[] values = new int[40];

    /**
     * init zeroes these; stop and reset leave them and tickCounter as they are.
     */
    public static int scoreBonus, multiplierBonus, levelBonus, penaltyBonus, comboBonus;

    private static Effects instance;

    /** Entries of {point, id, param}. */
    private static Vector queue = new Vector();

    public static Effects getInstance() {
        if (instance == null) {
            instance = new Effects();
        }
        return instance;
    }

    /**
     * tailIndex counts entries added since the last clear, so it tracks the queue size; headIndex
     * is not moved here.
     */
    public final void addEffect(int point, int id, byte param) {
        // The byte param is widened to int, so a negative byte stays negative in the entry.
        queue.addElement(new int[] { point, id, param });
        queuedCount++;
        tailIndex++;
    }

    public static void init() {
        clearQueue();
        activeCount = 0;
        tickCounter = 0;
        scoreBonus = 0;
        multiplierBonus = 0;
        levelBonus = 0;
        penaltyBonus = 0;
        comboBonus = 0;
    }

    public static void stop() {
        clearQueue();
    }

    public static void reset() {
        clearQueue();
    }

    /**
     * The sparkle of power-up 10 is not drawn.
     */
    public static void spawn(int kind, int x) {
    }

    /**
     * Head and tail go back to 0 together with the queue, so the indices match an empty queue.
     */
    private static void clearQueue() {
        queue.removeAllElements();
        queuedCount = 0;
        headIndex = 0;
        tailIndex = 0;
    }
}
