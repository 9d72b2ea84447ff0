/**
 * The cheat score level read by PlayerStats.getScore: 1, 3 and 5 give a quarter, three quarters
 * or all of the cell's goal. Nothing sets it, so it stays 0.
 */
public final class Difficulty {
    /**
     * Static, so every run reads the same value; the default 0 matches none of 1, 3 or 5.
     */
    public static int level;
}
