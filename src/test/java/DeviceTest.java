/*
 * Checks three Device services on a started game. It maps key codes to actions, looks up texts by
 * id and fills their numbered placeholders, and places registered soft keys as Commands on the
 * canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

public class DeviceTest {
    @Test
    public void keyActionsAreTheDigitKeysThemselvesTheGameActionsAndNothingForCommandIds() {
        RollRush game = Phone.start("RollRush.jad");
        String keys = "0123456789*#";
        // Each digit, '*' and '#' maps to its own character code.
        for (int i = 0; i < keys.length(); i++) {
            assertEquals(keys.charAt(i), Device.getKeyAction(keys.charAt(i)));
        }
        int[] actions = {Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN};
        String sameAs = "24568";
        // The game actions map to digits: UP to '2', LEFT to '4', FIRE to '5', RIGHT to '6' and
        // DOWN to '8'.
        for (int i = 0; i < actions.length; i++) {
            assertEquals(sameAs.charAt(i), Device.getKeyAction(game.getKeyCode(actions[i])));
        }
        // Codes 1 to 34 map to 0, so small ids are not taken as key actions.
        for (int id = 1; id <= 34; id++) {
            assertEquals(0, Device.getKeyAction(id));
        }
    }

    @Test
    public void textsAreFoundByIdAndEachPlaceholderIsFilled() {
        assertEquals("Version {0}", Device.getText(53));
        // An unknown id gives null. Each {n} takes the n-th argument, and a repeated {0} is filled
        // each time.
        assertNull(Device.getText(100000));
        assertEquals("Version 1.0.0", Device.formatText(Device.getText(53), new String[] {"1.0.0"}));
        assertEquals("2 of 3, 2", Device.formatText("{0} of {1}, {0}", new String[] {"2", "3"}));
    }

    @Test
    public void theFirstTwoRegisteredSoftKeysShownGoLeftThenRightAndRepaintTakesThemOff() {
        Phone.start("RollRush.jad");
        // Of the three registered ids shown, only the first two become commands. 100 is shown as
        // OK with priority 1 and type SCREEN, and 101 as Back with priority 2 and type BACK. 102
        // and the unregistered 103 add nothing.
        Device.registerEntry(100, 1, null, 0);
        Device.registerEntry(101, 5, null, 2);
        Device.registerEntry(102, 6, null, 0);
        Device.showText(103, 0);
        Device.showText(100, 0);
        Device.showText(101, 0);
        Device.showText(102, 0);
        Vector shown = Phone.commands();
        assertEquals(2, shown.size());
        Command left = (Command) shown.elementAt(0);
        Command right = (Command) shown.elementAt(1);
        assertEquals("OK", left.getLabel());
        assertEquals(1, left.getPriority());
        assertEquals(Command.SCREEN, left.getCommandType());
        assertEquals("Back", right.getLabel());
        assertEquals(2, right.getPriority());
        assertEquals(Command.BACK, right.getCommandType());
        // repaint removes the shown commands, leaving none.
        Device.repaint();
        assertEquals(0, Phone.commands().size());
    }
}
