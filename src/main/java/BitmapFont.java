import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A text face. Characters the metrics map are cut from the glyph image; every other character is
 * drawn with the Font, in one colour and with an optional one-pixel outline.
 *
 * Metrics: u8 glyph height, u8 count, then count x {u16 char, u16 x, u8 width}. No glyphs are used
 * when the image or the metrics are missing, or the count is 0.
 */
public final class BitmapFont {
    private final Font font;
    private final int colour;
    private final int outline;
    private Image glyphs;
    private char[] glyphChars;
    private int[] glyphX;
    private int[] glyphWidths;
    private int glyphHeight;
    private final int height;
    private int maxCharWidth;

    public BitmapFont(Image glyphs, byte[] metrics, Font font, int colour, int outline) throws IOException {
        this.font = font;
        this.colour = colour;
        this.outline = outline;
        // If metrics holds fewer entries than count says, the reads throw EOFException out of the
        // constructor.
        if (glyphs != null && metrics != null && metrics.length >= 2) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(metrics));
            int rows = in.readUnsignedByte();
            int count = in.readUnsignedByte();
            if (count > 0) {
                glyphChars = new char[count];
                glyphX = new int[count];
                glyphWidths = new int[count];
                for (int i = 0; i < count; i++) {
                    // readChar reads two bytes, high byte first.
                    glyphChars[i] = in.readChar();
                    glyphX[i] = in.readUnsignedShort();
                    glyphWidths[i] = in.readUnsignedByte();
                    // maxCharWidth also takes the font's printable ASCII widths into account,
                    // below.
                    maxCharWidth = Math.max(maxCharWidth, glyphWidths[i]);
                }
                this.glyphs = glyphs;
                glyphHeight = rows;
            }
        }
        // Both glyphs and font text use this one line height, whichever of the two is taller.
        height = Math.max(glyphHeight, font.getHeight());
        for (char c = 32; c < 127; c++) {
            maxCharWidth = Math.max(maxCharWidth, font.charWidth(c));
        }
    }

    public final int getHeight() {
        return height;
    }

    public final int getLineHeight() {
        return height;
    }

    public final int getMaxCharWidth() {
        return maxCharWidth;
    }

    public final int charWidth(char c) {
        int i = indexOf(c);
        return i >= 0 ? glyphWidths[i] : font.charWidth(c);
    }

    /**
     * The sum of the character widths, so it agrees with per-character wrapping.
     */
    public final int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    public final void drawChar(Graphics g, char c, int x, int y, int anchor) {
        drawString(g, String.valueOf(c), x, y, anchor);
    }

    /**
     * Leaves the text colour set, for callers that draw on in it.
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Halving rounds down. For example, a width of 15 moves x left by 7.
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            // Only BOTTOM moves y. Any other vertical anchor draws as TOP.
            y -= height;
        }
        if (glyphChars == null) {
            drawText(g, s, x, y);
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int k = indexOf(c);
            if (k >= 0) {
                // Glyphs sit in one row at the top of the image, each at its own x.
                g.drawRegion(glyphs, glyphX[k], 0, glyphWidths[k], glyphHeight, Sprite.TRANS_NONE, x, y,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                drawText(g, String.valueOf(c), x, y);
            }
            // The advance uses charWidth, as stringWidth does, so drawn and measured widths agree.
            x += charWidth(c);
        }
        g.setColor(colour);
    }

    private void drawText(Graphics g, String s, int x, int y) {
        g.setFont(font);
        // -1 means no outline. The four offset copies go down first so the main text lands on top.
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(colour);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private int indexOf(char c) {
        if (glyphChars != null) {
            // This is a linear search, run once per character drawn or measured.
            for (int i = 0; i < glyphChars.length; i++) {
                if (glyphChars[i] == c) {
                    return i;
                }
            }
        }
        return -1;
    }
}
