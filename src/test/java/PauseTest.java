/*
 * Checks the soft key with text 9 during level 0. It leads to frame 10, where the racer's x stays
 * put for 40 ticks, and FIRE resumes play on frame 47 with the racer moving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void theMenuSoftKeyHoldsTheRaceUntilResumeAndOffersRestartAndQuit() {
        RollRush game = Play.toLevel(0);
        Play.hold(game, '5', 60);
        Phone.softKey(9);
        Phone.waitFor(10);
        int x = PlayerStats.session.xPositions[0];
        Phone.ticks(40);
        assertEquals(x, PlayerStats.session.xPositions[0]);
        Phone.fire();
        Phone.waitFor(47);
        Play.hold(game, '5', 20);
        assertTrue(PlayerStats.session.xPositions[0] > x);
        Phone.softKey(9);
        Phone.waitFor(10);
        // The third item restarts the level at GAME_INTRO with play time 0; the fourth item,
        // reached later by three downs, returns to frame 0.
        Phone.down(2);
        Phone.fire();
        Phone.waitFor(47);
        assertEquals(PlayerStats.GAME_INTRO, PlayerStats.state);
        assertEquals(0, PlayerStats.playTime);
        Phone.softKey(9);
        Phone.waitFor(10);
        Phone.down(3);
        Phone.fire();
        Phone.waitFor(0);
    }
}
