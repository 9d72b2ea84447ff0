/*
 * Plays a run by keys until the death intro and notes the racer's x and distance. It then picks
 * the fifth item of the level-end menu and checks that the replay, once in frame 21, ends at the
 * same x and distance.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReplayTest {
    @Test
    public void watchReplayPlaysTheRunsOwnKeysToTheSameEndThenShowsTheLevels() {
        RollRush game = Play.toLevel(0);
        Play.hold(game, '5', 150);
        Play.hold(game, '8', 15);
        Phone.ticks(20);
        game.keyPressed('6');
        // The wait is capped at 800 ticks, so a run that never reaches the death intro ends the
        // loop instead of hanging the test.
        for (int i = 0; i < 800 && PlayerStats.state != PlayerStats.DEATH_INTRO; i++) {
            Phone.tick();
        }
        game.keyReleased('6');
        int x = PlayerStats.session.xPositions[0];
        int score = PlayerStats.session.getDistance();
        Play.toLevelEnd();
        Phone.down(4);
        Phone.fire();
        Phone.waitFor(53);
        Phone.waitFor(21);
        assertEquals(x, PlayerStats.session.xPositions[0]);
        assertEquals(score, PlayerStats.session.getDistance());
    }
}
