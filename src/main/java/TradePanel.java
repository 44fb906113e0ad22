import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * The trade/market pages the server sends with packet 2001 (GameCanvas.tradePanel). A page has a
 * text, an option menu (items) and a list of rows:
 * kind 88 the text (draw; keys 1/2 scroll it, 5 the list, 6 the options, 7 close), kind 89 the
 * options under the text, kind 91 the list (drawList; ActorTracker moves selection, 5 the options, 7
 * the text), kind 86 the options over the list. Kind 116 (the toolbar) is also keyed here.
 * Choosing an option asks for the next page.
 *
 * 2001 request: i32 option code, i16 row (-1 when chosen on the text).
 * 2001 reply: UTF title, UTF text, i8 n, n x {UTF option label, i32 code}, i16 m, m x UTF row.
 */
public final class TradePanel {

    GameCanvas game;
    int selection;
    String[] items = new String[0];
    /** The y below the text drawn last; kind 89 puts the option menu under it. */
    int bottom;
    private String title = "";
    private String[] textLines = new String[0];
    private int[] codes = new int[0];
    private String[] rows = new String[0];
    private int scroll;

    public TradePanel(GameCanvas _game) {
        game = _game;
    }

    final void read(DataInputStream stream) throws IOException {
        title = stream.readUTF();
        String text = stream.readUTF();
        String[] labels = new String[stream.readByte()];
        int[] optionCodes = new int[labels.length];
        for (byte i = 0; i < labels.length; i++) {
            labels[i] = stream.readUTF();
            optionCodes[i] = stream.readInt();
        }
        String[] list = new String[stream.readShort()];
        for (short i = 0; i < list.length; i++) {
            list[i] = stream.readUTF();
        }
        textLines = CursorPanel.wrapLines(game, new String[]{text});
        items = labels;
        codes = optionCodes;
        rows = list;
        selection = 0;
        scroll = 0;
        game.tracker.selectedOption = 0;
        game.view.kind = (byte) (rows.length > 0 ? 91 : 88);
    }

    /**
     * Kinds 86 and 91: the list, with selection brought back into it (ActorTracker only keeps it
     * above 0).
     */
    final void drawList() {
        if (selection > rows.length - 1) {
            selection = rows.length - 1;
        }
        if (selection < 0) {
            selection = 0;
        }
        int visible = CursorPanel.pageRows(true);
        int first = selection < visible ? 0 : selection - visible + 1;
        String[] shown = new String[Math.min(visible, rows.length - first)];
        System.arraycopy(rows, first, shown, 0, shown.length);
        CursorPanel.drawPage(game, title, new String[0], 0);
        for (int i = 0; i < shown.length; i++) {
            int y = 35 + i * GameCanvas.lineHeight;
            if (first + i == selection) {
                game.graphics.setColor(GameCanvas.palette[2][1]);
                game.graphics.fillRect(3, y - 2, GameCanvas.screenWidth - 6, GameCanvas.lineHeight + 2);
            }
            game.graphics.setColor(GameCanvas.palette[2][0]);
            game.graphics.drawString(shown[i], 5, y, Graphics.LEFT | Graphics.TOP);
        }
        if (first > 0) {
            game.drawArrow(GameCanvas.screenWidth - 16, 35 + (GameView.frameCounter % 6 != 0 ? 1 : -1), 0);
        }
        if (first + shown.length < rows.length) {
            game.drawArrow(GameCanvas.screenWidth - 16, (GameCanvas.screenHeight - 23) + (GameView.frameCounter % 6 != 0 ? -1 : 1), 2);
        }
        game.setSoftKeys("\u8fd4\u56de", "");
    }

    /** Kinds 88 and 89: the text of the page. */
    final void draw() {
        int last = textLines.length - CursorPanel.pageRows(true);
        if (scroll > last) {
            scroll = last;
        }
        if (scroll < 0) {
            scroll = 0;
        }
        bottom = CursorPanel.drawPage(game, title, textLines, scroll);
        game.setSoftKeys("\u8fd4\u56de", items.length > 0 ? "\u64cd\u4f5c" : "");
    }

    /** Kind 88. */
    final void keyState88(int key) {
        switch (key) {
            case 1:
                scroll--;
                break;
            case 2:
                scroll++;
                break;
            case 5:
                if (rows.length > 0) {
                    game.view.kind = 91;
                }
                break;
            case 6:
                if (items.length > 0) {
                    game.tracker.selectedOption = 0;
                    game.view.kind = 89;
                }
                break;
            case 7:
                game.view.resetState();
                break;
            default:
                break;
        }
    }

    /** Kinds 86 (options over the list) and 89 (options under the text). */
    final void keyState86(int key) {
        ActorTracker tracker = game.tracker;
        PacketHandler view = game.view;
        switch (key) {
            case 1:
                if (--tracker.selectedOption < 0) {
                    tracker.selectedOption = (byte) (items.length - 1);
                }
                break;
            case 2:
                if (++tracker.selectedOption > items.length - 1) {
                    tracker.selectedOption = 0;
                }
                break;
            case 5:
            case 6:
                send(codes[tracker.selectedOption], view.kind == 86 ? selection : -1);
                break;
            case 7:
                view.kind = (byte) (view.kind == 86 ? 91 : 88);
                break;
            default:
                break;
        }
    }

    /** Kind 116, the toolbar that GameView paints: 5, 6 and 7 close it. */
    final void keyState116(int key) {
        switch (key) {
            case 5:
            case 6:
            case 7:
                game.view.resetState();
                break;
            default:
                break;
        }
    }

    private void send(int code, int row) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(2001);
            out.writeInt(code);
            out.writeShort(row);
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        game.view.finishAction(true);
    }
}
