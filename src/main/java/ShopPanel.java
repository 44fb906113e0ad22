import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An NPC's shop and the other function lists the server serves with packet 2009 (mall, rankings,
 * events...; ActorTracker.sendRequest asks for the first page with a menu code). A page with rows is
 * shown as the tracker's list (view kind 26, list -74, titled with title, soft keys softKeys[1] and
 * softKeys[2]); a page without rows is a text page drawn by draw (kind -74, or -75 with the bag grid
 * of GroupPanel over it, or 48). Choosing a row or the text page's action asks for the next page.
 *
 * 2009 request: i32 listId, i8 row, i8 key (5 select, 6 right soft key, 7 back), i32 code; the first
 * request of a menu code sends -1, -1, -1, code.
 * 2009 reply: i8 result (not 0: nothing follows, load fails), i32 listId, i8 depth (0 for a first
 * page), UTF title, UTF selectLabel, UTF leftKey, UTF rightKey, i8 selected (row to put the cursor
 * on, -1 none), UTF text, i32 textCode (action of the text page, -1 none), i8 view (text page: 0
 * alone, 1 with the bag grid, 2 kind 48), i16 n, n x {UTF label, i32 code}.
 */
public final class ShopPanel {

    GameCanvas game;
    String title;
    /** [0] the label of the select action, [1] the left and [2] the right soft key ("" = none). */
    String[] softKeys = new String[]{"", "", ""};
    int selected = -1;
    private int listId = -1;
    private byte depth;
    private int[] codes = new int[0];
    private String[] textLines = new String[0];
    private int textCode = -1;
    private int scroll;
    /** The list under a text page: its list id, depth, title and soft keys, shown again by key 7. */
    private int listOfRows;
    private byte listDepth;
    private String listTitle;
    private String[] listKeys;

    public ShopPanel(GameCanvas _game) {
        game = _game;
    }

    /**
     * Returns false when the server has no page, and the caller goes back. A page with rows
     * replaces the tracker's list; a deeper text page leaves the list under it, so key 7 returns to
     * it (a first one has none: key 7 closes it).
     */
    final boolean load(DataInputStream stream) throws IOException {
        if (stream.readByte() != 0) {
            return false;
        }
        listId = stream.readInt();
        depth = stream.readByte();
        title = stream.readUTF();
        softKeys = new String[]{stream.readUTF(), stream.readUTF(), stream.readUTF()};
        selected = stream.readByte();
        String text = stream.readUTF();
        textCode = stream.readInt();
        byte view = stream.readByte();
        short n = stream.readShort();
        ActorTracker tracker = game.tracker;
        if (n == 0) {
            textLines = CursorPanel.wrapLines(game, new String[]{text});
            scroll = 0;
            selected = -1;
            game.view.kind = (byte) (view == 1 ? -75 : view == 2 ? 48 : -74);
            return true;
        }
        codes = new int[n];
        tracker.entries.removeAllElements();
        tracker.entryValues.removeAllElements();
        for (short i = 0; i < n; i++) {
            tracker.entries.addElement(stream.readUTF());
            codes[i] = stream.readInt();
        }
        listOfRows = listId;
        listDepth = depth;
        listTitle = title;
        listKeys = softKeys;
        tracker.listCode = -74;
        tracker.menuOptions = null;
        tracker.reset();
        game.view.kind = 26;
        return true;
    }

    /** Puts the list cursor on row, paging as the down key does. */
    final void select(int row) {
        ActorTracker tracker = game.tracker;
        tracker.reset();
        for (int i = 0; i < row && i < tracker.entries.size() - 1; i++) {
            tracker.showArrow();
        }
        tracker.hideArrow();
    }

    /**
     * In the list (kind 26) only keys 5, 6 and 7 come here, 5 again from the option menu of kind
     * 27 that key 6 opens; on the text page (kind -74) every key.
     */
    final void handleKey(int key) {
        PacketHandler view = game.view;
        ActorTracker tracker = game.tracker;
        if (view.kind == 26) {
            switch (key) {
                case 5:
                    send(tracker.index, 5, codes[tracker.index]);
                    break;
                case 6:
                    if (softKeys[2].length() > 0) {
                        tracker.menuOptions = new String[]{softKeys[0].length() > 0 ? softKeys[0] : "\u786e\u5b9a", "\u53d6\u6d88"};
                        tracker.selectedOption = 0;
                        view.kind = 27;
                    }
                    break;
                case 7:
                    back();
                    break;
                default:
                    break;
            }
            return;
        }
        switch (key) {
            case 1:
                if (--scroll < 0) {
                    scroll = 0;
                }
                break;
            case 2:
                scroll++;
                break;
            case 5:
            case 6:
                if (textCode != -1) {
                    send(-1, key, textCode);
                }
                break;
            case 7:
                if (depth > 0 && !tracker.entries.isEmpty()) {
                    listId = listOfRows;
                    depth = listDepth;
                    title = listTitle;
                    softKeys = listKeys;
                    view.kind = 26;
                } else {
                    back();
                }
                break;
            default:
                break;
        }
    }

    /** A first page closes the shop; a deeper one asks the server for its parent. */
    private void back() {
        if (depth > 0) {
            send(-1, 7, -1);
        } else {
            game.view.resetState();
        }
    }

    private void send(int row, int key, int code) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(2009);
            out.writeInt(listId);
            out.writeByte(row);
            out.writeByte(key);
            out.writeInt(code);
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        game.view.finishAction(true);
    }

    /** The text page (kinds -74, -75, 48). */
    final void draw() {
        int last = textLines.length - CursorPanel.pageRows(true);
        if (scroll > last) {
            scroll = last;
        }
        if (scroll < 0) {
            scroll = 0;
        }
        CursorPanel.drawPage(game, title, textLines, scroll);
        game.setSoftKeys(softKeys[1], softKeys[2]);
    }
}
