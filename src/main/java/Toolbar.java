import javax.microedition.lcdui.Graphics;

/**
 * On-screen toolbar of the world screen (view kind 116): every page of the player's shortcut bar
 * at once, one row of four cells per page under the keys 1, 3, 7 and 9, the page the bar shows now
 * (tabOffset / 4) framed. Created once by GameView.attach; hidden for good once visible is
 * cleared.
 */
public final class Toolbar {

    /**
     * A 15-pixel icon plus a 3-pixel gap.
     */
    private static final int CELL = 18;

    private static final String[] keyNames = { "1", "3", "7", "9" };

    private GameCanvas game;

    public boolean visible = true;

    public Toolbar(GameCanvas game) {
        this.game = game;
    }

    /**
     * Draws the toolbar centred at the bottom of the screen, above the soft key line. A skill
     * cell shows the skill, an item cell the item icon with its count; id -1 is an empty cell.
     */
    public final void paint() {
        if (!this.visible) {
            return;
        }
        short[][] shortcuts = this.game.player.shortcuts;
        int pages = shortcuts.length / 4;
        int rowHeight = CELL + 2;
        int width = 4 * CELL + 20;
        int height = GameCanvas.fontHeight + pages * rowHeight + 6;
        int left = (GameCanvas.screenWidth - width) / 2;
        int top = GameCanvas.screenHeight - GameCanvas.fontHeight - height - 2;
        this.game.drawFrame((byte) 15, left, top, width, height, true);
        this.game.graphics.setColor(GameCanvas.palette[2][0]);
        for (int b = 0; b < 4; b++) {
            this.game.graphics.drawString(keyNames[b], left + 16 + b * CELL + 7, top + 2, Graphics.HCENTER | Graphics.TOP);
        }
        int currentPage = this.game.tabOffset / 4;
        for (int page = 0; page < pages; page++) {
            int y = top + GameCanvas.fontHeight + 4 + page * rowHeight;
            this.game.drawNumber(left + 4, y + 4, page + 1, Graphics.LEFT | Graphics.TOP);
            if (page == currentPage) {
                this.game.graphics.setColor(GameCanvas.palette[2][0]);
                this.game.graphics.drawRect(left + 14, y - 1, 4 * CELL + 1, CELL + 1);
            }
            for (int b = 0; b < 4; b++) {
                int slot = page * 4 + b;
                int x = left + 16 + b * CELL;
                if (shortcuts[slot][0] < 0) {
                    this.game.drawSkillSlot(x, y, -1, false);
                } else if (shortcuts[slot][1] == 0) {
                    this.game.drawSkillSlot(x, y, (byte) shortcuts[slot][0], false);
                } else if (shortcuts[slot][1] == 1 && this.game.player.shortcutCounts[slot] > 0) {
                    this.game.view.drawSpriteAt(x, y, shortcuts[slot][0], (byte) shortcuts[slot][3], (byte) 0, (byte) 0);
                    this.game.drawNumber(x + 15, y + 15, this.game.player.shortcutCounts[slot], Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
        }
    }
}
