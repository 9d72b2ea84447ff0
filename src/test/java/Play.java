import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Ways through the play menus, a held key, the form on show and a track checked against its
 * file, for the play tests.
 */
final class Play {
    /**
     * 30 in fixed point with 12 fraction bits; lead-in and run-out points lie this far apart.
     */
    private static final int STEP = 30 << 12;

    private Play() {
    }

    /**
     * From a fresh start into the first level of a mode (0 Campaign, 1 Challenge), past its
     * intro popup.
     */
    static RollRush toLevel(int mode) {
        RollRush game = Phone.start("RollRush.jad");
        Phone.toMainMenu();
        Phone.down(2);
        Phone.fire();
        Phone.waitFor(2);
        Phone.down(mode);
        Phone.fire();
        // Frames differ by mode: mode 0 passes 30, 19 and 21, mode 1 passes 32, 20 and 22.
        Phone.waitFor(30 + 2 * mode);
        Phone.softKey(1);
        Phone.waitFor(19 + mode);
        Phone.fire();
        Phone.waitFor(21 + mode);
        Phone.fire();
        Phone.waitFor(47);
        return game;
    }

    /**
     * From the row list into the first open level's race, and a second of it.
     */
    static void race() {
        Phone.waitFor(19);
        Phone.fire();
        Phone.waitFor(21);
        Phone.fire();
        Phone.waitFor(47);
        Phone.ticks(20);
    }

    /**
     * Holds a key for at most the given ticks, or until the scene leaves its frame.
     */
    static void hold(RollRush game, int keyCode, int ticks) {
        int frame = Display.state;
        game.keyPressed(keyCode);
        // Stops early once the frame changes, so the held key does not carry into the next screen.
        for (int i = 0; i < ticks && Display.state == frame; i++) {
            Phone.tick();
        }
        game.keyReleased(keyCode);
    }

    /**
     * From the results of a run to the level-end menu.
     */
    static void toLevelEnd() {
        Phone.waitFor(52);
        Phone.softKey(14);
        Phone.softKey(1);
        Phone.waitFor(24);
    }

    static AnimationPlayer scene(RollRush game) {
        try {
            // mainScene is read by reflection, so renaming it breaks every label check.
            Field scene = RollRush.class.getDeclaredField("mainScene");
            scene.setAccessible(true);
            return (AnimationPlayer) scene.get(game);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text of an item of the form on show.
     */
    static String label(RollRush game, int item) {
        try {
            Field lines = MenuList.class.getDeclaredField("itemLines");
            lines.setAccessible(true);
            // The scene's animator must be the MenuList on show, or reading the field fails.
            String[] text = ((String[][]) lines.get(scene(game).animator))[item];
            // A label wrapped over several lines is joined back with single spaces.
            StringBuffer joined = new StringBuffer(text[0]);
            for (int i = 1; i < text.length; i++) {
                joined.append(' ').append(text[i]);
            }
            return joined.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The slot's nodes read straight from the file, then found in order among the track's points,
     * after nine lead-in points and before 24 run-out points.
     */
    static void assertTrack(int file, int slot) throws IOException {
        DataInputStream in = new DataInputStream(
                Play.class.getResourceAsStream("/res/" + file + ".bin"));
        // Skips the leading byte and the 4-byte entries of earlier slots; that slot's int then
        // says how far past it the data starts.
        in.skip(1 + 4 * slot);
        in.skip(in.readInt());
        int nodes = in.readShort();
        for (int i = 0; i < 9; i++) {
            assertEquals(i * STEP, Track.coordX[i]);
            assertEquals(0, Track.coordY[i]);
        }
        int x = 9 * STEP;
        int y = 0;
        int point = 9;
        for (int node = 0; node < nodes; node++) {
            // Points between nodes are skipped; y in the file grows the opposite way to coordY.
            while (Track.coordX[point] != x || Track.coordY[point] != -y) {
                point++;
                assertTrue("node " + node + " of slot " + slot, point < Track.pointCount - 24);
            }
            in.read();
            // A node moves by signed bytes times 3, scaled by 12 bits: a byte of -2 moves x by -6
            // << 12.
            x += in.readByte() * 3 << 12;
            y += in.readByte() * 3 << 12;
            in.read();
        }
        // The run-out is level, and its last point is 24 steps right of the point before it.
        int last = Track.pointCount - 25;
        assertEquals(Track.coordX[last] + 24 * STEP, Track.coordX[Track.pointCount - 1]);
        assertEquals(Track.coordY[last], Track.coordY[Track.pointCount - 1]);
        in.close();
    }
}
