/*
 * Static holder for the current state number, three fonts, a pending selection index, two
 * BoardState slots and a frame counter, with thin wrappers that forward text, repaint and width
 * requests to Device. It is abstract and implements GameListener, so subclasses provide the
 * listener methods.
 */
import javax.microedition.lcdui.Font;

public abstract class Display implements GameListener {
    public static int state;

    public static BitmapFont primaryFont, secondaryFont, tertiaryFont;


    /**
     * AnimationPlayer.getProgressPercent treats any value above -1 as complete.
     */
    public static int pendingSelection;


    public static BoardState[] boards = new BoardState[2];

    public static int frameCount;

    /**
     * The font lookup's result is discarded, so the call has no effect on the stored fonts.
     */
    public static void setFonts(BitmapFont primary, BitmapFont secondary, BitmapFont tertiary) {
        primaryFont = primary;
        secondaryFont = secondary;
        tertiaryFont = tertiary;
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public static void showText(int id) {
        Device.showText(id, 0);
    }

    public static void refresh() {
        Device.repaint();
    }

    public static final int getScreenWidth() {
        return Device.getWidth();
    }
}
