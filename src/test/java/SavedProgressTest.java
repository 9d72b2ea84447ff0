/*
 * Each test starts from an empty record store and restarts the game in the same process to check
 * what the store gives back. The checks cover board zero's opened rows and cells, its stars and
 * best score, the sound level, the screen at frame 42, and the two boards a first start writes.
 * campaign() enters Campaign from the main menu; landing in frame 30 or in frame 19 shows whether
 * the intro popup is still due.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;

public class SavedProgressTest {
    private static final String JAD = "RollRush.jad";

    /**
     * Clearing the store before each test keeps records saved by one test from reaching the next.
     */
    @Before
    public void noRecords() throws RecordStoreException {
        Records.clear();
    }

    @Test
    public void starsBestScoresAndOpenedLevelsAreAsTheyWereAfterARestart() {
        Phone.restart(JAD);
        Phone.toMainMenu();
        BoardState board = Display.boards[0];
        // These values are set only on the board in memory, so the asserts after the restart need
        // them to have been written to the store before it.
        board.rowDone[1] = true;
        board.cellFilled[1][0] = true;
        board.cellWeights[0][0] = 3;
        board.cellIds[0][0] = 4321;
        campaign();
        Phone.waitFor(30);
        Phone.restart(JAD);
        Phone.toMainMenu();
        board = Display.boards[0];
        assertTrue(board.rowDone[1] && board.cellFilled[1][0]);
        assertEquals(3, board.cellWeights[0][0]);
        assertEquals(4321, board.cellIds[0][0]);
        campaign();
        // On the second visit the game goes straight to frame 19, where the first visit stopped at
        // frame 30 for the intro popup.
        Phone.waitFor(19);
    }

    @Test
    public void soundLevelAndVisitedMoreGamesAreAsTheyWereAfterARestart() {
        Phone.restart(JAD);
        Phone.toMainMenu();
        Phone.down(3);
        Phone.fire();
        Phone.waitFor(4);
        // LEFT on the settings screen changes the sound level, which is read back as 2 after the
        // restart. UP twice and fire from the main menu then open frame 42, whose visit should be
        // kept.
        Phone.pressGame(Canvas.LEFT);
        Phone.softKey(5);
        Phone.waitFor(0);
        Phone.pressGame(Canvas.UP);
        Phone.pressGame(Canvas.UP);
        Phone.fire();
        Phone.waitFor(42);
        Phone.softKey(5);
        Phone.waitFor(0);
        // A new process starts with Device's sound level at 0.
        Device.setLevel(0);
        Phone.restart(JAD);
        Phone.toMainMenu();
        assertEquals(2, Device.getSetting());
        Phone.down(1);
        Phone.fire();
        Phone.waitFor(2);
    }

    @Test
    public void aFirstStartSavesBothBoardsWithRowZeroAndTheFirstCellOpen() throws IOException {
        Phone.restart(JAD);
        Phone.toMainMenu();
        // Slot 0 holds a 10 by 6 board and slot 1 a 5 by 5 board. in.read() giving -1 after
        // readState shows that each record holds exactly one board of that size after its leading
        // byte.
        int[][] sizes = { { 10, 6 }, { 5, 5 } };
        for (int slot = 0; slot < 2; slot++) {
            byte[] data = Device.loadRecord("gamedata" + slot);
            assertEquals(0, data[0]);
            BoardState board = new BoardState(sizes[slot][0], sizes[slot][1]);
            // The stream starts at offset 1, so the leading 0 byte checked above is not read as
            // part of the board.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1));
            board.readState(in);
            assertEquals(-1, in.read());
            assertTrue(board.started && board.rowDone[0] && board.cellFilled[0][0]);
            assertFalse(board.rowDone[1] || board.cellFilled[0][1]);
        }
    }

    /**
     * Two down and fire open frame 2, the mode list, and fire again takes its first entry, which
     * is Campaign (mode 0).
     */
    private static void campaign() {
        Phone.down(2);
        Phone.fire();
        Phone.waitFor(2);
        Phone.fire();
    }
}
