import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * The character sheet (ActorTracker.listMenu, view kind 13), opened by menu code 0. open() asks
 * the server for the sheet (packet 1015, no body); the answer 1015 with an empty extra text brings
 * the values through open(true, ...). The sheet is drawn in pages: draw(titles, entries) shows
 * titles[page] and the labels entries[page][i], each beside value i of that page:
 * page 0 name, level, class, gender, faction, gold, experience (exp / next);
 * page 1 attack, defence, magic, speed (each a min-max range), then the four values;
 * page 2 the attributes 16, 24, 20 and 26.
 * Keys: 1/2 scroll, 3/4 change page, 5 shows the character's text in a Form, 7 leaves.
 */
public final class MenuPanel {

    private GameCanvas game;
    /**
     * The Form of key 5 while it is shown; GameView hands its commands to commandAction.
     */
    Form form;

    private String name = "";
    private String text = "";
    private String[][] values = new String[0][];
    private int page;
    private int scroll;
    private int pageCount = 1;

    public MenuPanel(GameCanvas game) {
        this.game = game;
    }

    /**
     * Asks for the sheet; the current view stays with the refresh cursor until 1015 arrives.
     */
    public final void open() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(1015);
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        game.view.requestRefresh();
    }

    /**
     * Takes the sheet of packet 1015 and, when `show` is set, shows it from its first page.
     */
    public final void open(boolean show, String name, int level, int profession, int gender, int faction, int gold, int exp, int nextExp, int[][] ranges, int[] extra, int attr16, int attr24, int attr20, int attr26, String text) {
        this.name = name == null ? "" : name;
        this.text = text == null ? "" : text;
        String professionName = profession >= 0 && profession < EffectTable.classNames.length ? EffectTable.classNames[profession] : String.valueOf(profession);
        String[] basic = {this.name, String.valueOf(level), professionName, gender == 0 ? "\u7537" : "\u5973", String.valueOf(faction), String.valueOf(gold), exp + "/" + nextExp};
        String[] combat = new String[ranges.length + extra.length];
        for (int i = 0; i < ranges.length; i++) {
            combat[i] = ranges[i][0] + "-" + ranges[i][1];
        }
        for (int i = 0; i < extra.length; i++) {
            combat[ranges.length + i] = String.valueOf(extra[i]);
        }
        String[] other = {String.valueOf(attr16), String.valueOf(attr24), String.valueOf(attr20), String.valueOf(attr26)};
        this.values = new String[][]{basic, combat, other};
        this.page = 0;
        this.scroll = 0;
        if (show) {
            game.view.kind = 13;
        }
    }

    public final void handleKey(int key) {
        switch (key) {
            case 1:
                if (this.scroll > 0) {
                    this.scroll--;
                }
                break;
            case 2:
                this.scroll++;
                break;
            case 3:
                this.page = (this.page - 1 + this.pageCount) % this.pageCount;
                this.scroll = 0;
                break;
            case 4:
                this.page = (this.page + 1) % this.pageCount;
                this.scroll = 0;
                break;
            case 5:
                showForm();
                break;
            case 7:
                game.view.resetState();
                break;
            default:
                break;
        }
    }

    /**
     * The page `page` of the sheet (kind 13).
     */
    public final void draw(String[] titles, String[][] entries) {
        Graphics g = game.graphics;
        this.pageCount = Math.max(1, Math.min(titles.length, Math.min(entries.length, this.values.length)));
        if (this.page >= this.pageCount) {
            this.page = 0;
        }
        game.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1, true);
        g.setColor(GameCanvas.palette[2][0]);
        if (this.page < titles.length) {
            g.drawString(titles[this.page], GameCanvas.screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
        }
        if (this.pageCount > 1) {
            game.drawArrow(8, 6, 3);
            game.drawArrow(GameCanvas.screenWidth - 16, 6, 1);
        }
        if (this.page >= entries.length || this.page >= this.values.length) {
            return;
        }
        String[] labels = entries[this.page];
        String[] shown = this.values[this.page];
        int n = Math.min(labels.length, shown.length);
        int lineH = GameCanvas.lineHeight + 4;
        int top = GameCanvas.fontHeight + 14;
        int rows = Math.max(1, (GameCanvas.screenHeight - top - lineH - 6) / lineH);
        if (this.scroll > Math.max(0, n - rows)) {
            this.scroll = Math.max(0, n - rows);
        }
        for (int i = this.scroll; i < n && i < this.scroll + rows; i++) {
            int y = top + (i - this.scroll) * lineH;
            g.drawString(labels[i], 8, y, Graphics.LEFT | Graphics.TOP);
            g.drawString(shown[i], GameCanvas.screenWidth - 8, y, Graphics.RIGHT | Graphics.TOP);
        }
        game.setSoftKeys("\u8fd4\u56de", "");
    }

    /**
     * Key 5: the character's text in a Form, which a long text can scroll; "返回" comes back.
     */
    private void showForm() {
        this.form = new Form(this.name);
        this.form.append(this.text);
        this.form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        this.form.setCommandListener(game.view);
        Display.getDisplay(game.midlet).setCurrent(this.form);
    }

    /**
     * The Form's only command goes back to the sheet on the canvas.
     */
    public final void commandAction(Command command, Displayable displayable) {
        this.form = null;
        Display.getDisplay(game.midlet).setCurrent(game);
    }
}
