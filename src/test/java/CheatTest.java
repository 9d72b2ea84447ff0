/*
 * Checks when the six-digit cheat code sets GameScreen.cheatActivated and what follows. A dialog
 * is held for about two seconds, the level does not start its board, and the save record stays
 * byte for byte as it was. Records.clear() runs before each test because Phone keeps its record
 * store across starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;

public class CheatTest {
    private static final String JAD = "RollRush-cheat.jad";

    @Before
    public void noRecords() throws RecordStoreException {
        Records.clear();
    }

    @Test
    public void theCodeShowsTheCheatDialogForTwoSecondsAndNothingIsSavedAfterIt() {
        Phone.restart(JAD);
        Phone.toMainMenu();
        // The save record read before the code, to compare with the one after the level.
        byte[] saved = Device.loadRecord("gamedata0");
        keys("326437");
        assertTrue(GameScreen.cheatActivated);
        // The colour count of the painted screen marks the dialog. It is unchanged 35 ticks later
        // (1750 ms at 50 ms a tick) and different 10 ticks after that, so the dialog lasts between
        // 1.75 and 2.25 s.
        int dialog = Phone.colours();
        Phone.ticks(35);
        assertEquals(dialog, Phone.colours());
        Phone.ticks(10);
        assertTrue(dialog != Phone.colours());
        // The code's '2' moved the selection up to the last item.
        Phone.down(3);
        Phone.fire();
        Phone.waitFor(2);
        Phone.fire();
        Phone.waitFor(30);
        assertFalse(Display.boards[0].started);
        assertArrayEquals(saved, Device.loadRecord("gamedata0"));
    }

    @Test
    public void onlyTheKeysInTheirOrderOnAGameWithPropertySixteenSetTheCheat() {
        // The plain JAD ignores the code. With the cheat JAD, a swapped last pair or an extra
        // digit fails. The exact code still works after those failed tries, without a restart.
        Phone.restart("RollRush.jad");
        Phone.toMainMenu();
        keys("326437");
        assertFalse(GameScreen.cheatActivated);
        Phone.restart(JAD);
        Phone.toMainMenu();
        keys("326473");
        assertFalse(GameScreen.cheatActivated);
        keys("3264137");
        assertFalse(GameScreen.cheatActivated);
        keys("326437");
        assertTrue(GameScreen.cheatActivated);
    }

    /**
     * Each char widens to its key code, so '3' is sent as key 51, a press and a release with a
     * tick after each.
     */
    static void keys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            Phone.press(digits.charAt(i));
        }
    }
}
