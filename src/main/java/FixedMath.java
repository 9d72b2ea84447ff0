import java.util.Random;

/**
 * Fixed-point helpers with 12 fractional bits, so ONE (0x1000 = 4096) stands for 1.0; angles are
 * whole degrees 0..359.
 */
public final class FixedMath {
    public static final int SHIFT = 12;
    public static final int ONE = 0x1000;   // Fixed Point 値の 1 を表す定数

    // Sin テーブルの分割数（360度）
    private static final int TABLE_LENGTH = 360;
    private static short[] sinTable;

    private static final Random rand = new Random();

    private static int invSqrt2 = 2896;     // 1/√2（固定小数点）
    private static int twoPi = 25736;       // 2π（固定小数点）
    private static int[] curveTable;        // atan2 用の補間テーブル

    static {
        System.currentTimeMillis();
        int[] values = {440777937, 1385877358, -210086711, 541049956, 838251821};
    }

    /**
     * テーブル値の初期化：Sin、atan2、平方根のテーブルを作成
     */
    public static final void initTables() {

        // テーブルを初期化
        sinTable = new short[TABLE_LENGTH];

        // テーブル値の計算に用いる角度ステップ（2π / 分割数）を計算
        final int step = (62830 << SHIFT) / (TABLE_LENGTH * 10000);

        int iCos, iSin;

        iSin = 0;
        iCos = FixedMath.ONE;

        // Fills only the first quarter, 0 to 90 degrees, by a rotation recurrence; updating cos
        // before sin with the new cos keeps the amplitude near ONE instead of spiralling outward.
        for (int i = 0; i <= (TABLE_LENGTH / 4); i++) {
            sinTable[i] = (short) iSin;
            iCos -= ((iSin * step) >> SHIFT);
            iSin += ((iCos * step) >> SHIFT);
        }

        // Entries 91..179 mirror the first quarter (sin(180-t) = sin t) and entries 180..359
        // negate the first half, so only 91 values are ever computed.
        for (int i = (TABLE_LENGTH / 4) + 1; i < TABLE_LENGTH; i++) {
            if (i < (TABLE_LENGTH / 2)) {
                sinTable[i] = sinTable[(TABLE_LENGTH / 2) - i];
            } else {
                sinTable[i] = (short) -sinTable[i - (TABLE_LENGTH / 2)];
            }
        }

        // 128-entry table indexed by a coordinate scaled so that 1/sqrt(2) maps to 128; built from
        // the arcsin series x + x^3/6 + 3x^5/40 + 15x^7/336 divided by 2 pi, so the table is fixed
        // (a quarter turn is 1024).
        curveTable = new int[128];
        for (int i = 0; i < curveTable.length; i++) {

            int x = divide(multiply(invSqrt2, i << SHIFT), (128 << SHIFT));
            int d2 = multiply(x, x);
            int d3 = multiply(d2, x);
            int d5 = multiply(d3, d2);
            int d7 = multiply(d5, d2);

            curveTable[i] = divide(x + multiply(divide(1, 6), d3) + multiply(divide(3, 40), d5) + multiply(divide(15, 336), d7), twoPi);
        }

        // sqrt depends on sqrtTable, so initTables must run before sqrt, hypot, hypot3 or atan2
        // with normalize set.
        sqrtTable = new short[256];
        initSqrtTable();
    }

    public static final int multiply(int a, int b) {
        return (int) (((long) a * b) >> SHIFT);
    }

    /**
     * Also the plain ratio: divide(5, 10) is 0.5, that is 2048.
     */
    public static final int divide(int a, int b) {
        return (int) (((long) a << SHIFT) / b);
    }

    /**
     * 乱数を発生させる
     */
    public static final int nextRandom() {
        return rand.nextInt();
    }

    /**
     * With normalize true, (x, y) is first scaled to unit length; a zero vector returns 0 before any
     * division by the length.
     */
    public static final int atan2(int x, int y, boolean normalize) {

        int a, i;

        if (normalize) {
            final int dist = hypot(x, y);
            if (dist == 0) {
                return 0;
            }

            x = divide(x, dist);
            y = divide(y, dist);
        }

        // Folds the point into the first quadrant by rotating or negating, with a as the
        // quadrant's base value.
        if (x >= 0) {
            if (y >= 0) {
                a = 0;
            } else {
                a = divide(25, 100);
                i = y;
                y = x;
                x = -i;
            }
        } else {
            if (y < 0) {
                a = divide(5, 10);
                x = -x;
                y = -y;
            } else {
                a = divide(75, 100);
                i = x;
                x = y;
                y = -i;
            }
        }

        // Past 1/sqrt(2) on x the index is taken from y instead; both paths clamp the index to
        // 0..127 so a value slightly above the range cannot overrun curveTable.
        if (x > invSqrt2) {
            i = multiply(y, divide(128, invSqrt2));
            if (i < 0) {
                i = 0;
            }
            if (i >= 128) {
                i = 127;
            }
            return (a + divide(25, 100) - curveTable[i]);
        } else {
            i = multiply(x, divide(128, invSqrt2));
            if (i < 0) {
                i = 0;
            }
            if (i >= 128) {
                i = 127;
            }
            return (a + curveTable[i]);
        }
    }

    /**
     * テーブルからSin値を取り出す
     */
    public static final int sin(int theta) {
        // Java's % keeps the sign of the dividend, so negative angles need the +360 to land in
        // 0..359; for example -30 becomes 330.
        theta %= 360;
        if (theta < 0) {
            theta += 360;
        }
        final int index = Math.abs(TABLE_LENGTH * theta / 360);
        return sinTable[index];
    }

    public static final int sinScaled(int theta) {
        final int y = sin(theta);
        // A multiply by 1024 << 12 followed by >> 12 rescales a 4096-based sine to a 1024-based
        // value, since multiply is a 12-bit multiply.
        return multiply(y, 1024 << SHIFT) >> SHIFT;
    }

    /**
     * テーブルからCos値を取り出す
     */
    public static final int cos(int theta) { return sin(theta + (TABLE_LENGTH >> 2)); }

    /**
     * 2次元での距離を計算する：FP値を渡してFP値を受け取る
     */
    public static final int hypot(int x, int y) {
        // Squares in fixed point and sums; large inputs can overflow int before sqrt sees the sum.
        return sqrt(multiply(x, x) + multiply(y, y));
    }

    /**
     * 3次元での距離を計算する：x, y, zにFP値を渡してFP値を受け取る
     */
    public static final int hypot3(int x, int y, int z) {
        return sqrt(multiply(x, x) + multiply(y, y) + multiply(z, z));
    }

    /**
     * 推測的に距離を計算する：FP値を渡してFP値を受け取る
     */
    public static final int approxMagnitude(int x, int y) {
        if (y < 0) {
            y = -y;
        }
        if (x < 0) {
            x = -x;
        }
        int a, b;
        if (y < x) {
            a = x;
            b = y;
        } else {
            a = y;
            b = x;
        }
        return a + (b >> 1);
    }

    /**
     * 推測的に距離を計算する：x, y, zにFP値を渡してFP値を受け取る
     */
    public static final int approxMagnitude3(int x, int y, int z) {
        // Nesting the 2D estimate stacks its error on each call.
        return approxMagnitude(approxMagnitude(x, y), z);
    }

    //-----------------------------------------------------------------------------//

    private static short[] sqrtTable;

    /**
     * 平方根を高速で計算するためのテーブルを初期化
     */
    static void initSqrtTable() {

        int value;

        // テーブルを作成
        for (int i=0; i<256; i++) {
            value = 0;
            int s = i << 8;
            for (int bit= 256; bit != 0; bit >>= 1) {
                if ((value ^ bit) * (value ^ bit) <= s) {
                    value ^= bit;
                }
            }
            sqrtTable[i] = (short)value;
        }
    }

    /**
     * テーブルを用いて平方根を計算する
     */
    public static final int sqrt(int x)
    {
        // Negative input returns 0 rather than failing.
        if (x < 0) return 0;

        int v;

        // Picks a table entry from the input's top bits by magnitude band, then shifts it back to
        // scale; one or two Newton steps (v + x/v)/2 refine the guess, and the final decrement
        // keeps the result at floor(sqrt(x)).
        if (x >= 0x00010000) {
            if (x >= 0x01000000) {
                if      (x >= 0x40000000) { v = sqrtTable[x >> 24]   << 8; }
                else if (x >= 0x10000000) { v = sqrtTable[x >> 22]   << 7; }
                else if (x >= 0x04000000) { v = sqrtTable[x >> 20]   << 6; }
                else                      { v = sqrtTable[x >> 18]   << 5; }

                v = (v + 1 + x / v) >> 1;
                v = (v + 1 + x / v) >> 1;
            }
            else {
                if      (x >= 0x00400000) { v = sqrtTable[x >> 16]   << 4; }
                else if (x >= 0x00100000) { v = sqrtTable[x >> 14]   << 3; }
                else if (x >= 0x00040000) { v = sqrtTable[x >> 12]   << 2; }
                else                      { v = sqrtTable[x >> 10]   << 1; }

                v = (v + 1 + x / v) >> 1;
            }

            if (v * v > x) v--;
        }
        else if (x >= 0x00000100) {
            if      (x >= 0x00004000) { v = sqrtTable[x >> 8]          + 1; }
            else if (x >= 0x00001000) { v = (sqrtTable[x >> 6]   >> 1) + 1; }
            else if (x >= 0x00000400) { v = (sqrtTable[x >> 4]   >> 2) + 1; }
            else                      { v = (sqrtTable[x >> 2]   >> 3) + 1; }

            if (v * v > x) v--;
        }
        else {
            // Below 256 the table alone gives sqrt(x) directly, since sqrtTable[x] is 16 times
            // sqrt(x).
            v = sqrtTable[x] >> 4;
        }

        // Shifting by SHIFT/2 = 6 bits turns an integer root into a fixed-point root: sqrt(a *
        // 4096) = sqrt(a) * 64.
        return v << (SHIFT >> 1);
    }


    /**
     * Formats a non-negative integer with thousands-separators.
     *
     * @param n The number to format.
     * @return The formatted number.
     */
    public static String formatNumber(int n) {
        int count = 0;
        String str = (n == 0) ? "0" : "";
        // Builds the string from the last digit backwards and puts a separator before every fourth
        // digit; 1234567 becomes 1,234,567 if string 208 is a comma. Negative n yields an empty
        // string.
        while (n > 0) {
            int v = n % 10;
            n /= 10;
            if (++count == 4) {
                count = 1;
                str = Device.getText(208) + str;
            }
            str = v + str;
        }
        return str;
    }


}
