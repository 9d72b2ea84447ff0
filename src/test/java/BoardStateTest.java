/*
 * Checks BoardState.advance on small boards by reading its public fields after each call: which
 * cells fill, when the next row opens and the target moves, and that moves are still counted once
 * every row is open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardStateTest {
    @Test
    public void advanceFillsTheTargetRowThenOpensTheNextRowAndStopsWhenAllIsOpen() {
        // On a 2 by 2 board after reset, the first advance fills cell [0][1] and leaves the cursor
        // at column 1. The second marks row 1 done, fills [1][0], sets stepped and moves the
        // target to row 1, column 0.
        BoardState board = new BoardState(2, 2);
        board.reset();
        board.advance();
        assertTrue(board.cellFilled[0][1]);
        assertFalse(board.stepped);
        assertEquals(1, board.cursorCol);
        board.advance();
        assertTrue(board.rowDone[1]);
        assertTrue(board.cellFilled[1][0]);
        assertTrue(board.stepped);
        assertEquals(1, board.targetRow);
        assertEquals(0, board.targetCol);
        // Two more advances on the opened board set no step but still raise moveCount to 4, one
        // per call.
        board.advance();
        board.advance();
        assertFalse(board.stepped);
        assertEquals(4, board.moveCount);
    }

    @Test
    public void aCellAwayFromTheTargetOpensNothing() {
        BoardState board = new BoardState(3, 2);
        board.reset();
        // With the cursor put at column 1, the advance fills nothing at [0][1] yet still counts as
        // a move.
        board.cursorCol = 1;
        board.advance();
        assertFalse(board.cellFilled[0][1]);
        assertEquals(1, board.moveCount);
    }
}
