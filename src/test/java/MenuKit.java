import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * What a paint draws, as text, and board progress in the game's save records.
 */
final class MenuKit {
    private MenuKit() {
    }

    /**
     * A screen-sized Graphics that logs each string as "text|" and each image region as
     * "[sourceX,width@x]" instead of drawing them.
     */
    static Graphics recorder(final StringBuffer log) {
        J2SEMutableImage image = new J2SEMutableImage(Device.getWidth(), Device.getHeight());
        java.awt.Graphics2D awt = (java.awt.Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, Device.getWidth(), Device.getHeight());
        return new J2SEDisplayGraphics(awt, image) {
            // Strings and image regions are only logged, never drawn; other calls still draw on
            // the image.
            public void drawString(String s, int x, int y, int anchor) {
                log.append(s).append('|');
            }

            public void drawRegion(Image src, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
                // The source y, height, transform, target y and anchor are left out of the log.
                log.append('[').append(sx).append(',').append(w).append('@').append(x).append(']');
            }
        };
    }

    /**
     * The text one paint draws, in drawing order, each string followed by '|'.
     */
    static String drawnText(RollRush game) {
        StringBuffer log = new StringBuffer();
        game.paint(recorder(log));
        return log.toString();
    }

    /**
     * Saves a fresh board advanced the given number of cells as the slot's record.
     */
    static void saveProgress(int slot, BoardState board, int advances) throws IOException {
        // The reset comes first so that earlier progress on the same board adds nothing to the
        // count.
        board.reset();
        for (int i = 0; i < advances; i++) {
            board.advance();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A leading byte comes before the board state; savedBoard skips it.
        out.write(0);
        // Closing flushes the data stream before the bytes are taken.
        board.writeState(new DataOutputStream(out)).close();
        Device.saveRecord("gamedata" + slot, out.toByteArray(), 0);
    }

    static BoardState savedBoard(int slot, BoardState board) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Device.loadRecord("gamedata" + slot)));
        // Skips the leading byte that saveProgress writes.
        in.read();
        board.readState(in);
        return board;
    }
}
