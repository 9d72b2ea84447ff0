/*
 * Walks the main menu through the test phone. Each item opens its frame, and the leaving soft key
 * brings back frame 0. A select soft key opens nested screens that Back undoes one at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class MenusTest {
    @Test
    public void everyMainMenuItemOpensItsScreenAndLeavingReturnsToTheMainMenu() {
        RollRush game = Phone.restart("RollRush.jad");
        Phone.toMainMenu();
        // Full version, More games, Play, Settings, Help, About, Exit, Progress.
        int[] frames = {46, 42, 2, 4, 7, 5, 46, 54};
        // One down at the end of each round reaches the next item, so the menu must keep its
        // selection on the item just left. Help and About must paint their known lines, and
        // Progress leaves through text 1 instead of 5.
        for (int item = 0; item < frames.length; item++) {
            Phone.fire();
            Phone.waitFor(frames[item]);
            Phone.ticks(2);
            String shown = MenuKit.drawnText(game);
            assertTrue(shown, item != 4 || shown.indexOf("|Ride each track to the finish.|") >= 0);
            assertTrue(shown, item != 5 || shown.indexOf("|Version 1.0.0|") >= 0);
            Phone.softKey(item == 7 ? 1 : 5);
            Phone.waitFor(0);
            Phone.down(1);
        }
    }

    @Test
    public void selectOpensAFormAndTheBackTypedSoftKeyStepsBackThroughTheHistory() {
        Phone.restart("RollRush.jad");
        Phone.toMainMenu();
        Phone.down(3);
        // Soft key 2 selects item 3 to open frame 4, then the next item to open frame 13. Frame
        // 13's second command has type BACK.
        Phone.softKey(2);
        Phone.waitFor(4);
        Phone.down(1);
        Phone.softKey(2);
        Phone.waitFor(13);
        Command back = (Command) Phone.commands().elementAt(1);
        assertEquals(Command.BACK, back.getCommandType());
        // Back steps from frame 13 to 4, then to 0.
        Phone.softKey(5);
        Phone.waitFor(4);
        Phone.softKey(5);
        Phone.waitFor(0);
    }
}
