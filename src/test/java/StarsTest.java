/*
 * Scores level 0 of Campaign directly through the scene's listener and checks the star count
 * against the goal of 35. Each star needs another fifth of the goal, 7 points, so 6 gives 0 stars,
 * 7 gives 1, 14 gives 2, 21 gives 3, 28 gives 4 and 35 gives 5. The board's best score and stars
 * only rise, and three stars open cell [0][1].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StarsTest {
    private static GameListener screen;

    /**
     * Each call starts a new session, adds the score as distance, sends frame change 12 to the
     * listener, and returns the stars that this set.
     */
    private static int stars(int score) {
        PlayerStats.recreateSession();
        PlayerStats.session.addDistance(score);
        screen.onFrameChange(12);
        return GameplayScreen.stars;
    }

    @Test
    public void starsStepByFifthsOfTheGoalTheBestOnlyRisesAndThreeOpenTheNextLevel() {
        screen = Play.scene(Play.toLevel(0)).listener;
        BoardState board = Display.boards[0];
        assertEquals(35, LevelData.easyGoals[0][0]);
        assertEquals(1, stars(13));
        assertEquals(0, stars(6));
        assertEquals(1, stars(7));
        assertEquals(2, stars(14));
        assertEquals(2, stars(20));
        assertEquals(1, stars(12));
        // A later, lower score of 12 leaves the kept best of 20 and its 2 stars in place.
        assertEquals(20, board.cellIds[0][0]);
        assertEquals(2, board.cellWeights[0][0]);
        assertFalse(board.cellFilled[0][1]);
        assertEquals(3, stars(21));
        assertTrue(board.cellFilled[0][1]);
        assertEquals(3, stars(27));
        assertEquals(4, stars(28));
        assertEquals(4, stars(34));
        assertEquals(5, stars(35));
        assertEquals(5, board.cellWeights[0][4]);
    }
}
