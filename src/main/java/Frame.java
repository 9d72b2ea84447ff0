/**
 * One frame of a Sequence: its draw commands and, when asked for, an off-screen canvas of the
 * sequence's box size.
 */
public final class Frame {
    // Type 1 is {1, x, y, imageId, flip}.
    int[][] commands;

    private int clipWidth;
    private int clipHeight;
    private ImageCanvas canvas;

    Frame(int[][] commands, int clipWidth, int clipHeight) {
        this.commands = commands;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }

    public final int[][] getCommands() {
        return commands;
    }

    /**
     * Counts the type-1 commands first to size the array, then makes one Cell per such command in
     * order; for commands of types {1, 2, 1}, that gives two cells. A Cell has width 0 when
     * ImageLoader returns no image for the command's imageId.
     */
    public final Cell[] getCells() {
        int count = 0;
        for (int i = 0; i < commands.length; i++) {
            if (commands[i][0] == 1) {
                count++;
            }
        }
        Cell[] cells = new Cell[count];
        count = 0;
        for (int i = 0; i < commands.length; i++) {
            if (commands[i][0] == 1) {
                ImageCanvas image = ImageLoader.getImage(commands[i][3]);
                cells[count++] = new Cell((image != null) ? image.getWidth() : 0);
            }
        }
        return cells;
    }

    /**
     * Made on the first call at clipWidth by clipHeight, then the same canvas is returned on every
     * later call.
     */
    public final ImageCanvas getCanvas() {
        if (canvas == null) {
            canvas = new ImageCanvas(clipWidth, clipHeight);
        }
        return canvas;
    }

    /**
     * Asks ImageLoader for each type-1 command's image and discards the result.
     */
    public final void prepare() {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i][0] == 1) {
                ImageLoader.getImage(commands[i][3]);
            }
        }
    }
}
