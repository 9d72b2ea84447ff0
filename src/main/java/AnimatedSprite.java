import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//an animation executor, plays a single Sequence or one of several Sequences
//supports playing once, a given number of times or forever
public final class AnimatedSprite
{
    private Sequence[] frames;
    private Sequence currentFrame;
    private int frameIndex;
    private int elapsedTicks;
    /**
     * Set by setAnimation and cleared at the first frame change that follows.
     */
    private boolean resetPending;
    /**
     * -1 loops forever, a positive value plays that many passes, and -2 lets the sequence decide
     * in restart.
     */
    private int loopMode;
    /**
     * Passes left to play. -1 means forever, and 0 means finished or never started.
     */
    private int repeatCount;

    private static boolean cacheEnabled = true;
    /**
     * These pools are shared by all sprites. A canvas sits in usedSurfaces only while one paint is
     * using it.
     */
    private static Vector usedSurfaces;
    private static Vector freeSurfaces;
    private static int fixedPointShift = 10;
    /**
     * 1 << 10, so 1024 stands for one whole frame step.
     */
    private static int fixedPointOne = 1 << fixedPointShift;
    /**
     * Speed factor, where 1024 means normal speed and 512 means half speed.
     */
    private int timeScale = fixedPointOne;

    private int cycleCount; //number of completed loops

    public AnimatedSprite(Sequence[] seqs, boolean loop)
    {
        // A single sequence is stored directly with no frames array, so getAnimation returns 0
        // and getAnimationCount returns 1. The loop flag becomes loopMode -1 or +1.
        if (seqs.length == 1) {
            setFrames(null, seqs[0], loop?-1:+1);
        }
        else {
            setFrames(seqs, null, loop?-1:+1);
        }
    }

    public AnimatedSprite(Sequence seq, boolean loop)
    {
        setFrames(null, seq, loop?-1:+1);
    }

    /**
     * Sets no sequence and leaves repeatCount at 0, so isFinished is true and advance returns at
     * once.
     */
    public AnimatedSprite() {
    }

    /**
     * The previous hooks are released before the new ones are retained. Each sequence held by this
     * player is retained exactly once.
     */
    private void setFrames(Sequence[] frames, Sequence seq, int mode) {
        if (this.frames != null) {
            release(); //release previously hooked frames (if any)
        } else if (currentFrame != null) {
            currentFrame.release();
        }
        
        this.frames = frames;

        if (frames != null) {
            // Every sequence in the array is retained, not only the first one. Switching between
            // them with setAnimation needs no extra retain or release.
            for (int i = frames.length; --i >= 0; ) {
                ImageLoader.retain(frames[i], 1); //retain new frames (a.k.a retain × hook)
            }
        } else {
            ImageLoader.retain(seq, 1); //retain new frame (a.k.a retain × hook)
            currentFrame = seq;
        }
        
        // With a single sequence frames is null, so the index 0 is not used.
        setAnimation(0, mode, true); //set the first sequence as current
    }

    private int getPlayTime() {
        // This adds whole frame-steps already spent on the current frame to the frame's duration.
        // The sum is the factor passed to the parameter envelopes and to draw.
        return currentFrame.frameStart(frameIndex) + (elapsedTicks >> fixedPointShift);
    }

    public final Cell[] getCells() {
        return currentFrame.getFrame(frameIndex).getCells();
    }

    public final void advance(int elapsedFrames)
    {
        if (repeatCount == 0) // animation hasn't started yet or it has finished
        {
            return;
        }

        // Time is kept in fixed point with 10 fractional bits, so one frame step scales to 1024
        // ticks. When a positive step rounds down to zero after scaling, it is forced to one tick,
        // so playback always moves forward while timeScale is positive.
        if ((elapsedFrames > 0) && ((elapsedFrames *= timeScale) == 0) && (timeScale > 0)) {
            elapsedFrames = 1;
        }

        // The duration is in whole frame steps and is compared below against elapsedTicks shifted
        // right by 10.
        int duration = currentFrame.frameTicks(frameIndex);

        //advance elapsed time
        elapsedTicks += elapsedFrames;
        // When the tick sum wraps past Integer.MAX_VALUE it goes negative. Subtracting MIN_VALUE
        // brings it back into the non-negative range so the shift-based comparison below still
        // works.
        if (elapsedTicks < 0) {
            elapsedTicks -= Integer.MIN_VALUE;
        }

        // Several frames may be skipped in one call when elapsed time covers more than one frame
        // duration. The loop stops only when the remainder is shorter than the current frame.
        while ((elapsedTicks >> fixedPointShift) >= duration) {
            // In ticks. For example, a duration of 3 gives 3072.
            int frameDuration = duration << fixedPointShift;

            //advance elapsed time to the beginning of the next frame
            elapsedTicks -= frameDuration;
            // At the first frame change after setAnimation, leftover time is dropped instead of
            // carried over, so a fresh sequence starts exactly at the start of its next frame.
            if (resetPending) {
                elapsedTicks = 0;
                resetPending = false;
            }

            //go to the next frame
            int total = currentFrame.size();
            ++frameIndex;
            if (frameIndex >= total) //constant animation is done
            {
                // A repeatCount of -1 means play forever, so it is never decremented and never
                // reaches 0. Positive counts go down by one for each full pass.
                if (repeatCount > 0) {
                    --repeatCount;
                }
                if (repeatCount == 0) {
                    frameIndex = total - 1; //show the last frame
                    // The animation is parked on the last frame, one tick before its end. Later
                    // calls return early because repeatCount is 0.
                    elapsedTicks = frameDuration - 1;
                    break; //animation ended
                }

                // Wraps to the first frame. cycleCount goes up once per completed pass and is
                // reset by restart.
                frameIndex = 0;
                ++cycleCount;
            }

            //fetch next duration
            duration = currentFrame.frameTicks(frameIndex);
        }
    }

    public final void paint(Graphics g, int x, int y) {
    
        RenderContext rc = Device.getRenderContext();

        final Graphics old = rc.getGraphics();

        // Device.getRenderContext always returns the same instance, so rc here and ctx below are
        // one object.
        rc.setGraphics(g);

        paintFrame:
        {
            AnimatedSprite me = this;
            int xx = x;
            int yy = y;

            Sequence seq = currentFrame;
            Frame frame = seq.getFrame(me.frameIndex);
            int[][] commands = frame.getCommands();
            int size;
            if ((size = commands.length) == 0) {
                break paintFrame; //empty
            }

            RenderContext ctx = Device.getRenderContext();
            int color = ctx.getColor();
            int originX = ctx.getOriginX();
            int scaleX = ctx.getScaleX();
            int scaleY = ctx.getScaleY();

            final int factor = me.getPlayTime();

            int deltaX;
            int deltaY;
            boolean animated;

            // Envelope parameters are used only for animated sequences. Parameters 1 and 2 offset
            // the draw position, 5 offsets originX, 3 and 4 scale with 1024 meaning 1.0, and 0
            // supplies the color.
            if (animated = me.currentFrame.isAnimated()) {

                deltaX = me.currentFrame.isAnimated() ? me.currentFrame.getParam(1, me.getPlayTime(), me.isRepeating()) : 0;
                deltaY = me.currentFrame.isAnimated() ? me.currentFrame.getParam(2, me.getPlayTime(), me.isRepeating()) : 0;

                xx += deltaX;
                yy += deltaY;

                // calculate envelope now
                boolean repeating = me.isRepeating();

                //get transformation parameters
                deltaX = seq.getParam(5, factor, repeating);

                //update transformation
                if (color == -8355712) {
                    // The envelope supplies the colour only while the context colour is -8355712,
                    // the same value tested below.
                    color = seq.getParam(0, factor, repeating); //envelope color
                }

                final int ratioX = seq.getParam(3, factor, repeating);
                final int ratioY = seq.getParam(4, factor, repeating);

                originX += deltaX;
                // This is fixed-point scaling: for example, scaleX 1024 times ratioX 512, shifted
                // right by 10, gives 512, which is half size.
                scaleX = (scaleX * ratioX) >> fixedPointShift;
                scaleY = (scaleY * ratioY) >> fixedPointShift;
            }

            // A zero alpha byte means nothing would be visible, so drawing is skipped. The restore
            // call at the end is skipped too, but save was also never reached in that case.
            if ((color & 0xff000000) == 0) {
                break paintFrame; // fully transparent
            }

            //change drawing color if necessary
            if (animated) {

                // This save is paired with the restore at the end of the block. Both happen only
                // for animated sequences.
                ctx.save();

                ctx.setColor(color);

                ctx.setOriginX(originX);

                ctx.setScale(scaleX, scaleY);
            }

            // +++ frame drawing +++
            int u = seq.getPivotX(); //pivot point
            int v = seq.getPivotY();
            boolean directAccess = false;
            int flip = 0;

            ImageCanvas surface = null;
            // A frame with exactly one type-1 command is one image, so it can be copied straight
            // from the loaded image. Its flip bits are passed as the draw transform.
            if (size == 1) {
                int[] cmd = commands[0];

                if (cmd[0] == 1) {
                    directAccess = true;
                    // The offsets are negated because the copy below draws at -u, -v. For example,
                    // cmd[1] = 4 gives u = -4 and a draw at xx + 4.
                    u = -cmd[1];
                    v = -cmd[2];

                    surface = ImageLoader.getImage(cmd[3]);

                    //flip bits become the drawing transform
                    if ((cmd[4] & 1) != 0) {
                        flip = 1;
                    }
                    if ((cmd[4] & 2) != 0) {
                        flip |= 2;
                    }
                }
            }

            // A single-image frame always takes the buffered path, but it uses the loaded image
            // and needs no canvas.
            boolean indirectAccess = directAccess;

            //decide how to draw the frame
            if (!indirectAccess) {

                // A colour other than -8355712, a flip or a mirror always needs an off-screen
                // copy.
                if ((color != -8355712) || (ctx.getFlipX() > 1) || (ctx.getFlipY() > 1) || (ctx.getMirror() != 0)) {
                    indirectAccess = true; //color or transform needs an off-screen copy
                } else if ((ctx.getScaleX() != 1024) || (ctx.getScaleY() != 1024) || (ctx.getOriginX() != 0)) {

                    // Commands are inspected only when the scale or origin differs from 1024, 1024
                    // and 0.
                    for (int i = 0; i < size; ++i) {
                        int[] cmd = commands[i];

                        boolean needsBuffer = false;

                        switch (cmd[0]) //fast boolean decisions
                        {
                            case 5:
                                // A type-5 command needs no buffer when cmd[4] equals cmd[5] or
                                // the origin is 0. Otherwise it falls through and needs one. Other
                                // types never force a buffer.
                                if (cmd[4] == cmd[5] || ctx.getOriginX() == 0) {
                                    continue;
                                }
                            case 7:
                            case 9:
                            case 1:

                                needsBuffer = true;
                                break;
                        }

                        if (needsBuffer) {
                            indirectAccess = true;
                            break;
                        }
                    }
                }
            }

            if (indirectAccess) //compound drawing ---> might need an intermediate off-screen buffer
            {
                // On this path the frame's own canvas is used, and nothing is taken from the
                // shared pool.
                boolean drawBuffered = (AnimatedSprite.cacheEnabled && seq.needsSurface());

                if (directAccess == false) //cannot access frame buffer ---> I must use sequence's frame buffer
                {
                    int w = seq.getClipWidth(); //destination width
                    int h = seq.getClipHeight(); //destination height
                    boolean drawn = false;

                    if (drawBuffered) {
                        surface = frame.getCanvas();

                        // When markDrawn returns true, the render step below is skipped and the
                        // canvas content is reused.
                        drawn = ctx.markDrawn(surface);
                    } else {
                        frame.prepare();
                        if (AnimatedSprite.usedSurfaces == null) //lazy creation
                        {
                            AnimatedSprite.usedSurfaces = new Vector();
                            AnimatedSprite.freeSurfaces = new Vector();
                        }

                        //locate a compatible canvas
                        boolean found = false;
                        surface = null;

                        // The free pool is searched from the end for the first canvas that is big
                        // enough. Its clip is reset before the size check, so the size test sees
                        // the full canvas.
                        for (int i = AnimatedSprite.freeSurfaces.size(); --i >= 0;) {
                            surface = (ImageCanvas) AnimatedSprite.freeSurfaces.elementAt(i);
                            surface.setClipSize(0, 0, 0);

                            if ((w <= surface.getWidth()) && (h <= surface.getHeight())) {
                                AnimatedSprite.freeSurfaces.removeElementAt(i);

                                found = true;
                                break;
                            }
                        }

                        if (found == false) {
                            // A new canvas gets 20% slack so that slightly larger frames can reuse
                            // it later. For example, 50x30 becomes 60x36.
                            int canvasWidth = (w * 12) / 10; //+20% right-bottom slack
                            int canvasHeight = (h * 12) / 10; //+20% right-bottom slack

                            //no reusable canvas available
                            surface = new ImageCanvas(canvasWidth, canvasHeight);
                        }

                        if (w != surface.getWidth() || h != surface.getHeight()) {
                            // A pooled or padded canvas is clipped down to the exact frame size.
                            surface.setClipSize(0, w, h);
                        }

                        //register it as in-use so that it is not used by other players
                        AnimatedSprite.usedSurfaces.addElement(surface);
                    }

                    if (!drawn) {
                        // The state is saved and reset, keeping only the target, before drawing is
                        // pointed at the off-screen canvas.
                        ctx.save();

                        // set offscreen buffer
                        int target = ctx.getTarget();
                        ctx.resetState();
                        ctx.setTarget(target);

                        ctx.setSurface(surface, w, h);
                        ctx.setTranslation(0, 0);
                        ctx.bindSurface(surface);

                        //render frame to offscreen buffer
                        seq.draw(u, v, factor);

                        //restore
                        ctx.restore();
                    }
                }

                //copy from temporary buffer to screen
                int ix = ctx.getTranslateX();
                int iy = ctx.getTranslateY();
                ctx.setTranslation(xx, yy);
                ctx.drawSurface(surface, -u, -v, flip, Graphics.TOP | Graphics.LEFT);
                ctx.setTranslation(ix, iy);

                // Only canvases taken from the pool go back to it. A frame's own canvas and a
                // loaded image never do.
                if (drawBuffered == false && directAccess == false) //unregister canvas (it is no longer in-use)
                {
                    AnimatedSprite.usedSurfaces.removeElement(surface);
                    AnimatedSprite.freeSurfaces.addElement(surface); //add canvas to the free surfaces
                }
            } else //simple drawing to target ---> no need for an intermediate off-screen buffer
            {
                //render frame to target display
                seq.draw(xx, yy, factor);
            }

            if (animated) {

                ctx.restore();
            }
        }
        
        // The caller's Graphics is put back even when the paintFrame block exits early.
        rc.setGraphics(old);
    }
    
    /**
     * With a single sequence, index is not used. The mode is kept, so later restarts reuse it.
     */
    public final void setAnimation(int index, int mode, boolean loops) {
        if (frames != null) {
            currentFrame = frames[index];
        }
        
        loopMode = mode;
        resetPending = true;
        restart(0); //reset playback
    }

    /**
     * The current sequence is found by identity in the frames array. This assumes it is one of
     * them, which setAnimation ensures.
     */
    public final int getAnimation() {
        if (frames == null) {
            return 0;
        }

        int index = 0;
        while (currentFrame != frames[index]) {
            ++index;
        }

        return index;
    }

    public final int getAnimationCount() {
        if (frames == null) {
            return (currentFrame != null) ? 1 : 0;
        }

        return frames.length;
    }

    /**
     * This does not touch resetPending, so the dropped-leftover rule applies only after
     * setAnimation.
     */
    public final void restart(int seconds)
    {
        frameIndex = 0;
        cycleCount = 0;

        // Mode -2 lets the sequence choose: reversed sequences loop forever, and others play once.
        if (loopMode == -2)
        {
            //-2: repeat forever or play once, as the sequence asks
            if (currentFrame.isReversed()) {
                repeatCount = -1;
            }
            else {
                repeatCount = 1;
            }
        }
        else {
            // A loopMode of -1 becomes a repeatCount of -1, which means play forever.
            repeatCount = loopMode;
        }

        elapsedTicks = 0;
    }

    public final boolean isFinished() {
        // Also true before any sequence has started, since repeatCount starts at 0.
        if (repeatCount == 0) {
            return true; // animation ended
        }
        else //animation is still going
        {
            return false;
        }
    }

    public final int getPivotX() {
        return currentFrame.getPivotX();
    }

    public final int getPivotY() {
        return currentFrame.getPivotY();
    }

    public final int getClipWidth() {
        return currentFrame.getClipWidth();
    }

    public final int getClipHeight() {
        return currentFrame.getClipHeight();
    }

    // unhook/release all animations and images loaded by this animation player
    public final void release() {
        if (frames != null) {
            for (int i = frames.length; --i >= 0; ) {
                frames[i].release(); //release previously hooked frames (if any)
            }

            // Called after every release, so images freed by this player are dropped at once.
            ImageLoader.clear(); //clear freed images
            frames = null;
        } else if (currentFrame != null) {
            currentFrame.release(); //release previously hooked frame (if any)
            ImageLoader.clear(); //clear freed images
        }
        
        // Cleared on every path. After this, paint and the pivot getters need new sequences set
        // first.
        currentFrame = null;
    }
    
    /**
     * The result is true while more than one pass remains or while looping forever. It is false on
     * the last pass, which lets envelopes settle on their final values.
     */
    private boolean isRepeating() {
        if (repeatCount == -1) {
            return true;
        }
        else if (repeatCount > 1) {
            return true; //repeatCount is >1 or ==-1 (repeat forever)
        }

        return false;
    }
}
