/*
 * Checks BitmapFont. It reads a glyph table and takes its height from it, measures and draws table
 * characters as image regions and other characters with the fallback Font, and refuses a table cut
 * short.
 */
import static org.junit.Assert.assertEquals;

import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuFontTest {
    @Test
    public void glyphsOfTheTableAreCutFromTheImageAndOtherCharactersComeFromTheFont() throws IOException {
        Phone.start("RollRush.jad");
        Font font = Font.getFont(32, 0, 8);
        // Height 30, two glyphs: 'A' at x 0, 3 wide, and 'B' at x 3, 4 wide.
        byte[] table = {30, 2, 0, 'A', 0, 0, 3, 0, 'B', 0, 3, 4};
        BitmapFont menu = new BitmapFont(Image.createImage(7, 30), table, font, 0xFFFFFF, -1);
        assertEquals(30, menu.getHeight());
        // The width adds the glyph widths and the font's width for '?': 3 + 4 + charWidth('?').
        int width = 3 + 4 + font.charWidth('?');
        assertEquals(width, menu.stringWidth("AB?"));
        StringBuffer log = new StringBuffer();
        menu.drawString(MenuKit.recorder(log), "AB?", 40, 0, Graphics.HCENTER | Graphics.TOP);
        // HCENTER puts the left edge at 40 minus half the width. 'A' is cut from source x 0 there
        // and 'B' from source x 3, three pixels further on, while '?' goes through drawString.
        int x = 40 - (width >> 1);
        assertEquals("[0,3@" + x + "][3,4@" + (x + 3) + "]?|", log.toString());
    }

    @Test(expected = EOFException.class)
    public void aTruncatedGlyphTableIsRefused() throws IOException {
        Phone.start("RollRush.jad");
        // The second glyph's entry stops after its character, so reading runs out of bytes.
        new BitmapFont(Image.createImage(7, 30), new byte[] {30, 2, 0, 'A', 0, 0, 3, 0, 'B'}, Font.getDefaultFont(), 0, -1);
    }
}
