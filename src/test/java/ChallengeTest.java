/*
 * Plays level 1 through the test helpers and checks that its progress lands on board 1 and leaves
 * board 0 untouched, then that a menu choice reaches frame 22.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class ChallengeTest {
    @Test
    public void aChallengeLevelPlaysItsOwnTrackOnBoardOneAndOpensItsNextLevel() throws IOException {
        RollRush game = Play.toLevel(1);
        assertEquals(1, Display.frameCount);
        Play.assertTrack(65539, 0);
        // Holding key 5 and ending the level must raise board 1's first cell weight to at least 3.
        Play.hold(game, '5', 800);
        Play.toLevelEnd();
        assertTrue(Display.boards[1].cellWeights[0][0] >= 3);
        assertTrue(Display.boards[1].cellFilled[0][1]);
        assertFalse(Display.boards[0].cellFilled[0][1]);
        Phone.down(2);
        Phone.fire();
        Phone.waitFor(22);
    }
}
