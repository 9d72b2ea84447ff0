/*
 * Checks two settings flows across a restart in the same process. LEFT on the settings screen
 * stores sound level 2 in byte 1 of the settings record, and the next start reads it back and
 * draws it as Medium. The reset item asks first at frame 13; once fire confirms, both boards and
 * their stored copies return to move count 1, which the progress screen shows as 1 of 60.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void theSoundLevelChosenIsSavedAndReadBackAtTheNextStart() {
        Phone.restart("RollRush.jad");
        Phone.toMainMenu();
        Phone.down(3);
        Phone.fire();
        Phone.waitFor(4);
        Phone.pressGame(Canvas.LEFT);
        assertEquals(2, Device.getSetting());
        assertEquals(2, Device.loadRecord("settings")[1]);

        // A new process starts at level 0.
        Device.setLevel(0);
        RollRush game = Phone.restart("RollRush.jad");
        // The level is checked already at frame 1, before the main menu, so it must have been read
        // from the store during start and not kept from the earlier run.
        Phone.waitFor(1);
        assertEquals(2, Device.getSetting());
        Phone.toMainMenu();
        Phone.down(3);
        Phone.fire();
        Phone.waitFor(4);
        Phone.ticks(2);
        String shown = MenuKit.drawnText(game);
        assertTrue(shown, shown.indexOf("|Medium|") >= 0);
    }

    @Test
    public void resetProgressAsksFirstThenStartsBothSlotsAfresh() throws IOException {
        Phone.start("RollRush.jad");
        // The saved values 3 and 2 are read back one higher as moveCount, so the asserts below
        // expect 4 and 3.
        MenuKit.saveProgress(0, new BoardState(10, 6), 3);
        MenuKit.saveProgress(1, new BoardState(5, 5), 2);
        RollRush game = Phone.restart("RollRush.jad");
        Phone.toMainMenu();
        Phone.down(3);
        Phone.fire();
        Phone.waitFor(4);
        Phone.down(1);
        Phone.fire();
        // Frame 13 is the question, and the boards stay unchanged there until fire confirms.
        Phone.waitFor(13);
        assertEquals(4, Display.boards[0].moveCount);
        assertEquals(3, Display.boards[1].moveCount);
        Phone.fire();
        Phone.waitFor(4);
        assertEquals(1, Display.boards[0].moveCount);
        assertEquals(1, Display.boards[1].moveCount);
        // Reading the stored slots back into fresh boards shows that the reset was saved, not only
        // applied in memory.
        assertEquals(1, MenuKit.savedBoard(0, new BoardState(10, 6)).moveCount);
        assertEquals(1, MenuKit.savedBoard(1, new BoardState(5, 5)).moveCount);
        Phone.softKey(5);
        Phone.waitFor(0);
        Phone.down(4);
        Phone.fire();
        // Frame 54 is the progress screen also checked in ProgressHubTest, where a fresh board
        // gives 1/60.
        Phone.waitFor(54);
        Phone.ticks(2);
        String shown = MenuKit.drawnText(game);
        assertTrue(shown, shown.indexOf("|1/60|") >= 0);
    }
}
