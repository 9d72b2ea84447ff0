/*
 * Checks the trial gate drawn at frame 44, which uses the launch count stored in byte 0 of record
 * pc. Every start adds one to the count. The starts counted 9 and 10 show the plays left (text
 * 221) and go on with soft key 1. Start 11 shows text 222 with only Buy and Exit, where Buy opens
 * the link and ends the app and no other key gets past. During the trial the main menu's first
 * item offers Buy or Back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;

public class TrialTest {
    private static final String JAD = "RollRush.jad";

    @Before
    public void noRecords() throws RecordStoreException {
        Records.clear();
    }

    @Test
    public void pastTheLaunchLimitBuyOpensTheLinkAndEndsTheApp() {
        // The stored 10 becomes 11 at this start, one past the last start that still reaches the
        // menu.
        Device.saveRecord("pc", new byte[] { 10 }, 1);
        Phone.restart(JAD);
        toTrialScreen();
        assertEquals("[Buy, Exit]", labels());
        // Soft key 224 is Buy. The test sees its effect through the emulator's openedLinks and
        // destroyed fields.
        Phone.softKey(224);
        assertEquals("[http://localhost/buy]", Phone.PHONE.openedLinks.toString());
        assertTrue(Phone.PHONE.destroyed);
    }

    @Test
    public void eachStartCountsALaunchAndTheLastPlayStillReachesTheMenu() throws Exception {
        Device.saveRecord("pc", new byte[] { 8 }, 1);
        // Starting from 8, the starts counted 9 and 10 show 2 and 1 plays left, which is 11 minus
        // the count.
        for (int left = 2; left > 0; left--) {
            Phone.restart(JAD);
            toTrialScreen();
            assertEquals(11 - left, Device.loadRecord("pc")[0]);
            assertTrue(shownLines().contains(Device.formatText(Device.getText(221), new String[] { "" + left })));
            Phone.softKey(1);
            Phone.waitFor(0);
        }
        Phone.restart(JAD);
        toTrialScreen();
        assertEquals(11, Device.loadRecord("pc")[0]);
        // The eleventh start shows text 222 in place of a count.
        assertTrue(shownLines().contains(Device.getText(222)));
    }

    @Test
    public void noKeyAndNoRestartPassesTheOverLimitScreen() {
        Device.saveRecord("pc", new byte[] { 126 }, 1);
        for (int start = 0; start < 3; start++) {
            RollRush game = Phone.restart(JAD);
            toTrialScreen();
            // Hiding and showing the canvas, the game keys, '0' and '#' must all leave the app on
            // frame 44 with Buy and Exit. Soft key 6 then exits without opening any link.
            game.hideNotify();
            game.showNotify();
            int[] keys = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.GAME_A };
            for (int i = 0; i < keys.length; i++) {
                Phone.pressGame(keys[i]);
            }
            Phone.press('0');
            Phone.press('#');
            Phone.ticks(20);
            assertEquals(44, Display.state);
            assertEquals("[Buy, Exit]", labels());
            Phone.softKey(6);
            assertTrue(Phone.PHONE.destroyed);
            assertTrue(Phone.PHONE.openedLinks.isEmpty());
        }
    }

    @Test
    public void theFullVersionItemOffersBuyOrBackDuringTheTrial() {
        Phone.restart(JAD);
        Phone.toMainMenu();
        Phone.fire();
        Phone.waitFor(46);
        Phone.ticks(2);
        // Soft key 5 is Back, which returns to frame 0 and keeps the app running; soft key 224 on
        // the same screen buys and ends it.
        assertEquals("[Buy, Back]", labels());
        Phone.softKey(5);
        Phone.waitFor(0);
        assertFalse(Phone.PHONE.destroyed);
        Phone.fire();
        Phone.waitFor(46);
        Phone.softKey(224);
        assertEquals("[http://localhost/buy]", Phone.PHONE.openedLinks.toString());
        assertTrue(Phone.PHONE.destroyed);
    }

    /**
     * Frame 1 waits for fire before the trial screen, frame 44, is drawn, the same order as in
     * StartTest.
     */
    private static void toTrialScreen() {
        Phone.waitFor(1);
        Phone.fire();
        Phone.waitFor(44);
        Phone.ticks(2);
    }

    /**
     * Collects the labels of the shown commands in order, so the result prints as [Buy, Exit].
     */
    private static String labels() {
        Vector shown = Phone.commands();
        Vector labels = new Vector();
        for (int i = 0; i < shown.size(); i++) {
            labels.addElement(((Command) shown.elementAt(i)).getLabel());
        }
        return labels.toString();
    }

    /**
     * Reads the private itemLines of the menu that Device.getMenu() has current and returns the
     * lines of its second item, where the trial message appears.
     */
    private static List shownLines() throws Exception {
        Field lines = MenuList.class.getDeclaredField("itemLines");
        lines.setAccessible(true);
        return Arrays.asList(((String[][]) lines.get(Device.getMenu().current))[1]);
    }
}
