/*
 * Starts with the cheat JAD and races once, where the 0 key does nothing yet. It then leaves to
 * frame 0, types the cheat code and races again. There the 0 key leads to frame 36 and an option
 * that fills every cell of board 0's 6 by 10 grid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CheatFormTest {
    @Test
    public void onceTheCheatIsOnTheZeroKeyInARaceOpensTheFormWhoseOpenAllFillsTheBoard() {
        Phone.restart("RollRush-cheat.jad");
        Phone.toMainMenu();
        Phone.down(2);
        Phone.fire();
        Phone.waitFor(2);
        Phone.fire();
        Phone.softKey(1);
        Play.race();
        Phone.press('0');
        Phone.ticks(10);
        // Before the code is typed, the 0 key leaves the scene on frame 47.
        assertEquals(47, Display.state);
        Phone.softKey(9);
        Phone.waitFor(10);
        Phone.down(3);
        Phone.fire();
        Phone.waitFor(0);
        // Typing the code on frame 0 moves the menu selection, so three downs rather than two
        // reach the item that led to the race before.
        CheatTest.keys("326437");
        Phone.down(3);
        Phone.fire();
        Phone.waitFor(2);
        Phone.fire();
        Play.race();
        Phone.press('0');
        Phone.waitFor(36);
        Phone.pressGame(Canvas.RIGHT);
        Phone.down(2);
        Phone.fire();
        Phone.waitFor(47);
        BoardState board = Display.boards[0];
        // 6 rows of 10 cells give the 60 moves counted when the option opens every cell.
        assertEquals(60, board.moveCount);
        for (int row = 0; row < 6; row++) {
            assertTrue(board.rowDone[row]);
            for (int col = 0; col < 10; col++) {
                assertTrue(board.cellFilled[row][col]);
            }
        }
    }
}
