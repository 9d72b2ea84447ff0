/*
 * Saves board zero's progress with the value 2, then restarts so it is read back. Seven down the
 * main menu opens frame 54, where the drawn text must show the saved 2 as level 3 and as 3 of 60,
 * which is the 10 by 6 board's cell count.
 */
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class ProgressHubTest {
    @Test
    public void progressShowsTheSavedProgressOfBoardZeroAndOkLeaves() throws IOException {
        Phone.start("RollRush.jad");
        MenuKit.saveProgress(0, new BoardState(10, 6), 2);
        RollRush game = Phone.restart("RollRush.jad");
        Phone.toMainMenu();
        Phone.down(7);
        Phone.fire();
        Phone.waitFor(54);
        Phone.ticks(2);
        String shown = MenuKit.drawnText(game);
        assertTrue(shown, shown.indexOf("|Row 1 - Level 3|") >= 0);
        assertTrue(shown, shown.indexOf("|3/60|") >= 0);
        Phone.softKey(1);
        // Soft key 1 leaves the progress screen and returns to frame 0.
        Phone.waitFor(0);
    }
}
