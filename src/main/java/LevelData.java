/**
 * Physics and scoring tuning. Row r of table holds the values for GameCore.level r: pedal, boost,
 * drag, brake, ceiling and floor (the last two are impact limits, shifted left by 10 on use).
 */
public final class LevelData {
    public static int[][] table = new int[3][6];

    /** Score goal per cell, [row][col]: board 0 is 10 x 6, board 1 is 5 x 5. */
    public static int[][] easyGoals = new int[6][10];
    public static int[][] hardGoals = new int[5][5];

    public static int[] powerUpDurations = new int[13];

    public static int reachedValue;
    public static int highThreshold, lowThreshold, highSpeed;
    public static int scoreMul, scoreBase, scoreDivisor;
    public static int pedalScale, boostScale, dragScale;
    public static int steerModeDefault, penaltyPercent;

    private static final int[][] DEFAULT_TABLE = {
        { 4, 2, 10, 4, -16, -28 },
        { 4, 2, 10, 4, -16, -28 },
        { 5, 3, 10, 5, -18, -30 }
    };

    private static final int GOAL = 35;

    public static void init() {
        int i, j;
        for (i = 0; i < 3; i++) {
            for (j = 0; j < 6; j++) {
                table[i][j] = DEFAULT_TABLE[i][j];
            }
        }
        for (i = 0; i < 6; i++) {
            for (j = 0; j < 10; j++) {
                easyGoals[i][j] = GOAL;
            }
        }
        for (i = 0; i < 5; i++) {
            for (j = 0; j < 5; j++) {
                hardGoals[i][j] = GOAL;
            }
        }
        for (i = 0; i < 13; i++) {
            powerUpDurations[i] = 5000;
        }
        highThreshold = 20480;
        lowThreshold = 12288;
        highSpeed = 16384;
        scoreMul = 2;
        scoreBase = 1;
        scoreDivisor = 120;
        pedalScale = 150;
        boostScale = 150;
        dragScale = 50;
        steerModeDefault = 2;
        penaltyPercent = 50;
        reachedValue = 1;
        store();
    }

    public static void reset() {
        init();
    }

    /**
     * Reads the 40 values back from Effects.values, in the order store writes them.
     */
    public static void load() {
        int[] v = Effects.values;
        int n = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                table[i][j] = v[n++];
            }
        }
        highThreshold = v[n++];
        lowThreshold = v[n++];
        highSpeed = v[n++];
        scoreMul = v[n++];
        scoreBase = v[n++];
        scoreDivisor = v[n++];
        pedalScale = v[n++];
        boostScale = v[n++];
        dragScale = v[n++];
        steerModeDefault = v[n++];
        penaltyPercent = v[n++];
        reachedValue = v[n++];
        for (int i = 0; i < 10; i++) {
            powerUpDurations[i] = v[n++];
        }
    }

    private static void store() {
        int[] v = Effects.values;
        int n = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                v[n++] = table[i][j];
            }
        }
        v[n++] = highThreshold;
        v[n++] = lowThreshold;
        v[n++] = highSpeed;
        v[n++] = scoreMul;
        v[n++] = scoreBase;
        v[n++] = scoreDivisor;
        v[n++] = pedalScale;
        v[n++] = boostScale;
        v[n++] = dragScale;
        v[n++] = steerModeDefault;
        v[n++] = penaltyPercent;
        v[n++] = reachedValue;
        for (int i = 0; i < 10; i++) {
            v[n++] = powerUpDurations[i];
        }
    }
}
