/**
 * Physics and scoring tuning. Row r of table holds the values for GameCore.level r: pedal, boost,
 * drag, brake, ceiling and floor (the last two are impact limits, shifted left by 10 on use).
 */
public final class LevelData {
    /**
     * Filled by init and load, never reallocated, so references to a row stay valid; the impact
     * limits in columns 4 and 5 become, for row 0, -16 << 10 = -16384 and -28 << 10 = -28672.
     */
    public static int[][] table = new int[3][6];

    /** Score goal per cell, [row][col]: board 0 is 10 x 6, board 1 is 5 x 5. */
    public static int[][] easyGoals = new int[6][10];
    /**
     * One goal per cell of the 5 x 5 board, indexed [row][col] like easyGoals.
     */
    public static int[][] hardGoals = new int[5][5];

    /**
     * init sets all 13 entries, but load and store carry only indices 0 to 9, so entries 10 to 12
     * keep 5000 after a load.
     */
    public static int[] powerUpDurations = new int[13];

    public static int reachedValue;
    public static int highThreshold, lowThreshold, highSpeed;
    public static int scoreMul, scoreBase, scoreDivisor;
    public static int pedalScale, boostScale, dragScale;
    public static int steerModeDefault, penaltyPercent;

    public static int[] tileWidths;

    static {
        int[] lengths = new int[] { 2641, 2610, 1950, 2083, 2953, 3060, 3429, 2500, 1894, 2962, 1972, 2249, 1680, 3479,
                2924, 2766, 2642, 6297, 1658, 1994, 3068, 2188, 2988, 2310, 2075, 1862, 1292, 2431, 1824, 3048,
                2677, 2039, 2078, 2503, 1886, 2261, 2257, 4212, 1717, 2272, 1907, 3711, 2869, 2465, 2980, 5400,
                2452, 1109, 3900, 2281, 3102, 2718, 2389, 2931, 2807, 4275, 2303, 3510, 2863, 2614, 3066, 2311,
                2469, 2283, 5921, 3367, 3563, 4440, 2223, 2332, 2229, 2220, 4371, 4822, 3241, 3110, 1429, 2820,
                3083, 2316, 2982, 4204, 4960, 2552, 4037, 4140, 2206, 3000, 2934, 1000, 2963, 3170, 4007, 1726,
                2738, 2891, 2497, 2791, 3449 };

        int[] durations = new int[] { 455, 422, 737, 431, 385, 343, 423, 390, 393, 375, 355, 522, 396, 389, 612, 414,
                365, 618, 370, 362, 386, 350, 673, 376, 387, 417, 329, 331, 364, 328, 382, 332, 320, 430, 322,
                333, 354, 672, 350, 375, 479, 399, 386, 357, 429, 650, 388, 360, 428, 353, 390, 406, 367, 370,
                425, 483, 379, 558, 442, 409, 373, 376, 320, 351, 642, 394, 400, 367, 434, 397, 321, 334, 349,
                359, 399, 340, 329, 364, 360, 381, 325, 455, 457, 377, 362, 413, 302, 611, 357, 300, 360, 408,
                443, 293, 350, 322, 373, 340, 399 };

        int[] thresholds = new int[] { 739, 1005, 1510, 803, 563, 655, 1318, 684, 1038, 993, 914, 1802, 976, 919, 1745,
                706, 666, 2439, 1124, 574, 932, 744, 2680, 1000, 1158, 757, 857, 973, 890, 830, 736, 868, 881,
                682, 871, 1348, 720, 1233, 745, 2010, 682, 926, 816, 1473, 722, 3117, 1715, 464, 653, 662, 564,
                1230, 815, 635, 952, 689, 963, 1731, 990, 1531, 948, 756, 706, 817, 2310, 766, 726, 1010, 664,
                811, 679, 1207, 798, 789, 642, 725, 1012, 827, 495, 1564, 730, 834, 778, 689, 573, 780, 1961,
                826, 976, 300, 418, 877, 644, 635, 1146, 659, 925, 700, 641 };

        int[] widths = new int[] { 30, 37, 36, 36, 30, 31, 30, 31, 32, 31, 44, 36, 36, 26, 29, 24, 40, 45,
                47, 44, 45, 40, 30, 25, 33, 31, 31, 24, 41, 46, 43, 47, 48, 41, 40, 46, 45, 44, 38, 45, 44, 44,
                44, 40, 47, 48, 41, 40, 45, 46, 47, 51, 40, 41, 41, 44, 42, 48, 43, 44, 42, 42, 42, 41, 36, 46,
                43, 41, 42, 41, 36, 41, 48, 40, 46, 42, 48, 38, 36, 44, 42, 47, 33, 39, 35, 50, 42, 36, 49, 46,
                35, 48, 48, 42, 42, 38, 40, 48, 34 };

        // Every entry lies between 24 and 51, so once a level inside the table is loaded the
        // fullBarHundreds * 100 divisor in GameplayScreen is nonzero.
        tileWidths = widths;
    }

    /**
     * Rows 0 and 1 are equal; row 2 has a larger pedal, boost and brake and lower impact limits.
     */
    private static final int[][] DEFAULT_TABLE = {
        { 4, 2, 10, 4, -16, -28 },
        { 4, 2, 10, 4, -16, -28 },
        { 5, 3, 10, 5, -18, -30 }
    };

    /**
     * The starting score goal for every cell of both boards.
     */
    private static final int GOAL = 35;

    /**
     * Copies value by value instead of assigning the arrays, so callers holding table, a row or a
     * goal array see the new values.
     */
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
        // These are whole multiples of 1024: 20480 = 20 * 1024, 12288 = 12 * 1024 and 16384 = 16 *
        // 1024.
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
        // Writes the defaults to Effects.values at once, so a later load reads them back until
        // something changes that array.
        store();
    }

    public static void reset() {
        // Has the same effect as init, including the store into Effects.values.
        init();
    }

    /**
     * Reads the 40 values back from Effects.values, in the order store writes them.
     */
    public static void load() {
        // Effects.values needs at least 40 entries, or the reads run past its end.
        int[] v = Effects.values;
        int n = 0;
        // Indices 0 to 17 hold table in row-major order, so table[2][5] is at 2 * 6 + 5 = 17.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                table[i][j] = v[n++];
            }
        }
        // Indices 18 to 29 hold the twelve scalars, from highThreshold at 18 to reachedValue at
        // 29.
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
        // Indices 30 to 39 hold the first ten power-up durations, which makes 18 + 12 + 10 = 40
        // values.
        for (int i = 0; i < 10; i++) {
            powerUpDurations[i] = v[n++];
        }
    }

    /**
     * Must keep exactly the order load reads. Adding, removing or moving a value means changing
     * both methods the same way, or every later value is read into the wrong field.
     */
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
        // Only ten durations are written, matching load. The goal tables are not written at all,
        // so load never changes them.
        for (int i = 0; i < 10; i++) {
            v[n++] = powerUpDurations[i];
        }
    }
}
