import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens GameScreen keeps in its subScreens array: the results screen and the hub.
 * It holds the labels, sprites and layout a screen builds in its enter steps, the last key and
 * key flags, and one optional popup box.
 */
public abstract class SubScreen {

    protected String[][] labels;
    protected AnimatedSprite[] sprites;
    protected int[] layout;

    protected int width;
    protected int height;
    protected int spacing;
    protected int maxHeight;

    protected boolean needsRepaint;

    protected MenuList popup;

    protected int lastKey = -1;
    protected int keyFlags;
    protected int screenId;

    protected SubScreen() {
        this.width = Device.getWidth();
        this.height = Device.getHeight();
        // The same padding as the menu lists.
        this.spacing = 4;
        // The panel height GameplayScreen falls back to when its content does not fit.
        this.maxHeight = this.height - Device.getSoftKeyHeight() - 12;
    }

    public abstract void enter(int step);

    public abstract void paint(Graphics g);

    public abstract void restart();

    protected abstract void updateHints();

    /**
     * updateHints runs only after refresh or a popup change set needsRepaint, and then once per
     * call.
     */
    public int handleKey(int dt) {
        if (this.needsRepaint) {
            this.needsRepaint = false;
            updateHints();
        }
        return 0;
    }

    /**
     * Records the key of a press or command, and for a press the same bits as GameLoop.onAction.
     */
    public void onEvent(int key, int type) {
        // Types 0 and 3 record the key; only type 0 maps it to a flag bit.
        if (type == 3 || type == 0) {
            this.lastKey = key;
        }
        if (type == 0) {
            // Bits accumulate until consumeKeys or refresh clears them; 4 then 6 gives flags 3.
            switch (Device.getKeyAction(key)) {
                case Canvas.KEY_NUM4:
                    this.keyFlags |= 1;
                    break;
                case Canvas.KEY_NUM6:
                    this.keyFlags |= 2;
                    break;
                case Canvas.KEY_NUM2:
                    this.keyFlags |= 4;
                    break;
                case Canvas.KEY_NUM8:
                    this.keyFlags |= 8;
                    break;
                case Canvas.KEY_NUM5:
                    this.keyFlags |= 16;
                    break;
                case Canvas.KEY_STAR:
                    this.keyFlags |= 32;
                    break;
                case Canvas.KEY_POUND:
                    this.keyFlags |= 64;
                    break;
                // Bit 128 is the bit Keypad.setMask tests.
                case Canvas.KEY_NUM0:
                    this.keyFlags |= 128;
                    break;
                default:
                    break;
            }
        }
    }

    public void refresh() {
        this.lastKey = -1;
        this.keyFlags = 0;
        this.needsRepaint = true;
    }

    /**
     * Closing the popup also asks for a repaint; pending keys are dropped afterwards.
     */
    public final void clear() {
        closePopup();
        consumeKeys();
    }

    /**
     * Releases each non-null sprite once; a second call finds sprites null and releases nothing.
     */
    public void dispose() {
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; i++) {
                if (this.sprites[i] != null) {
                    this.sprites[i].release();
                }
            }
        }
        this.sprites = null;
        this.labels = null;
        this.layout = null;
        this.popup = null;
    }

    /**
     * Consumes the key and flags acted on. The canvas repaints on its own, so the soft keys are
     * left alone here.
     */
    protected final void consumeKeys() {
        this.lastKey = -1;
        this.keyFlags = 0;
    }

    protected final void closePopup() {
        this.popup = null;
        this.needsRepaint = true;
    }

    protected final void showMessage(String s) {
        openPopup(null, new String[]{s});
    }

    protected final void showMessageLines(String[] lines) {
        openPopup(null, lines);
    }

    protected final void showTitledMessage(String title, String s) {
        openPopup(title, new String[]{s});
    }

    protected final void showPrompt(String title, String s) {
        openPopup(title, new String[]{s});
    }

    /**
     * A style-4 box sized to its lines and centred above the soft keys.
     */
    private void openPopup(String title, String[] lines) {
        MenuList box = new ScrollMenu();
        box.initItems(1, lines.length, 3);
        if (title != null) {
            box.setTitle(title, null, 1);
        }
        for (int i = 0; i < lines.length; i++) {
            box.setItem(i, 1, lines[i], null, -1);
        }
        box.setSoftKey(1, 0);
        box.setStyle(4);
        int w = this.width - 12;
        int area = this.height - Device.getSoftKeyHeight();
        // A provisional position at width w, before the box is measured.
        box.setPosition(6, 0, w, this.height);
        int h = box.getPreferredHeight(w, area);
        // Centred in the area above the soft keys: area 300 and h 100 give y 100.
        box.setPosition(6, (area - h) / 2, w, h);
        this.popup = box;
        this.needsRepaint = true;
    }
}
