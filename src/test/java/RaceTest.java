/*
 * Drives a Campaign race with held keys. '8' alone leaves the racer where it stands, '5' moves it,
 * and '8' held after '5' brakes. A long hold of '5' reaches frame 52, the frame Play.toLevelEnd
 * starts from. restart() leaves the race with soft key 9 and picks the third item of frame 10 to
 * get back into race frame 47.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    private static void restart() {
        Phone.softKey(9);
        Phone.waitFor(10);
        Phone.down(2);
        Phone.fire();
        Phone.waitFor(47);
    }

    @Test
    public void accelerateMovesTheRacerBrakeSlowsItAndHoldingOnFinishesTheLevel() {
        RollRush game = Play.toLevel(0);
        Phone.ticks(20);
        assertTrue("the track and the racer are drawn", Phone.colours() > 3);
        int start = PlayerStats.session.xPositions[0];
        Play.hold(game, '8', 20);
        assertEquals("the racer waits for accelerate", start, PlayerStats.session.xPositions[0]);
        Play.hold(game, '5', 200);
        assertTrue(PlayerStats.session.xPositions[0] > start);
        Phone.ticks(10);
        int coasting = PlayerStats.session.speed;
        restart();
        Play.hold(game, '5', 200);
        Play.hold(game, '8', 10);
        // After 200 ticks of '5', ten ticks of '8' must cut the speed below three quarters of the
        // coasting speed from the first run; a coasting speed of 400 would need less than 300.
        assertTrue(PlayerStats.session.speed < coasting * 3 / 4);
        // Play.hold stops as soon as the frame changes, so the 700 ticks are only an upper bound
        // and the state stays at the results frame.
        Play.hold(game, '5', 700);
        assertEquals(52, Display.state);
    }
}
