/*
 * Runs the end-of-run results panel: a counter that climbs from 0 to maxScore over 4000 ticks, a
 * bar whose fill is stars segments of a fifth of the bar cell, a row of three icons and a score
 * line. The constructor only stores fonts and sets phase 4. enter must run steps 0, 1 and 2 in
 * that order, since updateScoreLabel writes the labels[4] built in step 0 and step 2 measures the
 * labels and sprites from the earlier steps. handleKey then moves through phases 4, 0, 1, 2 and 3,
 * and paint draws from the layout array plus the shownValue and static barWidth that handleKey
 * updates.
 */
import javax.microedition.lcdui.Graphics;

public final class GameplayScreen extends SubScreen {

    private BitmapFont bigFont;
    private BitmapFont smallFont;
    private BitmapFont tinyFont;

    private int bigFontHeight;
    private int smallFontHeight;

    public static int maxScore = 0;
    public static int score = 0;
    public static int cellIndex = 0;
    public static int stars = 0;

    /**
     * Runs 4, 0, 1, 2, 3 in handleKey; updateHints picks its soft-key text from it.
     */
    private int phase;
    public static boolean finished = false;

    private boolean pauseRequested;

    // hints still waiting to be shown, by index
    private boolean[] pendingHints;
    /**
     * Number drawn in the counter; it climbs toward maxScore in phase 0 and is forced to maxScore
     * when that phase ends.
     */
    private int shownValue;

    /**
     * Sum of the delta values seen in phase 0; reaching 4000 ends the count-up.
     */
    private int elapsedTicks;
    /**
     * Static, so the fill width set in handleKey is shared by every instance and read by paint as
     * the clip width of the full bar; 0 hides the fill.
     */
    private static int barWidth;

    private int totalElapsed;
    private BoardState profile;

    /**
     * Cleared in enter step 2 when the panel would exceed maxHeight and had to be shrunk, set
     * otherwise.
     */
    public static boolean layoutFlipped;

    public GameplayScreen(BitmapFont bigFont, BitmapFont smallFont, BitmapFont tinyFont, BoardState profile) {
        this.bigFont = bigFont;
        this.smallFont = smallFont;
        this.tinyFont = tinyFont;

        this.bigFontHeight = bigFont.getHeight();
        this.smallFontHeight = smallFont.getHeight();
        this.tinyFont.getHeight();

        // Starting in phase 4 makes the first tick build pendingHints before phase 2 reads them;
        // restart() puts the phase back here.
        this.phase = 4;
        this.screenId = 189;

        this.profile = profile;
    }

    public final void enter(int step)
    {
        if (step == 0)
        {
            // labels[4] is left for updateScoreLabel to fill; the other four hold one fixed text
            // each.
            this.labels = new String[5][];
            this.labels[0] = new String[1];
            this.labels[0][0] = Device.getText(202);
            this.labels[1] = new String[1];
            this.labels[1][0] = Device.getText(201);
            this.labels[2] = new String[1];
            this.labels[2][0] = Device.getText(203);
            this.labels[3] = new String[1];
            this.labels[3][0] = Device.getText(197);
            this.labels[4] = new String[1];
            updateScoreLabel();
        }
        else if (step == 1)
        {
            // Slots 6 to 8 stay null; paint draws slots 0, 4 and 5, and the layout step measures
            // slots 1 and 4.
            this.sprites = new AnimatedSprite[10];
            this.sprites[0] = new AnimatedSprite(ImageLoader.load(-1, true), false);
            this.sprites[1] = new AnimatedSprite(ImageLoader.load(-1, true), false);
            this.sprites[2] = new AnimatedSprite(ImageLoader.load(-1, true), false);
            this.sprites[3] = new AnimatedSprite(ImageLoader.load(-1, true), false);
            this.sprites[4] = new AnimatedSprite(ImageLoader.load(65577, true), false);
            this.sprites[5] = new AnimatedSprite(ImageLoader.load(65578, true), false);
            this.sprites[9] = new AnimatedSprite(ImageLoader.load(65579, true), true);
        }
        else if (step == 2)
        {
            this.layout = new int[25];
            this.layout[0] = 6;
            // Panel inset 6 pixels on each side: x 6, width equal to the screen width minus 12.
            this.layout[2] = this.width - 12;
            // Panel height is the sum of every row it holds (one big-font line, two small-font
            // lines, the bar and the icon row) plus six spacing gaps.
            this.layout[3] = this.bigFontHeight + (this.smallFontHeight << 1) + this.sprites[4].getClipHeight() + this.sprites[1].getClipHeight() + this.spacing * 6;
            GameplayScreen.layoutFlipped = true;
            // Too tall for maxHeight: the panel instead takes the full height above the soft keys,
            // minus a 12-pixel margin.
            if (this.layout[3] > this.maxHeight)
            {
                this.layout[3] = this.height - Device.getSoftKeyHeight() - 12;
                GameplayScreen.layoutFlipped = false;
            }
            // Centres the panel above the soft keys, then moves it 10 pixels down. For example,
            // height 320, soft keys 40 and panel 200 give (320 - 40 - 200) / 2 + 10 = 50.
            this.layout[1] = (this.height - Device.getSoftKeyHeight() - this.layout[3]) / 2 + 10;
            // Centres the label alone, then shifts it left by half the width of maxScore, so the
            // label and the number drawn after it at layout[6] sit roughly centred as a pair.
            this.layout[4] = this.layout[0] + (this.layout[2] - this.smallFont.stringWidth(this.labels[3][0])) / 2 - this.bigFont.stringWidth(maxScore + "") / 2;
            this.layout[5] = this.layout[1] + this.spacing;
            this.layout[6] = this.layout[4] + this.smallFont.stringWidth(this.labels[3][0] + " ");
            this.layout[7] = this.layout[5];
            this.layout[15] = this.layout[7] + this.smallFontHeight + (this.spacing << 1);
            this.layout[17] = this.smallFontHeight;
            this.layout[24] = (this.layout[3] + 12) / 7;
            this.layout[16] = this.layout[24] * 5 + 4;
            this.layout[14] = this.layout[0] + (this.layout[2] - this.layout[16]) / 2;
            // layout[12] is the width of the first cell of the bar sprite; handleKey splits it
            // into fifths and paint uses it to offset the fill clip.
            Cell[] cells = this.sprites[4].getCells();
            this.layout[12] = cells[0].width;
            // The bar is centred on the whole screen width, not on the panel.
            this.layout[10] = (this.width - this.sprites[4].getClipWidth()) / 2;
            this.layout[11] = this.layout[7] + this.smallFontHeight + (this.spacing << 1);
            this.layout[13] = this.sprites[4].getClipHeight();
            this.layout[20] = this.sprites[1].getClipWidth();
            this.layout[21] = this.sprites[1].getClipHeight();
            // Centres three icons of width layout[20] with 3-pixel gaps, matching the step used in
            // paint.
            this.layout[18] = this.layout[0] + (this.layout[2] - (this.layout[20] * 3 + 6)) / 2 + this.sprites[1].getPivotX();
            // Icon row sits below the bar with two spacing gaps; the pivot added here is taken
            // back out again in layout[9].
            this.layout[19] = this.layout[11] + this.layout[13] + (this.spacing << 1) + this.sprites[1].getPivotY();
            // Centred for the current label text; refresh recomputes it because the label width
            // changes with the score.
            this.layout[8] = this.layout[0] + (this.layout[2] - this.smallFont.stringWidth(this.labels[4][0])) / 2;
            this.layout[9] = this.layout[19] + this.layout[21] + (this.spacing << 1) - this.sprites[1].getPivotY();
            this.needsRepaint = true;
        }
    }

    public final void updateScoreLabel()
    {
        // Pads the score to three digits: 7 gives " 007" and 42 gives " 042". From 100 up the
        // number is used as is, so the last two branches build the same text. labels[4] must
        // already exist, so enter step 0 has to run before any call.
        if (score < 10) {
            this.labels[4][0] = Device.getText(200) + " 00" + score;
        } else if (GameplayScreen.score < 100) {
            this.labels[4][0] = Device.getText(200) +  " 0" + score;
        } else if (GameplayScreen.score < 1000) {
            this.labels[4][0] = Device.getText(200) +  " " + score;
        } else {
            this.labels[4][0] = Device.getText(200) +  " " + score;
        }
    }

    protected final void updateHints() {
        Display.refresh();

        // With a popup open it always shows text 1. Otherwise phases 0 and 1 show text 14, phase 3
        // shows text 1, and phases 2 and 4 show nothing.
        if (this.popup == null) {
            switch (this.phase) {
                case 0:
                    Display.showText(14);
                    break;
                case 1:
                    Display.showText(14);
                    break;
                case 2:
                    break;
                case 3:
                    Display.showText(1);
                    break;
                default:
                    break;
            }
        }
        else
        {
            Display.showText(1);
        }
    }

    public final int handleKey(int delta)
    {
        super.handleKey(delta);
        // While a popup is open it takes every tick and the phase machine waits; key code 1 or
        // keyFlags bit 0x10 closes it.
        if (this.popup != null) {
            this.popup.update(delta);
            if (lastKey == 1 || (keyFlags & 0x10) != 0) {
                closePopup();
                consumeKeys();
            }
        }
        else
        {
            int segment;
            // segment is a fifth of the bar cell and fullWidth four fifths: a cell of 100 gives
            // segment 20 and fullWidth 80.
            int fullWidth = (segment = this.layout[12] / 5) << 2;
            switch (this.phase) {
                case 4:
                    // Allocated anew on each pass through phase 4, so hints left from a previous
                    // run are dropped.
                    this.pendingHints = new boolean[7];
                    // flagB latches, so hint 3 is queued at most once per profile; it also
                    // cancels the pause hint for this pass.
                    if (Display.frameCount == 0 && profile.cellFilled[5][0] && !profile.flagB) {
                        profile.flagB = true;
                        this.pendingHints[3] = true;
                        pauseRequested = false;
                    }
                    if (this.pauseRequested) {
                        pauseRequested = false;
                        pendingHints[2] = true;
                    }
                    // solved latches to 1, so hint 5 is queued only the first time
                    // GameCore.cellIndex equals the last index of the profile.
                    if (GameCore.cellIndex == profile.size - 1 && profile.solved == 0)
                    {
                        profile.solved = 1;
                        pendingHints[5] = true;
                    }
                    this.needsRepaint = true;
                    this.phase = 0;
                    // Returns -3 without consuming keys; counting starts on the next tick.
                    return -3;
                case 0:
                    if (this.elapsedTicks < 4000) {
                        this.elapsedTicks += delta;
                        int prevShown = this.shownValue;
                        // Linear count-up: elapsedTicks 1000 with maxScore 500 gives 1000 * 500 /
                        // 4000 = 125.
                        this.shownValue = elapsedTicks * maxScore / 4000;
                        if (this.shownValue > maxScore) {
                            this.shownValue = maxScore;
                        }
                        // Each point added this tick takes step << 12 (step × 4096) off the
                        // racer's height and target height, clamped at 0. The bar stays at width 0
                        // while counting.
                        if (this.shownValue < maxScore) {
                            int step = this.shownValue - prevShown;
                            Device.onCounterStep();
                            this.totalElapsed += delta;
                            PlayerStats.session.height -= step << 12;
                            PlayerStats.session.targetHeight -= step << 12;
                            if (PlayerStats.session.height < 0) {
                                PlayerStats.session.height = 0;
                                PlayerStats.session.targetHeight = 0;
                            }
                            GameplayScreen.barWidth = 0;
                        }
                    }
                    // Key code 14, keyFlags bit 0x10 or the time running out ends the count-up at
                    // once, showing the full maxScore.
                    if (lastKey == 14 || (keyFlags & 0x10) != 0 || elapsedTicks >= 4000) {
                        this.phase = 1;
                        this.shownValue = maxScore;
                        this.elapsedTicks = 0;
                        // fullBarHundreds 0 would divide by zero. Otherwise shownValue 150, fullWidth
                        // 80 and fullBarHundreds 3 give 150 * 80 / 300 = 40.
                        if (PlayerStats.fullBarHundreds == 0) {
                            GameplayScreen.barWidth = 0;
                        } else {
                            GameplayScreen.barWidth = this.shownValue * fullWidth / (PlayerStats.fullBarHundreds * 100);
                        }
                        this.needsRepaint = true;
                    }
                    break;
                case 1:
                    this.phase = 2;
                    // Replaces the width set in phase 0 one tick later; stars 4 fills exactly
                    // fullWidth.
                    GameplayScreen.barWidth = GameplayScreen.stars * segment;
                    break;
                case 2:
                    // Shows at most one pending hint per tick, lowest index first, and returns
                    // before consumeKeys. Phase 3 is reached only on a tick when no hint is left.
                    if (this.pendingHints[0]) {
                        showTitledMessage(Device.getText(-2) + " - " + Device.getText(-2), Device.getText(-1));
                        this.pendingHints[0] = false;
                        return 0;
                    }
                    if (this.pendingHints[1]) {
                        showTitledMessage(Device.getText(-2) + " - " + Device.getText(-2), Device.getText(-1));
                        this.pendingHints[1] = false;
                        return 0;
                    }
                    if (this.pendingHints[2]) {
                        showMessage(Device.getText(206));
                        this.pendingHints[2] = false;
                        return 0;
                    }
                    if (this.pendingHints[3]) {
                        showMessageLines(new String[]{Device.getText(196)});
                        this.pendingHints[3] = false;
                        return 0;
                    }
                    if (this.pendingHints[4]) {
                        showMessageLines(new String[]{Device.getText(194), Device.getText(195)});
                        this.pendingHints[4] = false;
                        return 0;
                    }
                    if (this.pendingHints[5]) {
                        showPrompt(Device.getText(102), Device.getText(103));
                        this.pendingHints[5] = false;
                        return 0;
                    }
                    if (this.pendingHints[6]) {
                        showMessage(Device.getText(104));
                        this.pendingHints[6] = false;
                        return 0;
                    }
                    this.needsRepaint = true;
                    this.phase = 3;
                    break;
                case 3:
                    // Key code 1 or flag 0x10 finishes the screen with result 24.
                    if (this.lastKey == 1 || (this.keyFlags & 0x10) != 0) {
                        consumeKeys();
                        return 24;
                    }
                    break;
            }
            // Reached by phases 0 and 1, by phase 2 once no hints remain, and by phase 3 without
            // the finishing key; phase 4 and each shown hint return earlier.
            consumeKeys();
        }
        return 0;
    }

	public final void paint(Graphics graphics) {
		// Reset first, because the fill below narrows the clip.
		graphics.setClip(0, 0, this.width, this.height);

        ScrollMenu.paintSelection(graphics, this.layout[0], this.layout[1], this.layout[2], this.layout[3]);

        this.smallFont.drawString(graphics, this.labels[3][0], this.layout[4], this.layout[5], Graphics.TOP | Graphics.LEFT);
        this.bigFont.drawString(graphics, "" + this.shownValue, this.layout[6], this.layout[7], Graphics.TOP | Graphics.LEFT);
        this.smallFont.drawString(graphics, this.labels[4][0], this.layout[8], this.layout[9], Graphics.TOP | Graphics.LEFT);

        // Offsets the fill clip so it starts at the left edge of the cell inside the sprite frame:
        // a clip width of 120 with a cell of 100 gives 10.
        int barOffset = (sprites[4].getClipWidth() - layout[12]) / 2;

        // Empty Bar
        this.sprites[5].paint(graphics, this.layout[10], this.layout[11]);

        // Draw the bar with a clip
        graphics.setClip(this.layout[10] + barOffset, this.layout[11], GameplayScreen.barWidth, this.layout[13]);
        // Only the leftmost barWidth pixels of the full bar show over the empty one painted just
        // before.
        this.sprites[4].paint(graphics, this.layout[10], this.layout[11]);
        // Restored so the icons and popup are not cut to the bar.
        graphics.setClip(0, 0, this.width, this.height);

        // Three icons spaced by their width plus 3, the same step that layout[18] centres on.
        int x = this.layout[18];
		for (int i = 0; i < 3; i++) {
            this.sprites[0].paint(graphics, x, this.layout[19]);
            x += this.layout[20] + 3;
		}
		// Popup drawn last so it sits over the panel.
		if (this.popup != null) {
            this.popup.paint(graphics);
		}
	}

	/**
	 * The popup sees the key before the base screen does.
	 */
	public final void onEvent(int key, int type) {
		if (this.popup != null) {
			this.popup.onKey(key, type);
		}
		super.onEvent(key, type);
	}

    public final void restart() {
        // Clears the count, the timer and the shared bar width, so paint shows an empty bar until
        // the next count-up.
        GameplayScreen.finished = false;
        this.shownValue = 0;
        this.elapsedTicks = 0;
        GameplayScreen.barWidth = 0;
        this.phase = 4;
        this.pendingHints = null;
    }

    public final void refresh() {
        super.refresh();
        // Copies the profile's stepped flag, which phase 4 turns into hint 2.
        pauseRequested = profile.stepped;
        // The best is recorded when the run ends, after stage 0 built labels[4].
        updateScoreLabel();
        // Needs the layout from enter step 2. It recentres the score line, for example when the
        // score gains a digit going from 999 to 1000.
        this.layout[8] = this.layout[0] + (this.layout[2] - this.smallFont.stringWidth(this.labels[4][0])) / 2;
    }
}
