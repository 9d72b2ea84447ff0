import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The drawing state sprites paint through: a Graphics, a translation, a colour that is neutral at
 * 0xFF808080, a scale where 1024 is 1.0, an origin offset and a target, with a save stack.
 */
public final class RenderContext {
    // Flip bit 1 mirrors X and bit 2 mirrors Y; both together turn the image half round.
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

    private Graphics graphics;
    /**
     * -8355712 is 0xFF808080, the neutral colour; an alpha byte of 0 makes drawSurface draw
     * nothing.
     */
    private int color = -8355712;
    private int originX;
    private int scaleX = 1024;
    private int scaleY = 1024;
    private int flipX;
    private int flipY;
    private int mirror;
    private int target;
    private int translateX;
    private int translateY;

    private ImageCanvas surface;
    private int surfaceWidth;
    private int surfaceHeight;

    private Vector stack = new Vector();
    // Canvases that already hold their frame.
    private Vector drawnSurfaces = new Vector();

    public final Graphics getGraphics() {
        return graphics;
    }

    public final void setGraphics(Graphics g) {
        graphics = g;
    }

    public final int getColor() {
        return color;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final int getOriginX() {
        return originX;
    }

    public final void setOriginX(int originX) {
        this.originX = originX;
    }

    public final int getScaleX() {
        return scaleX;
    }

    public final int getScaleY() {
        return scaleY;
    }

    public final void setScale(int scaleX, int scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public final int getFlipX() {
        return flipX;
    }

    public final int getFlipY() {
        return flipY;
    }

    public final int getMirror() {
        return mirror;
    }

    /**
     * Pushes two entries per save, the Graphics and then the state; every save needs exactly one
     * restore, or later restores cast the wrong entry. Flips, mirror and surface are not saved.
     */
    public final void save() {
        stack.addElement(graphics);
        stack.addElement(new int[] { translateX, translateY, color, scaleX, scaleY, originX, target });
    }

    /**
     * On an empty stack lastElement throws NoSuchElementException.
     */
    public final void restore() {
        int[] state = (int[]) stack.lastElement();
        stack.removeElementAt(stack.size() - 1);
        graphics = (Graphics) stack.lastElement();
        stack.removeElementAt(stack.size() - 1);
        translateX = state[0];
        translateY = state[1];
        color = state[2];
        scaleX = state[3];
        scaleY = state[4];
        originX = state[5];
        target = state[6];
    }

    public final int getTarget() {
        return target;
    }

    public final void setTarget(int target) {
        this.target = target;
    }

    /**
     * Graphics, target, flips and surface keep their values.
     */
    public final void resetState() {
        color = -8355712;
        scaleX = 1024;
        scaleY = 1024;
        originX = 0;
        translateX = 0;
        translateY = 0;
    }

    public final void setSurface(ImageCanvas c, int w, int h) {
        surface = c;
        surfaceWidth = w;
        surfaceHeight = h;
    }

    /**
     * Sets the translation; it does not add to it.
     */
    public final void setTranslation(int x, int y) {
        translateX = x;
        translateY = y;
    }

    public final int getTranslateX() {
        return translateX;
    }

    public final int getTranslateY() {
        return translateY;
    }

    public final void bindSurface(ImageCanvas c) {
        // Draws go to the canvas's own Graphics from here on; save first to get the earlier
        // Graphics back with restore.
        graphics = c.graphics;
    }

    /**
     * true if the canvas was drawn before; the first call marks it as drawn.
     */
    public final boolean markDrawn(ImageCanvas c) {
        // The list only grows, so a canvas reports drawn from its second call on.
        if (drawnSurfaces.contains(c)) {
            return true;
        }
        drawnSurfaces.addElement(c);
        return false;
    }

    public final void drawSurface(ImageCanvas s, int x, int y, int flip, int anchor) {
        if (s == null || graphics == null || (color & 0xff000000) == 0) {
            return;
        }
        // Only the translation and the flip reach the draw; scale, colour and origin are not
        // applied.
        graphics.drawRegion(s.image, 0, 0, s.getWidth(), s.getHeight(), TRANSFORMS[flip & 3], translateX + x, translateY + y, anchor);
    }
}
