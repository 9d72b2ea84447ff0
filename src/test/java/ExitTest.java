/*
 * Checks three ways the MIDlet ends: the buy soft key on frame 46 opens a link first, the soft key
 * with text 6 on frame 44 past the launch limit opens none, and destroyApp from the host stops the
 * Launcher.run thread. Each ending is seen through Phone's destroyed flag and its list of opened
 * links.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

public class ExitTest {
    @Test
    public void buyOnTheExitItemsScreenOpensTheLinkAndEndsTheMidlet() {
        // With no launches saved, six downs select the Exit item, which shows frame 46.
        startAfterLaunches(0);
        Phone.toMainMenu();
        Phone.down(6);
        Phone.fire();
        Phone.waitFor(46);
        Phone.softKey(224);
        assertEquals("http://localhost/buy", Phone.PHONE.openedLinks.elementAt(0));
        assertTrue(Phone.PHONE.destroyed);
    }

    @Test
    public void exitOnTheUpsellPastTheLaunchLimitEndsTheMidlet() {
        // With 10 launches saved, the start stops on frame 44, whose soft key with text 6 ends the
        // MIDlet without opening a link.
        startAfterLaunches(10);
        Phone.waitFor(1);
        Phone.fire();
        Phone.waitFor(44);
        Phone.softKey(6);
        assertTrue(Phone.PHONE.destroyed);
        assertEquals(0, Phone.PHONE.openedLinks.size());
    }

    @Test
    public void closingByTheHostStopsTheLoopAndEndsTheMidlet() throws InterruptedException {
        Phone.restart("RollRush.jad");
        Launcher.instance.startApp();
        // startApp runs the loop on its own thread; the test waits up to 10 s (200 times 50 ms)
        // for frame 39 before checking that the loop is live.
        for (int wait = 0; wait < 200 && Display.state != 39; wait++) {
            Thread.sleep(50);
        }
        assertTrue(loopRunning());
        Launcher.instance.destroyApp(true);
        // Up to 2 s for the loop thread to end after destroyApp(true).
        for (int wait = 0; wait < 40 && loopRunning(); wait++) {
            Thread.sleep(50);
        }
        assertFalse(loopRunning());
        assertTrue(Phone.PHONE.destroyed);
    }

    private static void startAfterLaunches(int launches) {
        Phone.start("RollRush.jad");
        // The launch count is stored as a single byte in record "pc". restart then creates the
        // counter anew, as a new process would.
        Device.saveRecord("pc", new byte[] {(byte) launches}, 1);
        Phone.restart("RollRush.jad");
    }

    private static boolean loopRunning() {
        // A thread whose stack holds a Launcher.run frame is taken to be the loop.
        for (Iterator traces = Thread.getAllStackTraces().values().iterator(); traces.hasNext();) {
            if (Arrays.toString((Object[]) traces.next()).indexOf("Launcher.run") >= 0) {
                return true;
            }
        }
        return false;
    }
}
