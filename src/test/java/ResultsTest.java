/*
 * Finishes level 0 of Campaign by holding '5', then checks the results: the stars and distance are
 * stored in board zero's first cell, the next cell is opened, and the first item, labelled with
 * text 256, starts cell index 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultsTest {
    @Test
    public void theResultRecordsStarsAndBestScoreAndNextPlaysTheLevelItOpened() {
        RollRush game = Play.toLevel(0);
        Play.hold(game, '5', 800);
        Play.toLevelEnd();
        BoardState board = Display.boards[0];
        // Three or more stars must open cell [0][1]. The best score kept in cellIds must equal
        // both the run's distance and the score shown.
        assertTrue(GameplayScreen.stars >= 3);
        assertEquals(GameplayScreen.stars, board.cellWeights[0][0]);
        assertEquals(PlayerStats.session.getDistance(), board.cellIds[0][0]);
        assertEquals(board.cellIds[0][0], GameplayScreen.score);
        assertTrue(board.cellFilled[0][1]);
        assertEquals(Device.getText(256), Play.label(game, 0));
        Phone.fire();
        Phone.waitFor(47);
        assertEquals(1, GameCore.cellIndex);
        // The result's pause flag lasts until the mode is chosen again and its race starts.
        assertTrue(GameLoop.paused);
        // Soft key 9 leads back through frames 10, 0 and 2 into a new race. paused must still be
        // true before that race starts and false once Play.race has run.
        Phone.softKey(9);
        Phone.waitFor(10);
        Phone.down(3);
        Phone.fire();
        Phone.waitFor(0);
        Phone.down(2);
        Phone.fire();
        Phone.waitFor(2);
        Phone.fire();
        Play.race();
        assertFalse(GameLoop.paused);
    }
}
