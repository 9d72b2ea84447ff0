import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuListTest {
    @BeforeClass
    public static void loadFontsAndIndicators() {
        Phone.start("RollRush.jad");
        Phone.waitFor(39);
    }

    @Test
    public void selectionWrapsRoundPastEmptySlotsAndADisabledOptionStillFires() {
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
        list.setChoiceItem(0, "Sound", null, new String[] {"Off", "Low", "Medium", "High"}, null, 7);
        list.relayout(Device.getWidth(), Device.getHeight());
        list.onKey('4', 0);
        assertEquals(3, list.getItemValueIndex(0));
        assertEquals(7, list.update(50)[1]);
        list.onKey('6', 0);
        assertEquals(0, list.getItemValueIndex(0));
        assertEquals(7, list.update(50)[1]);
    }
}
