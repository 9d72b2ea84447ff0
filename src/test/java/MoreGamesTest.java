/*
 * Checks the more-games pages: the list AdController.links builds from Property-5 and the app
 * properties, the link the go soft key opens, paging with LEFT and RIGHT, and the panel for a page
 * without a link. Records are cleared before each test. Property-2, DCHOC-GMG-0 and Property-25
 * are set on Phone's properties to steer the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;

public class MoreGamesTest {
    @Before
    public void noRecords() throws RecordStoreException {
        Records.clear();
    }

    @Test
    public void goOpensTheMoreGamesLinkAndLeavingReturnsToTheMenu() {
        Phone.restart("RollRush.jad");
        Phone.toMainMenu();
        Phone.down(1);
        Phone.fire();
        Phone.waitFor(42);
        // Text 216 labels the go soft key. The opened link starts with the page and its page, aid,
        // clk and car parameters and ends with lng, while car's value is not checked.
        Phone.softKey(216);
        Phone.waitFor(0);
        assertEquals(1, Phone.PHONE.openedLinks.size());
        String link = (String) Phone.PHONE.openedLinks.elementAt(0);
        assertTrue(link, link.startsWith("http://localhost/more?page=1&aid=1111&clk=0&car=") && link.endsWith("&lng=en"));
    }

    @Test
    public void pagesAreBuiltFromPropertyFiveAndTheGameAttributes() {
        Phone.restart("RollRush.jad");
        Phone.PHONE.properties.setProperty("Property-2", "op");
        Phone.toMainMenu();
        Phone.down(1);
        // A full link keeps its query and gets clk=0 and car=op appended, op coming from
        // Property-2. A bare page gets aid, clk, car and lng. "!.!" separates pages, and a "none"
        // page is dropped. "!.!" alone yields the single page nolink.
        assertEquals("[http://localhost/g?aid=7&lng=de&clk=0&car=op]", pages("http://localhost/g?aid=7&lng=de"));
        assertEquals("[a&aid=1111&clk=0&car=op&lng=en]", pages("a!.!none"));
        assertEquals("[nolink]", pages("!.!"));
        assertEquals("[]", pages("none"));
        // A trimmed DCHOC-GMG-0 value replaces the list as one page with nothing appended. Once
        // Property-25 holds the same link the list is empty, and "none" in DCHOC-GMG-0 empties it
        // too. Building pages opens no link.
        Phone.PHONE.properties.setProperty("DCHOC-GMG-0", " http://localhost/other ");
        assertEquals("[http://localhost/other]", pages("a"));
        Phone.PHONE.properties.setProperty("Property-25", "http://localhost/other");
        assertEquals("[]", pages("a"));
        Phone.PHONE.properties.setProperty("DCHOC-GMG-0", "none");
        assertEquals("[]", pages("a"));
        assertTrue(Phone.PHONE.openedLinks.isEmpty());
    }

    @Test
    public void aPageWithoutALinkShowsTheNoLinkPanelAndReturnsToItsPage() {
        Phone.restart("RollRush.jad");
        // With nolink, go shows a panel where lastIndex is -2; text 1 returns to page 0, and
        // leaving opens nothing.
        Phone.PHONE.properties.setProperty("Property-5", "nolink");
        Phone.toMainMenu();
        Phone.down(1);
        Phone.fire();
        Phone.waitFor(42);
        Phone.softKey(216);
        Phone.ticks(2);
        assertEquals(-2, AdController.lastIndex);
        Phone.softKey(1);
        Phone.ticks(2);
        assertEquals(0, AdController.lastIndex);
        Phone.softKey(5);
        Phone.waitFor(0);
        assertTrue(Phone.PHONE.openedLinks.isEmpty());
    }

    @Test
    public void leftAndRightFlipThePagesRoundAndGoOpensTheShownOne() {
        Phone.restart("RollRush.jad");
        Phone.PHONE.properties.setProperty("Property-5", "a!.!b!.!c");
        Phone.toMainMenu();
        Phone.down(1);
        Phone.fire();
        Phone.waitFor(42);
        Phone.ticks(2);
        assertTrue(AdController.leftIcon != null && AdController.rightIcon != null);
        // Pages a, b and c start at 0. Two LEFTs wrap to 2 and then 1, and three RIGHTs go to 2, 0
        // and 1, so go opens b.
        Phone.pressGame(Canvas.LEFT);
        Phone.pressGame(Canvas.LEFT);
        Phone.pressGame(Canvas.RIGHT);
        Phone.pressGame(Canvas.RIGHT);
        Phone.pressGame(Canvas.RIGHT);
        Phone.softKey(216);
        Phone.waitFor(0);
        assertTrue(Phone.PHONE.openedLinks.toString(), ((String) Phone.PHONE.openedLinks.elementAt(0)).startsWith("b&aid="));
    }

    /**
     * Sets the list, opens the screen from the selected item and reads AdController.links after 10
     * ticks. Back is pressed only when frame 42 is shown. Either way it waits for frame 0 so the
     * next call starts from the menu.
     */
    private static String pages(String links) {
        Phone.PHONE.properties.setProperty("Property-5", links);
        Phone.fire();
        Phone.ticks(10);
        String pages = Arrays.asList(AdController.links).toString();
        if (Display.state == 42) {
            Phone.softKey(5);
        }
        Phone.waitFor(0);
        return pages;
    }
}
