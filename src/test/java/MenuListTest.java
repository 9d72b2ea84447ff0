/*
 * Exercises MenuList and AnimatedSprite outside any scene: selection over a list with an empty
 * slot, a choice item that wraps both ways, a text input item, and frame timing. The game is
 * started once and run to frame 39 before all tests, so the lists lay out and paint on a running
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuListTest {
    private static RollRush game;

    @BeforeClass
    public static void loadFontsAndIndicators() {
        game = Phone.start("RollRush.jad");
        Phone.waitFor(39);
    }

    @Test
    public void selectionWrapsRoundPastEmptySlotsAndADisabledOptionStillFires() {
        // Slot 1 stays empty and item 3 is disabled. From item 0, '2' wraps up to 3. From 3, '8'
        // wraps to 0 and then skips slot 1 to reach 2.
        MenuList list = new MenuList();
        list.initItems(0, 4, 0);
        list.setTextItem(0, 0, "a", 10);
        list.setTextItem(2, 0, "b", 12);
        list.setTextItem(3, 0, "c", 13);
        list.setItemEnabled(3, 1);
        list.relayout(Device.getWidth(), Device.getHeight());
        assertEquals(0, list.getSelectedIndex());
        list.onKey('2', 0);
        assertEquals(3, list.getSelectedIndex());
        // Moving the selection reports nothing. '5' on the disabled item 3 still returns {1, 13},
        // 13 being its id.
        assertNull(list.update(50));
        list.onKey('5', 0);
        int[] result = list.update(50);
        assertEquals(1, result[0]);
        assertEquals(13, result[1]);
        list.onKey('8', 0);
        assertEquals(0, list.getSelectedIndex());
        list.onKey('8', 0);
        assertEquals(2, list.getSelectedIndex());
    }

    @Test
    public void aChoiceWrapsBothWaysAndReportsEachChange() {
        MenuList list = new MenuList();
        list.initItems(0, 1, 0);
        // With four values, '4' from index 0 wraps to 3 and '6' from 3 wraps to 0. Each change
        // makes update return the item id 7.
        list.setChoiceItem(0, "Sound", null, new String[] {"Off", "Low", "Medium", "High"}, null, 7);
        list.relayout(Device.getWidth(), Device.getHeight());
        list.onKey('4', 0);
        assertEquals(3, list.getItemValueIndex(0));
        assertEquals(7, list.update(50)[1]);
        list.onKey('6', 0);
        assertEquals(0, list.getItemValueIndex(0));
        assertEquals(7, list.update(50)[1]);
        // More images than texts: the choices past the last text still paint.
        Image icon = Image.createImage(4, 4);
        // One text and two images: the value can reach index 1, and paint must cope with no text
        // for it.
        list.setChoiceItem(0, "Sound", null, new String[] {"Off"}, new Image[] {icon, icon}, 7);
        list.relayout(Device.getWidth(), Device.getHeight());
        list.onKey('6', 0);
        assertEquals(1, list.getItemValueIndex(0));
        list.paint(Image.createImage(Device.getWidth(), Device.getHeight()).getGraphics());
    }

    @Test
    public void aKeyPressedAgainAfterTheCaretMovedTypesANewLetter() {
        MenuList list = new MenuList();
        list.initItems(0, 1, 0);
        // After '5' and '2', LEFT moves the caret, and the next '2' starts a new letter instead of
        // cycling the last one, so the text ends as "aa".
        list.setInputItem(0, 0, "", "Name", null, 8, 3);
        list.relayout(Device.getWidth(), Device.getHeight());
        list.onKey('5', 0);
        list.onKey('2', 0);
        list.onKey(game.getKeyCode(Canvas.LEFT), 0);
        list.onKey('2', 0);
        assertEquals("aa", list.getInputText(0));
    }

    @Test
    public void anAnimationKeepsTheLeftoverTimeOfEveryFrameChangeButTheFirst() {
        // One frame of 1000 ms, played three times.
        AnimatedSprite player = new AnimatedSprite(ImageLoader.loadSequences(new int[] {65579}, true), false);
        player.setAnimation(0, 3, true);
        player.advance(1500);
        player.advance(600);
        player.advance(600);
        player.advance(850);
        assertTrue(player.isFinished());
    }
}
