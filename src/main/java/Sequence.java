import javax.microedition.lcdui.Graphics;

/**
 * A sprite animation read from /res/&lt;id&gt;.bin: a box with a pivot and a list of timed frames.
 * Instances are shared through ImageLoader, so the playing time, not a frame index, selects what
 * draw paints.
 */
public final class Sequence {
    int id;
    int refCount;

    private int flags;
    private int pivotX;
    private int pivotY;
    private int clipWidth;
    private int clipHeight;

    Frame[] frames;
    private int[] ticks;
    private int[] starts;

    /**
     * The shared empty sequence: one frame without commands, lasting 1000 ms, with a zero box.
     */
    Sequence() {
        id = -1;
        // Holding one frame means draw always finds a frame to paint.
        frames = new Frame[] { new Frame(new int[0][], 0, 0) };
        ticks = new int[] { 1000 };
        starts = new int[] { 0 };
    }

    /**
     * Layout: flags byte, pivot x and y as signed shorts, box width and height as unsigned shorts,
     * a frame count byte, then per frame an unsigned short duration in ms and a command count byte,
     * and per command a type byte, x and y as signed shorts, an int image id and a flip byte.
     */
    Sequence(int id, byte[] data) {
        this.id = id;
        int pos = 0;
        flags = data[pos++] & 0xFF;
        // The short cast sign-extends: bytes FF FE give -2.
        pivotX = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
        pivotY = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
        // No cast here, so bytes FF FE give 65534.
        clipWidth = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        clipHeight = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);

        // A count of 0 leaves frames empty; draw needs at least one frame.
        int count = data[pos++] & 0xFF;
        frames = new Frame[count];
        ticks = new int[count];
        starts = new int[count];
        int time = 0;
        for (int i = 0; i < count; i++) {
            // starts is a running sum: durations 100, 250, 50 give starts 0, 100, 350.
            ticks[i] = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
            starts[i] = time;
            time += ticks[i];

            // Each command takes 10 bytes: 1 + 2 + 2 + 4 + 1.
            int[][] commands = new int[data[pos++] & 0xFF][];
            for (int j = 0; j < commands.length; j++) {
                int[] cmd = commands[j] = new int[5];
                cmd[0] = data[pos++] & 0xFF;
                cmd[1] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                cmd[2] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                // Big-endian, high byte first.
                cmd[3] = ((data[pos++] & 0xFF) << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
                cmd[4] = data[pos++] & 0xFF;
            }
            frames[i] = new Frame(commands, clipWidth, clipHeight);
        }
    }

    public final int size() {
        return frames.length;
    }

    public final Frame getFrame(int i) {
        return frames[i];
    }

    public final int frameTicks(int i) {
        return ticks[i];
    }

    /**
     * The start time of frame i, that is the sum of the durations before it.
     */
    public final int frameStart(int i) {
        return starts[i];
    }

    public final boolean isAnimated() {
        return false;
    }

    /**
     * The plain format has no envelopes, so every parameter keeps its neutral value.
     */
    public final int getParam(int p, int time, boolean repeating) {
        if (p == 0) {
            return -8355712;
        }
        if (p == 3 || p == 4) {
            return 1024;
        }
        return 0;
    }

    public final boolean isReversed() {
        return (flags & 1) != 0;
    }

    public final boolean needsSurface() {
        return (flags & 2) != 0;
    }

    public final int getPivotX() {
        return pivotX;
    }

    public final int getPivotY() {
        return pivotY;
    }

    public final int getClipWidth() {
        return clipWidth;
    }

    public final int getClipHeight() {
        return clipHeight;
    }

    /**
     * Paints the frame that is showing at the given time, with the pivot at (x, y).
     */
    public final void draw(int x, int y, int time) {
        // Walks back to the last frame starting at or before time; a time below 0 shows frame 0
        // and one past the end stays on the last frame, so nothing loops here.
        int i = frames.length - 1;
        while (i > 0 && starts[i] > time) {
            --i;
        }
        int[][] commands = frames[i].commands;
        RenderContext ctx = Device.getRenderContext();
        for (int j = 0; j < commands.length; j++) {
            int[] c = commands[j];
            // Only type 1 commands draw; other types are skipped.
            if (c[0] == 1) {
                ctx.drawSurface(ImageLoader.getImage(c[3]), x + c[1], y + c[2], c[4] & 3, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Stops at zero, so extra releases do nothing.
     */
    public final void release() {
        if (refCount > 0) {
            --refCount;
        }
    }
}
