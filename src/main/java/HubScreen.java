import javax.microedition.lcdui.Graphics;

/**
 * Progress overview of one board: the target row and level and the number of cells opened. OK or
 * fire leaves it.
 */
public final class HubScreen extends SubScreen {

    private BitmapFont bigFont;
    private BitmapFont smallFont;

    private int bigFontHeight;
    private int smallFontHeight;

    private BoardState profile;

    public HubScreen(BitmapFont bigFont, BitmapFont smallFont, BitmapFont tinyFont, BoardState profile) {
        this.bigFont = bigFont;
        this.smallFont = smallFont;

        this.bigFontHeight = bigFont.getHeight();
        this.smallFontHeight = smallFont.getHeight();

        this.profile = profile;
    }

    public final void enter(int step) {
        if (step == 0) {
            // Three one-line labels; restart fills them.
            this.labels = new String[3][1];
            restart();
        } else if (step == 2) {
            this.layout = new int[4];
            // 6 px margin on each side: x is 6 and the width is 12 less than the screen.
            this.layout[0] = 6;
            this.layout[2] = this.width - 12;
            // One big line and two small lines with four spacings, centred above the softkeys.
            this.layout[3] = this.bigFontHeight + (this.smallFontHeight << 1) + this.spacing * 4;
            // Centred in the height left above the softkeys.
            this.layout[1] = (this.height - Device.getSoftKeyHeight() - this.layout[3]) / 2;
            this.needsRepaint = true;
        }
    }

    /**
     * Re-reads the board, so a reset shows at once.
     */
    public final void restart() {
        // Before enter step 0 there are no labels to fill.
        if (this.labels == null) {
            return;
        }
        this.labels[0][0] = Device.getText(82).toUpperCase();
        // The target row picks text 122 onward; the column is shown counting from 1.
        this.labels[1][0] = Device.getText(122 + this.profile.targetRow) + " - " + Device.getText(128) + " " + (this.profile.targetCol + 1);
        // Cells opened out of all cells.
        this.labels[2][0] = this.profile.moveCount + "/" + this.profile.size;
    }

    /**
     * Returns -2 on soft key 1 or fire, and 0 otherwise.
     */
    public final int handleKey(int dt) {
        super.handleKey(dt);
        // Bit 0x10 of keyFlags counts as fire here.
        boolean go = this.lastKey == 1 || (this.keyFlags & 0x10) != 0;
        // Keys are consumed on every call, so a press never acts twice.
        consumeKeys();
        return go ? -2 : 0;
    }

    public final void paint(Graphics g) {
        // Full-screen clip, so the whole background is repainted.
        g.setClip(0, 0, this.width, this.height);

        // The hub is shown alone, so it fills the menu background first.
        ScrollMenu.fillGradient(g, 0, 0, this.width, this.height, 0x134800, 0x0A2E00, 3);
        // Uses the layout from enter step 2, so paint needs that step done first.
        ScrollMenu.paintSelection(g, this.layout[0], this.layout[1], this.layout[2], this.layout[3]);

        int x = this.width >> 1;
        int y = this.layout[1] + this.spacing;
        this.bigFont.drawString(g, this.labels[0][0], x, y, Graphics.HCENTER | Graphics.TOP);
        y += this.bigFontHeight + this.spacing;
        this.smallFont.drawString(g, this.labels[1][0], x, y, Graphics.HCENTER | Graphics.TOP);
        y += this.smallFontHeight + this.spacing;
        this.smallFont.drawString(g, this.labels[2][0], x, y, Graphics.HCENTER | Graphics.TOP);
    }

    protected final void updateHints() {
        Display.refresh();
        Display.showText(1);
    }
}
