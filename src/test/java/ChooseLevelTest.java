/*
 * Drives the menus to the row list and then the level list, checks their labels, including the
 * locked suffix built from text 28, and starts a level, which must leave GameCore.cellIndex at 0.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChooseLevelTest {
    @Test
    public void rowsAndLevelsShowWhatIsLockedAndAnOpenLevelStarts() {
        RollRush game = Phone.start("RollRush.jad");
        Phone.toMainMenu();
        Phone.down(2);
        Phone.fire();
        Phone.waitFor(2);
        Phone.fire();
        Phone.waitFor(30);
        Phone.softKey(1);
        Phone.waitFor(19);
        // A locked entry's label is its own text plus " (", text 28 and ")". Item 0 has no suffix;
        // item 4 has it.
        String locked = " (" + Device.getText(28) + ")";
        assertEquals(Device.getText(122), Play.label(game, 0));
        assertEquals(Device.getText(126) + locked, Play.label(game, 4));
        Phone.down(1);
        Phone.fire();
        Phone.waitFor(29);
        Phone.softKey(4);
        Phone.waitFor(19);
        Phone.softKey(5);
        Phone.waitFor(2);
        Phone.fire();
        // The intro is shown once after a reset.
        Phone.waitFor(19);
        Phone.fire();
        Phone.waitFor(21);
        // Level labels are text 128, a space and a number counted from 1, so item 9 reads as level
        // 10 and is locked.
        assertEquals(Device.getText(128) + " 1", Play.label(game, 0));
        assertEquals(Device.getText(128) + " 10" + locked, Play.label(game, 9));
        Phone.down(1);
        Phone.fire();
        Phone.waitFor(29);
        Phone.softKey(4);
        Phone.waitFor(21);
        // UP before FIRE picks the level that starts; cellIndex is then expected to be 0.
        Phone.pressGame(Canvas.UP);
        Phone.fire();
        Phone.waitFor(47);
        assertEquals(0, GameCore.cellIndex);
    }
}
