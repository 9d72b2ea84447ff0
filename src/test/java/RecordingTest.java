/*
 * Records ten steps of the two keys through PlayerStats.update, restarts the session and checks
 * that update plays the same bits back through isUp and isDown. advance(0) must give 0 right after
 * the recorded steps and 1 once 9000 updates have run in all.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordingTest {
    /**
     * Each entry packs the primary key as bit 2 and the secondary key as bit 1, so 3 means both
     * keys are held and 0 means neither.
     */
    private static final int[] KEYS = {2, 3, 1, 0, 2, 2, 1, 3, 0, 1};

    @Test
    public void eachStepsKeyBitsPlayBackInOrderAndPlaybackEndsWithTheBuffer() {
        Play.toLevel(0);
        PlayerStats.resetState();
        PlayerStats.state = PlayerStats.PLAYING;
        for (int i = 0; i < KEYS.length; i++) {
            GameCore.primaryKeyDown = (KEYS[i] & 2) != 0;
            GameCore.secondaryKeyDown = (KEYS[i] & 1) != 0;
            PlayerStats.update();
        }
        PlayerStats.startSession();
        for (int i = 0; i < KEYS.length; i++) {
            PlayerStats.update();
            int bits = (PlayerStats.isUp() ? 2 : 0) | (PlayerStats.isDown() ? 1 : 0);
            assertEquals("step " + i, KEYS[i], bits);
        }
        assertEquals(0, PlayerStats.advance(0));
        for (int i = KEYS.length; i < 9000; i++) {
            PlayerStats.update();
        }
        assertEquals(1, PlayerStats.advance(0));
    }
}
