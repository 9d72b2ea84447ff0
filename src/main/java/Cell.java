/**
 * One image of a frame, as far as the layout needs it: its width.
 */
public final class Cell {
    /**
     * The field is public and mutable, while the constructor is package-private.
     */
    public int width;

    Cell(int width) {
        this.width = width;
    }
}
