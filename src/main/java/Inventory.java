import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * The list of skills and usable items that can go on the shortcut keys 1, 3, 7 and 9
 * (ActorTracker.inventory), filled by packet 2011. View kind 7 is the list, 11 its menu ("设为快捷" /
 * "查看说明"), 15 the choice of the shortcut key (ActorTracker moves game.tracker.selectedOption over the
 * four keys and calls applySlot), 80 the description (a CursorPanel page; key 7 there returns to 7).
 *
 * 2011: i8 n, n x {i16 id, i8 type (0 skill, 1 item), i8 level, UTF name, UTF description}.
 * applySlot sends 4204 i8 shortcut, i16 id, i8 type; the server answers with the whole bar (4204).
 */
public final class Inventory {

    private static final String[] MENU = {"\u8bbe\u4e3a\u5feb\u6377", "\u67e5\u770b\u8bf4\u660e"};
    private static final String[] KEY_NAMES = {"1", "3", "7", "9"};

    public GameCanvas game;

    private short[] ids = new short[0];
    private byte[] types = new byte[0];
    private byte[] levels = new byte[0];
    private String[] names = new String[0];
    private String[] descriptions = new String[0];
    private int selection;
    private int option;

    public Inventory(GameCanvas game) {
        this.game = game;
    }

    /**
     * Reads packet 2011 and shows the list (kind 7) at its first entry.
     */
    public final void load(DataInputStream in) throws IOException {
        int n = Math.max(0, in.readByte());
        this.ids = new short[n];
        this.types = new byte[n];
        this.levels = new byte[n];
        this.names = new String[n];
        this.descriptions = new String[n];
        for (int i = 0; i < n; i++) {
            this.ids[i] = in.readShort();
            this.types[i] = in.readByte();
            this.levels[i] = in.readByte();
            this.names[i] = in.readUTF();
            this.descriptions[i] = in.readUTF();
        }
        this.selection = 0;
        this.option = 0;
        game.view.kind = 7;
    }

    /**
     * True when the selected entry can go on a shortcut: an item, or a skill already learned.
     */
    public final boolean isReady() {
        if (this.selection < 0 || this.selection >= this.ids.length) {
            return false;
        }
        return this.types[this.selection] == 1 || this.levels[this.selection] > 0;
    }

    /**
     * Puts the selected entry on shortcut key `slot` (0..3 = keys 1, 3, 7, 9) of the bar page shown
     * now.
     */
    public final void applySlot(byte slot) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(4204);
            out.writeByte(slot + game.tabOffset);
            out.writeShort(this.ids[this.selection]);
            out.writeByte(this.types[this.selection]);
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Keys of the list (kind 7) and of its menu (kind 11).
     */
    public final void handleKey(int kind, int key) {
        int n = this.ids.length;
        if (kind == 7) {
            switch (key) {
                case 1:
                    if (n > 0) {
                        this.selection = (this.selection - 1 + n) % n;
                    }
                    break;
                case 2:
                    if (n > 0) {
                        this.selection = (this.selection + 1) % n;
                    }
                    break;
                case 5:
                case 6:
                    if (n > 0) {
                        this.option = 0;
                        game.view.kind = 11;
                    }
                    break;
                case 7:
                    game.view.resetState();
                    break;
                default:
                    break;
            }
            return;
        }
        switch (key) {
            case 1:
            case 2:
                this.option = 1 - this.option;
                break;
            case 5:
            case 6:
                if (this.option == 0) {
                    // A skill not learned yet cannot go on a key; the menu stays.
                    if (isReady()) {
                        game.tracker.selectedOption = 0;
                        game.view.kind = 15;
                    }
                } else {
                    if (game.tracker.cursorPanel == null) {
                        game.tracker.cursorPanel = new CursorPanel(game);
                    }
                    game.tracker.cursorPanel.pageLines = new String[]{this.names[this.selection], "\u7b49\u7ea7: " + this.levels[this.selection], this.descriptions[this.selection]};
                    game.tracker.cursorPanel.scroll = 0;
                    game.view.kind = 80;
                }
                break;
            case 7:
                game.view.kind = 7;
                break;
            default:
                break;
        }
    }

    /**
     * The list (kinds 7, 11, 15), with the menu (11) or the four shortcut keys (15) over it.
     */
    public final void draw() {
        Graphics g = game.graphics;
        int kind = game.view.kind;
        game.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1, true);
        g.setColor(GameCanvas.palette[2][0]);
        g.drawString("\u6280\u80fd", GameCanvas.screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
        int lineH = GameCanvas.lineHeight + 4;
        int top = GameCanvas.fontHeight + 14;
        int rows = Math.max(1, (GameCanvas.screenHeight - top - lineH - 6) / lineH);
        int first = this.selection >= rows ? this.selection - rows + 1 : 0;
        for (int i = first; i < this.ids.length && i < first + rows; i++) {
            int y = top + (i - first) * lineH;
            if (i == this.selection) {
                g.setColor(GameCanvas.palette[2][1]);
                g.fillRect(4, y - 2, GameCanvas.screenWidth - 8, lineH);
            }
            g.setColor(GameCanvas.palette[2][0]);
            g.drawString(this.names[i], 8, y, Graphics.LEFT | Graphics.TOP);
            if (this.types[i] == 0) {
                g.drawString("Lv." + this.levels[i], GameCanvas.screenWidth - 8, y, Graphics.RIGHT | Graphics.TOP);
            }
        }
        if (kind == 11) {
            int w = 70;
            int h = MENU.length * lineH + 6;
            int x = GameCanvas.screenWidth - w - 6;
            int y = GameCanvas.screenHeight - h - lineH - 6;
            game.drawFrame((byte) 15, x, y, w, h, true);
            for (int k = 0; k < MENU.length; k++) {
                if (k == this.option) {
                    g.setColor(GameCanvas.palette[2][1]);
                    g.fillRect(x + 3, y + 3 + k * lineH, w - 6, lineH);
                }
                g.setColor(GameCanvas.palette[2][0]);
                g.drawString(MENU[k], x + w / 2, y + 4 + k * lineH, Graphics.HCENTER | Graphics.TOP);
            }
            game.setSoftKeys("\u8fd4\u56de", "\u786e\u5b9a");
        } else if (kind == 15) {
            int cell = 22;
            int w = KEY_NAMES.length * (cell + 4) + 10;
            int h = cell + GameCanvas.fontHeight + 12;
            int x = (GameCanvas.screenWidth - w) / 2;
            int y = GameCanvas.screenHeight - h - lineH - 6;
            game.drawFrame((byte) 15, x, y, w, h, true);
            g.setColor(GameCanvas.palette[2][0]);
            g.drawString("\u9009\u62e9\u5feb\u6377\u952e", x + w / 2, y + 4, Graphics.HCENTER | Graphics.TOP);
            for (int k = 0; k < KEY_NAMES.length; k++) {
                int cx = x + 7 + k * (cell + 4);
                int cy = y + GameCanvas.fontHeight + 6;
                if (k == game.tracker.selectedOption) {
                    g.setColor(GameCanvas.palette[2][1]);
                    g.fillRect(cx, cy, cell, cell);
                }
                g.setColor(GameCanvas.palette[2][0]);
                g.drawRect(cx, cy, cell, cell);
                g.drawString(KEY_NAMES[k], cx + cell / 2, cy + (cell - GameCanvas.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
            }
            game.setSoftKeys("\u8fd4\u56de", "\u786e\u5b9a");
        } else {
            game.setSoftKeys("\u8fd4\u56de", this.ids.length > 0 ? "\u64cd\u4f5c" : "");
        }
    }
}
