/**
 * The two 12-bit fixed-point operations shared by FixedMath, Track, Racer and PlayerStats.
 */
public final class FixedMath2 {

    public static final int multiply(int a, int b) {
        return (int) (((long) a * b) >> 12);
    }

    /**
     * Also the plain ratio: divide(5, 10) is 0.5, that is 2048.
     */
    public static final int divide(int a, int b) {
        return (int) (((long) a << 12) / b);
    }
}
