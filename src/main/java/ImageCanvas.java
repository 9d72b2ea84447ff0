/*
 * Wraps an Image with an optional logical size. A Graphics is created only for mutable images, so
 * drawing and clipping apply to those alone. Width and height of 0 mean the image's own size is
 * used.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas {
    Image image;

    Graphics graphics;

    int pixels[];

    int pixelRows[][];

    int scrollX;

    int scrollY;

    int width;

    int height;

    public ImageCanvas(Image image) {
        this.image = image;
        if (image.isMutable())
            graphics=image.getGraphics();
    }

    public ImageCanvas(int width, int height) {
        image = Image.createImage(width, height);
        graphics=image.getGraphics();
    }

    public ImageCanvas(int resourceIndex) {
        this(Device.loadImage(resourceIndex));
    }

    /**
     * The first argument is not read, and the scroll offsets are reset. The clip covers the
     * logical size only when both dimensions are nonzero; otherwise it covers the whole image.
     */
    public final void setClipSize(int zero, int clipWidth, int clipHeight) {
        scrollX = 0;
        scrollY = 0;
        width = clipWidth;
        height = clipHeight;
        if (image.isMutable()) {
            if (hasCustomSize())
                graphics.setClip(0, 0, clipWidth, clipHeight);
            else
                graphics.setClip(0, 0, image.getWidth(), image.getHeight());
        }
    }

    /**
     * Both must be nonzero, so width 100 with height 0 gives false here, even though getWidth
     * still returns 100.
     */
    public final boolean hasCustomSize() {
        return width != 0 && height != 0;
    }

    public final int getHeight() {
        return (height != 0) ? height : image.getHeight();
    }

    /**
     * Pixels are always read from the underlying image, whatever logical size is set.
     */
    public final void getRgb(int[] rgbData, int offset, int stride, int x, int y,
            int width, int height) {
        if (hasCustomSize()) {
        }
        image.getRGB(rgbData, offset, stride, x, y, width, height);
    }

    public final int getWidth() {
        return (width != 0) ? width : image.getWidth();
    }

}
