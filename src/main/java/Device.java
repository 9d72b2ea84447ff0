import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The platform side, all static: resources and text under /res, records, JAD properties, audio,
 * key mapping, the screen size and the soft keys, which are Commands on the canvas.
 */
public final class Device {
    private static Canvas canvas;

    private static Hashtable texts;

    private static RenderContext renderContext;

    private static Menu2 menu;

    private static BitmapFont softKeyFont;

    // Registered soft keys by command id: label, type byte (2 = back) and the Command once shown.
    private static String[] labels = new String[128];

    private static byte[] types = new byte[128];

    private static Command[] commands = new Command[128];

    /**
     * At most two soft keys are shown at once: left, then right.
     */
    private static Command[] shown = new Command[2];

    private static int shownCount;

    private static Player player;

    private static int soundLevel;

    // Multi-tap letters of keys '0' to '9', each ending with the digit itself.
    private static final String[] KEY_CHARS = {" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    /**
     * Called by the Launcher once the canvas exists. Until then the screen is 176 x 208.
     */
    static void setCanvas(Canvas c) {
        canvas = c;
    }

    private static byte[] read(String name) {
        InputStream in = Device.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static final byte[] loadResource(int id) {
        // A negative id means no resource, and no file is looked up.
        if (id < 0) {
            return null;
        }
        return read("/res/" + id + ".bin");
    }

    public static final DataInputStream openStream(int id) throws IOException {
        byte[] data = loadResource(id);
        if (data == null) {
            // A missing resource becomes an IOException here, where loadResource returns null.
            throw new IOException("no resource " + id);
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static final Image loadImage(int id) {
        if (id < 0) {
            return null;
        }
        try {
            return Image.createImage("/res/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static final Image getImage(int id) {
        // Goes through ImageLoader rather than loadImage, so images are shared with the sprites.
        ImageCanvas image = ImageLoader.getImage(id);
        return image != null ? image.image : null;
    }

    /**
     * Texts come from /res/text.txt, one "id=text" per line, read once. A line break inside a text
     * stays as the two characters \n, which MenuList splits on.
     */
    public static final String getText(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                byte[] data = read("/res/text.txt");
                // A missing file leaves an empty table, which is kept, so every id then returns
                // null and nothing is retried.
                String all = data != null ? new String(data, "UTF-8") : "";
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end == -1) {
                        end = all.length();
                    }
                    String line = all.substring(start, end);
                    // Handles CRLF line ends.
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    int split = line.indexOf('=');
                    // Lines with no '=' or starting with '=' are skipped, as are ids that fail to
                    // parse. A repeated id replaces the earlier text.
                    if (split > 0) {
                        try {
                            texts.put(new Integer(Integer.parseInt(line.substring(0, split).trim())), line.substring(split + 1));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    start = end + 1;
                }
            } catch (IOException ignored) {
            }
        }
        return (String) texts.get(new Integer(id));
    }

    /**
     * Replaces each {i} in s with args[i].
     */
    public static final String formatText(String s, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            int pos;
            // For example, "{0} of {1}" with "3" and "5" gives "3 of 5". Keys are replaced in
            // order, so a later key that appears inside an earlier argument is replaced too.
            while ((pos = s.indexOf(key)) != -1) {
                s = s.substring(0, pos) + args[i] + s.substring(pos + key.length());
            }
        }
        return s;
    }

    public static final RenderContext getRenderContext() {
        if (renderContext == null) {
            renderContext = new RenderContext();
        }
        return renderContext;
    }

    /**
     * Record 1 of the store, or null.
     */
    public static final byte[] loadRecord(String name) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Only record id 1 is read, which is the id the first addRecord gets in a new store.
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (RecordStoreException ignored) {
        }
        return data;
    }

    /**
     * Writes through to record 1 of the store, creating it if needed. The flag is not used.
     */
    public static final void saveRecord(String name, byte[] data, int flag) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                // The first save adds the record, which becomes id 1. Later saves overwrite it.
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException ignored) {
        }
    }

    /**
     * Stand-in: does nothing, so no saved data is ever deleted.
     */
    public static final void resetRecords() {
    }

    /**
     * Stand-in: does nothing, as saveRecord already writes through.
     */
    public static final void flushRecords() {
    }

    /**
     * The JAD property "Property-n", or null.
     */
    public static final String getProperty(int n) {
        // Needs Launcher.instance to be set.
        return Launcher.instance.getAppProperty("Property-" + n);
    }

    public static final String getAttribute(String name) {
        return Launcher.instance.getAppProperty(name);
    }

    public static final String getVersion() {
        return Launcher.instance.getAppProperty("MIDlet-Version");
    }

    /**
     * The sound level, 0 (off) to 3.
     */
    public static final int getSetting() {
        return soundLevel;
    }

    public static final void setMode(int m) {
        // Zero or below stops any sound. Positive values change nothing.
        if (m <= 0) {
            releaseAudio();
        }
    }

    public static final void setLevel(int l) {
        // Stored as given. Only the value 0 is tested, in post.
        soundLevel = l;
    }

    /**
     * Plays /res/res.wav, replacing the current sound; loops -1 repeats it for ever. Nothing plays at
     * level 0, and failures are ignored.
     */
    public static final void post(int res, int loops) {
        if (soundLevel == 0) {
            return;
        }
        // The current sound is released first, so only one player exists at a time.
        releaseAudio();
        try {
            player = Manager.createPlayer(Device.class.getResourceAsStream("/res/" + res + ".wav"), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception ignored) {
        }
    }

    public static final void releaseAudio() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            // Closed even when stop failed.
            player.close();
            player = null;
        }
    }

    /**
     * Stand-in: does nothing.
     */
    public static final void initAudio() {
    }

    /**
     * Stand-in: does nothing, as no sound is given for the counter step.
     */
    public static final void onCounterStep() {
    }

    /**
     * Keys '0' to '9', '*' and '#' map to themselves, the arrows and fire to 50, 52, 54, 56 and 53,
     * anything else to 0. Command ids come through here too and give 0.
     */
    public static final int getKeyAction(int keyCode) {
        // Digits, '*' and '#' are returned before game actions are checked, so such a key never
        // maps to an arrow.
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        try {
            // getGameAction throws IllegalArgumentException for codes it does not know, such as
            // command ids, and those give 0.
            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP:
                    return Canvas.KEY_NUM2;
                case Canvas.LEFT:
                    return Canvas.KEY_NUM4;
                case Canvas.FIRE:
                    return Canvas.KEY_NUM5;
                case Canvas.RIGHT:
                    return Canvas.KEY_NUM6;
                case Canvas.DOWN:
                    return Canvas.KEY_NUM8;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return 0;
    }

    /**
     * The type byte registered for command cmd, where 2 means back; 0 if it is unknown.
     */
    public static final int getActionType(int cmd) {
        if (cmd < 0 || cmd >= types.length) {
            return 0;
        }
        return types[cmd];
    }

    /**
     * The multi-tap characters of a key, or null if it types none. Mode 0 is lower case, 1 upper
     * case, and 2 and 3 give the digit only.
     */
    public static final char[] getKeyChars(int key, int mode) {
        if (key < '0' || key > '9') {
            return null;
        }
        if (mode >= 2) {
            return new char[]{(char) key};
        }
        String chars = KEY_CHARS[key - '0'];
        // For example, key '2' in mode 1 gives "ABC2".
        return (mode == 1 ? chars.toUpperCase() : chars).toCharArray();
    }

    public static final int getWidth() {
        return canvas != null ? canvas.getWidth() : 176;
    }

    public static final int getHeight() {
        return canvas != null ? canvas.getHeight() : 208;
    }

    /**
     * The height of the soft-key strip at the bottom of the screen.
     */
    public static final int getSoftKeyHeight() {
        if (softKeyFont == null) {
            // Uses the platform default font until registerFont is called.
            return Font.getDefaultFont().getHeight();
        }
        return softKeyFont.getHeight();
    }

    public static final void registerFont(BitmapFont font) {
        softKeyFont = font;
    }

    /**
     * Defines soft key cmd with the label of text textId and a type byte (2 = back). The icon is not
     * shown.
     */
    public static final void registerEntry(int cmd, int textId, Image icon, int type) {
        // cmd must be between 0 and 127. This method does not check it.
        String label = getText(textId);
        // A missing text becomes "", so showText still accepts the key.
        labels[cmd] = label != null ? label : "";
        types[cmd] = (byte) type;
        // Drops the cached Command so the new label is used the next time the key is shown.
        commands[cmd] = null;
    }

    /**
     * Shows registered soft key id as a Command on the canvas: the first shown goes left, the second
     * right. Unregistered ids and any past two are ignored. The slot is not used.
     */
    public static final void showText(int id, int slot) {
        if (shownCount >= shown.length || id < 0 || id >= labels.length || labels[id] == null) {
            return;
        }
        Command command = commands[id];
        // The priority records the position. A cached Command is reused only when it was made for
        // the same position, so the second key shown has priority 2.
        if (command == null || command.getPriority() != shownCount + 1) {
            command = new Command(labels[id], types[id] == 2 ? Command.BACK : Command.SCREEN, shownCount + 1);
            commands[id] = command;
        }
        canvas.addCommand(command);
        shown[shownCount++] = command;
    }

    /**
     * Removes the shown soft keys.
     */
    public static final void repaint() {
        while (shownCount > 0) {
            canvas.removeCommand(shown[--shownCount]);
            shown[shownCount] = null;
        }
    }

    /**
     * The soft key id of a shown Command, or -1.
     */
    static int getCommandId(Command c) {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public static final Menu2 getMenu() {
        // Created on first use. Every caller then gets the same instance.
        if (menu == null) {
            menu = new Menu2();
        }
        return menu;
    }

    /**
     * Stand-in: does nothing.
     */
    public static final void fireEvent(int id) {
    }

    /**
     * Stand-in: no unit is appended, so this returns "".
     */
    public static final String getUnit(int n) {
        return "";
    }
}
