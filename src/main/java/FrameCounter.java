import javax.microedition.lcdui.Graphics;

/**
 * Plain 2D view of a run: the sky, the ground under the track, the track coloured by its flags,
 * falling debris, the racer's segments and the HUD. One world unit is one pixel; the lead sits a
 * third of the way across and three fifths of the way down.
 */
public final class FrameCounter extends SegmentSink {
    /** Full-repaint request: RollRush repaints frame 47 during play only while it is set. */
    public static boolean redraw;

    /** The number of 20 ms steps in the racer's current advance. */
    public static int ticks;

    /** At -1 PlayerStats copies the racer's targetHeight into trickPoints every tick. */
    public int followMode = -1;

    /** The trick points the HUD shows (12-bit fixed point). */
    public int trickPoints;

    /**
     * Sky and ground share one palette number, so both arrays need the same length.
     */
    private static final int[] SKY_COLOURS = { 0x78B8F0, 0xF0B878, 0x283050 };
    private static final int[] GROUND_COLOURS = { 0x3C8C28, 0x9C6C34, 0x5C6C3C };
    /**
     * Debris slots are reused in turn; the ninth drop overwrites the first slot.
     */
    private static final int MAX_DEBRIS = 8;
    /**
     * With 20 ms steps a piece lives 100 steps, about 2 s.
     */
    private static final int DEBRIS_STEPS = 100;

    private Racer racer;
    private int viewX, viewY;
    private int width, height;
    private int skyColour = SKY_COLOURS[0];
    private int groundColour = GROUND_COLOURS[0];
    private boolean active;
    private int blinkTimer;

    private int[] debrisX = new int[MAX_DEBRIS];
    private int[] debrisY = new int[MAX_DEBRIS];
    private int[] debrisVX = new int[MAX_DEBRIS];
    private int[] debrisVY = new int[MAX_DEBRIS];
    private int[] debrisLife = new int[MAX_DEBRIS];
    private byte[] debrisLevel = new byte[MAX_DEBRIS];
    private int nextDebris;

    public FrameCounter() {
    }

    /**
     * The racer drops its segments into this view, so attach must run before its first step.
     */
    public final void attach(Racer r, Racer other) {
        this.racer = r;
        // From here on the racer's dropped segments arrive in accept.
        r.sink = this;
        // Clears old debris so a new run starts without any.
        for (int i = 0; i < MAX_DEBRIS; i++) {
            this.debrisLife[i] = 0;
        }
        // dt 0 only copies the camera, so the view is placed before the first step.
        this.update(0);
    }

    /**
     * Effect 0 picks the sky and ground colours for GameCore.level; the others do nothing.
     */
    public final void applyEffect(int k) {
        if (k == 0) {
            // Wraps: level 3 uses palette 0 again, level 4 palette 1.
            int palette = GameCore.level % SKY_COLOURS.length;
            this.skyColour = SKY_COLOURS[palette];
            this.groundColour = GROUND_COLOURS[palette];
        }
    }

    /**
     * Follows the racer's camera, which it freezes in crash states. Debris falls once per 20 ms
     * step of the racer's last advance; dt 0 only snaps the camera.
     */
    public final void update(int dt) {
        if (this.racer == null) {
            return;
        }
        this.viewX = this.racer.cameraX;
        this.viewY = this.racer.cameraY;
        if (dt != 0) {
            // One fall step per counted step; a count of 0 or less moves nothing.
            for (int n = SegmentSink.count; n > 0; n--) {
                for (int i = 0; i < MAX_DEBRIS; i++) {
                    if (this.debrisLife[i] > 0) {
                        // Gravity: a constant 448 fixed-point units added to the downward speed
                        // each step.
                        this.debrisVY[i] += 448;
                        this.debrisX[i] += this.debrisVX[i];
                        this.debrisY[i] += this.debrisVY[i];
                        // Counts down once per step, so a piece disappears after DEBRIS_STEPS
                        // steps.
                        this.debrisLife[i]--;
                    }
                }
            }
        }
        // RollRush repaints the play frame only on request, so every advance asks for one.
        redraw = true;
    }

    public final void animate(int dt) {
        // Wraps at 1024; the start key shows while the value is 512 to 1023.
        this.blinkTimer = (this.blinkTimer + dt) & 1023;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Stores a dropped segment as debris; an immediate drop pops it upwards first.
     */
    public final void accept(int x, int y, int trackIndex, byte level, boolean immediate, int index) {
        // Always takes the next slot in turn, even if that piece is still falling.
        int i = this.nextDebris;
        this.nextDebris = (i + 1) % MAX_DEBRIS;
        this.debrisX[i] = x;
        this.debrisY[i] = y;
        // Half the racer's horizontal speed plus a spread by segment index: index 0 drifts back by
        // 1024, index 1 not at all, index 2 forward by 1024.
        this.debrisVX[i] = (this.racer != null ? this.racer.velocityX >> 1 : 0) + ((index - 1) << 10);
        // An immediate drop starts moving up at 3 units (fixed point), then falls under gravity.
        this.debrisVY[i] = immediate ? -3 << FixedMath.SHIFT : 0;
        this.debrisLevel[i] = level;
        this.debrisLife[i] = DEBRIS_STEPS;
    }

    public final void drawBackground(Graphics g) {
        // Width and height are stored here for the later draw calls, so drawBackground must run
        // first in each frame.
        this.width = Display.getScreenWidth();
        this.height = Device.getHeight();
        g.setClip(0, 0, this.width, this.height);
        g.setColor(this.skyColour);
        g.fillRect(0, 0, this.width, this.height);
    }

    /**
     * Fills the ground under the track polyline around the lead.
     */
    public final void drawScenery(Graphics g) {
        if (this.racer == null) {
            return;
        }
        // Only the points from 40 behind to 60 ahead of the lead are drawn.
        int first = this.firstPoint();
        int last = this.lastPoint();
        int x0 = this.screenX(Track.coordX[first]);
        int y0 = this.screenY(Track.coordY[first]);
        g.setColor(this.groundColour);
        // Left of the first point the ground stays flat at that point's height.
        if (x0 > 0) {
            g.fillRect(0, y0, x0, this.height - y0);
        }
        for (int i = first + 1; i <= last; i++) {
            int x1 = this.screenX(Track.coordX[i]);
            int y1 = this.screenY(Track.coordY[i]);
            // Two triangles fill the strip between this segment and the bottom of the screen.
            g.fillTriangle(x0, y0, x1, y1, x1, this.height);
            g.fillTriangle(x0, y0, x1, this.height, x0, this.height);
            x0 = x1;
            y0 = y1;
        }
        // Right of the last point the ground stays flat as well.
        if (x0 < this.width) {
            g.fillRect(x0, y0, this.width - x0, this.height - y0);
        }
    }

    /**
     * The track edges (red hazard, yellow special), the debris, then the racer from its tail to
     * its lead.
     */
    public final void drawForeground(Graphics g) {
        if (this.racer == null) {
            return;
        }
        int first = this.firstPoint();
        int last = this.lastPoint();
        int x0 = this.screenX(Track.coordX[first]);
        int y0 = this.screenY(Track.coordY[first]);
        int i;
        for (i = first + 1; i <= last; i++) {
            int x1 = this.screenX(Track.coordX[i]);
            int y1 = this.screenY(Track.coordY[i]);
            // The colour comes from the point the segment ends on; hazard wins over special.
            if (Track.isHazard(i)) {
                g.setColor(0xE02020);
            } else if (Track.isSpecial(i)) {
                g.setColor(0xF0D000);
            } else {
                g.setColor(0xF0F0E0);
            }
            g.drawLine(x0, y0, x1, y1);
            // A second line one pixel lower makes the edge 2 px thick.
            g.drawLine(x0, y0 + 1, x1, y1 + 1);
            x0 = x1;
            y0 = y1;
        }
        for (i = 0; i < MAX_DEBRIS; i++) {
            if (this.debrisLife[i] > 0) {
                this.drawBall(g, this.debrisX[i], this.debrisY[i], 4 + this.debrisLevel[i], 0x808080);
            }
        }
        Racer r = this.racer;
        // Drawn from the tail, so the lead ends up on top.
        for (i = r.segmentCount - 1; i >= 0; i--) {
            int colour = 0x3060F0;
            if (i == 0) {
                colour = r.boosting ? 0xFF8000 : 0x1838B0;
            }
            // The radius grows with the segment level; level 0 gives 5 px.
            this.drawBall(g, r.xPositions[i], r.yPositions[i], 5 + r.segmentLevels[i], colour);
        }
    }

    /**
     * HUD: score and trick points on the left, speed and active power-ups on the right, and a
     * blinking "5" (the start key) while the run waits.
     */
    public final void drawOverlay(Graphics g) {
        if (this.racer == null) {
            return;
        }
        BitmapFont body = Display.secondaryFont;
        int margin = 2;
        body.drawString(g, String.valueOf(this.racer.getDistance()), margin, margin, Graphics.TOP | Graphics.LEFT);
        body.drawString(g, String.valueOf(this.trickPoints >> FixedMath.SHIFT), margin, margin + body.getHeight(), Graphics.TOP | Graphics.LEFT);
        // Speed times 30, shifted down to whole units.
        body.drawString(g, String.valueOf((this.racer.speed * 30) >> FixedMath.SHIFT), this.width - margin, margin, Graphics.TOP | Graphics.RIGHT);
        int y = margin + body.getHeight();
        g.setColor(0xF0D000);
        for (int i = 0; i < this.racer.powerUps.length; i++) {
            if (this.racer.powerUps[i]) {
                g.fillRect(this.width - margin - 4, y, 4, 4);
                y += 6;
            }
        }
        // Shown only in the upper half of the 1024 blink cycle, so it blinks about once per 1024
        // units of dt.
        if (PlayerStats.state == PlayerStats.GAME_INTRO && this.blinkTimer > 511) {
            Display.tertiaryFont.drawString(g, "5", this.width >> 1, this.height / 3, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawBall(Graphics g, int x, int y, int radius, int colour) {
        int sx = this.screenX(x) - radius;
        // The ball sits on the point: x is its centre, y its lowest edge.
        int sy = this.screenY(y) - (radius << 1);
        g.setColor(colour);
        g.fillArc(sx, sy, radius << 1, radius << 1, 0, 360);
        g.setColor(0);
        g.drawArc(sx, sy, radius << 1, radius << 1, 0, 360);
    }

    private int firstPoint() {
        // The lead index is clamped to the track first, so a lead past the end still shows the
        // last 40 points.
        return Math.max(0, Math.min(this.racer.segmentIndices[0], Track.pointCount - 1) - 40);
    }

    private int lastPoint() {
        return Math.min(Track.pointCount - 1, this.racer.segmentIndices[0] + 60);
    }

    private int screenX(int x) {
        // The camera lands a third of the way across; after the shift one world unit is one pixel.
        return ((x - this.viewX) >> FixedMath.SHIFT) + this.width / 3;
    }

    private int screenY(int y) {
        // The camera lands three fifths of the way down.
        return ((y - this.viewY) >> FixedMath.SHIFT) + this.height * 3 / 5;
    }
}
