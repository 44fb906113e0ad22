import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The paged menus of the world screen and its text pages.
 *
 * mainPage is the function menu of the right soft key (view kind 1): a column of tabs at the right
 * (index), the entries of the chosen tab beside it (kind 2, offset), and the team, guild and other
 * lists (kinds 56, 55, -87, selection, picked by mode). returnPage is the main menu of the left soft
 * key (kind 18, index). An entry runs its menu code through ActorTracker.openMenu; codes 31, 32 and 52
 * come back here as the team, guild and other lists.
 *
 * Text pages: packet 2008 (open, openAt) fills pageLines, shown titled in kind 3 (drawInfo) or, when
 * a bag or item screen asked for it, as a plain description in kind 80 (back to kind 7) or kind 114
 * (back to GroupPanel.returnState); ActorTracker.handleKey scrolls those two with scroll.
 * 2008 request: i8 type (0 own character pages, 1 the page with the given id), i32 id.
 * 2008 reply: UTF title, i16 n, n x UTF paragraph (wrapped to the screen width here).
 */
public final class CursorPanel {

    static final byte mainPage = 0;
    static final byte returnPage = 1;
    static final byte teamMode = 0;
    static final byte guildMode = 1;
    static final byte otherMode = 2;

    private static final String[] mainTabs = {"角色", "社交", "其他"};
    /** Entries of each tab; a tab without entries runs its one code at once. */
    private static final String[][] mainItems = {
        {"属性", "状态", "装备", "背包", "整理", "任务"},
        {"队伍", "公会", "好友", "黑名单", "附近玩家", "请求列表"},
        null};
    private static final byte[][] mainCodes = {{0, 1, 2, 10, 12, 13}, {31, 32, 22, 23, 30, 34}, {52}};
    private static final String[] returnItems = {"商城", "兑换金币", "摆摊", "仓库", "排行榜", "活动", "帮助", "回城", "退出游戏"};
    private static final byte[] returnCodes = {3, 40, 11, 41, 4, 33, 53, 51, 54};
    private static final String[] teamItems = {"队伍成员", "邀请队员", "离开队伍"};
    private static final String[] guildItems = {"公会成员", "申请退会", "强制退会"};
    /** -1 opens the friend referral prompt (view kind -89). */
    private static final String[] otherItems = {"发言", "聊天记录", "好友推荐", "更多"};
    private static final byte[] otherCodes = {20, 21, -1, 50};
    /** Options of the team member list (list -17), applied by applyOption. */
    private static final String[] memberOptions = {"私聊", "观察", "加为好友"};
    /** Options of the guild member list (list 104), applied by ActorTracker.handleKey: the last expels (leader only). */
    private static final String[] guildMemberOptions = {"私聊", "观察", "开除"};

    GameCanvas game;
    int index;
    int offset;
    byte mode;
    int selection;
    int scroll;
    String[] pageLines;
    private String pageTitle;
    /** The menu state an entry was run from; the info page of kind 3 goes back to it. */
    private byte backKind;

    public CursorPanel(GameCanvas _game) {
        game = _game;
    }

    /** Asks for the player's own character pages; the caller then waits (finishAction). */
    final void open() {
        request(0, 0);
    }

    /** Asks for the page with the given id (-1 is the overview); the caller then waits. */
    final void openAt(int id) {
        request(1, id);
    }

    private void request(int type, int id) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(2008);
            out.writeByte(type);
            out.writeInt(id);
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * The page goes where it was asked from: a menu request (the view waits in kind 23) shows it in
     * kind 3; the equipment screen (kinds 7, 11, 15) in kind 80; any other screen in kind 114, which
     * returns to that screen through GroupPanel.returnState.
     */
    final void load(DataInputStream stream) throws IOException {
        pageTitle = stream.readUTF();
        String[] texts = new String[stream.readShort()];
        for (short i = 0; i < texts.length; i++) {
            texts[i] = stream.readUTF();
        }
        pageLines = wrapLines(game, texts);
        scroll = 0;
        PacketHandler view = game.view;
        switch (view.kind) {
            case 7:
            case 11:
            case 15:
                view.kind = 80;
                break;
            case 23:
                view.kind = 3;
                break;
            default:
                if (game.tracker.groupPanel != null) {
                    game.tracker.groupPanel.returnState = view.kind;
                }
                view.kind = 114;
                break;
        }
    }

    /**
     * Draws a menu page: left puts it at the left edge (the left soft key's menu), otherwise at the
     * right edge, each further level beside the one that opened it.
     */
    final void drawMenu(boolean left, byte page) {
        int kind = game.view.kind;
        int edge = place(left, left ? 3 : GameCanvas.screenWidth - 1, (byte) index, page == returnPage ? returnItems : mainTabs);
        if (page != mainPage) {
            return;
        }
        if ((kind == 2 || kind == 55 || kind == 56) && mainItems[index] != null) {
            edge = place(left, edge, (byte) offset, mainItems[index]);
        }
        if (kind == -87 || kind == 55 || kind == 56) {
            place(left, edge, (byte) selection, subItems());
        }
    }

    /**
     * One option list against edge, growing away from it; returns the outer edge of its frame.
     */
    private int place(boolean left, int edge, byte selected, String[] items) {
        int width = 0;
        for (int i = 0; i < items.length; i++) {
            width = Math.max(width, GameCanvas.font.stringWidth(items[i]));
        }
        int rows = items.length <= 6 ? items.length : 6;
        int y = GameCanvas.screenHeight - rows * (GameCanvas.lineHeight + 2) - 22;
        if (left) {
            game.tracker.drawOptions(edge + 8, y, selected, items);
            return edge + width + 24;
        }
        game.tracker.drawOptions(edge - width - 14, y, selected, items);
        return edge - width - 24;
    }

    /** Kind 3: the titled page of packet 2008. */
    final void drawInfo() {
        clampScroll(true);
        drawPage(game, pageTitle, pageLines, scroll);
    }

    /** Kinds 80 and 114: a description, scrolled by ActorTracker.handleKey. */
    final void draw() {
        clampScroll(false);
        drawPage(game, null, pageLines, scroll);
        game.setSoftKeys("\u8fd4\u56de", "");
    }

    private void clampScroll(boolean titled) {
        int last = pageLines.length - pageRows(titled);
        if (scroll > last) {
            scroll = last;
        }
        if (scroll < 0) {
            scroll = 0;
        }
    }

    /** Kind 1: the tabs of the function menu. */
    final void keyState1(int key) {
        switch (key) {
            case 1:
                if (--index < 0) {
                    index = mainTabs.length - 1;
                }
                break;
            case 2:
                if (++index >= mainTabs.length) {
                    index = 0;
                }
                break;
            case 5:
                if (mainItems[index] == null) {
                    run(mainCodes[index][0]);
                } else {
                    offset = 0;
                    game.view.kind = 2;
                }
                break;
            case 7:
                game.view.resetState();
                break;
            default:
                break;
        }
    }

    /** Kind 2: the entries of the chosen tab. */
    final void keyState2(int key) {
        String[] items = mainItems[index];
        switch (key) {
            case 1:
                if (--offset < 0) {
                    offset = items.length - 1;
                }
                break;
            case 2:
                if (++offset >= items.length) {
                    offset = 0;
                }
                break;
            case 5:
                run(mainCodes[index][offset]);
                break;
            case 7:
                game.view.kind = 1;
                break;
            default:
                break;
        }
    }

    /** Kind 3: the info page; key 7 returns to the menu it was asked from. */
    final void keyState3(int key) {
        switch (key) {
            case 1:
                if (--scroll < 0) {
                    scroll = 0;
                }
                break;
            case 2:
                scroll++;
                break;
            case 7:
                pageLines = null;
                game.view.kind = backKind;
                break;
            default:
                break;
        }
    }

    /** Kind 18: the main menu of the left soft key, whose back key is the right one (6). */
    final void keyState18(int key) {
        switch (key) {
            case 1:
                if (--index < 0) {
                    index = returnItems.length - 1;
                }
                break;
            case 2:
                if (++index >= returnItems.length) {
                    index = 0;
                }
                break;
            case 5:
                run(returnCodes[index]);
                break;
            case 6:
                game.view.resetState();
                break;
            default:
                break;
        }
    }

    /** Kinds 56, 55 and -87: the team, guild and other lists (mode). */
    final void handleKey(byte kind, int key) {
        String[] items = subItems();
        switch (key) {
            case 1:
                if (--selection < 0) {
                    selection = items.length - 1;
                }
                break;
            case 2:
                if (++selection >= items.length) {
                    selection = 0;
                }
                break;
            case 5:
                applySelection();
                break;
            case 7:
                game.view.kind = (byte) (kind == -87 ? 1 : 2);
                break;
            default:
                break;
        }
    }

    private String[] subItems() {
        if (mode == teamMode) {
            return teamItems;
        }
        if (mode == guildMode) {
            return guildItems;
        }
        return otherItems;
    }

    private void applySelection() {
        PacketHandler view = game.view;
        if (mode == teamMode) {
            switch (selection) {
                case 0:
                    showMembers();
                    break;
                case 1:
                    run((byte) 30);
                    break;
                case 2:
                    game.view.sendPartyLeave();
                    game.view.resetState();
                    break;
                default:
                    break;
            }
        } else if (mode == guildMode) {
            switch (selection) {
                case 0:
                    // 3710 answers with the member list (list 104).
                    game.tracker.menuOptions = guildMemberOptions;
                    sendGuild(3710);
                    game.view.finishAction(true);
                    break;
                case 1:
                    // The leader answers in his request list (3707); the player then gets 3708.
                    sendGuild(3706);
                    game.view.resetState();
                    break;
                case 2:
                    view.kind = 32;
                    break;
                default:
                    break;
            }
        } else if (otherCodes[selection] == -1) {
            view.kind = -89;
        } else {
            run(otherCodes[selection]);
        }
    }

    private void sendGuild(int id) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(id);
            out.writeInt(game.player.guildId);
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    /** The team members as list -17 ("队伍成员"), with memberOptions for each. */
    private void showMembers() {
        ActorTracker tracker = game.tracker;
        String[] names = tracker.chatPanel.memberNames;
        tracker.entries.removeAllElements();
        tracker.entryValues.removeAllElements();
        if (names != null) {
            for (byte i = 0; i < names.length; i++) {
                if (names[i] != null) {
                    tracker.entries.addElement(names[i]);
                }
            }
        }
        tracker.listCode = -17;
        tracker.menuOptions = memberOptions;
        tracker.reset();
        game.view.kind = 26;
    }

    /** An option of the team member list (kind 27, list -17) for ActorTracker.selectedName. */
    final void applyOption(byte option) {
        ActorTracker tracker = game.tracker;
        switch (option) {
            case 0:
                tracker.sendChatMessage(tracker.selectedName, (byte) 26);
                break;
            case 1:
                if (tracker.friendPanel == null) {
                    tracker.friendPanel = new FriendPanel(game);
                }
                tracker.friendPanel.showFor(tracker.selectedName, (byte) 26);
                break;
            case 2:
                GameView.sendAddFriend(tracker.selectedName);
                game.view.kind = 26;
                break;
            default:
                break;
        }
    }

    /**
     * Runs a menu code from the map state, so a code that opens nothing leaves the menu closed.
     */
    private void run(byte code) {
        PacketHandler view = game.view;
        backKind = view.kind;
        view.kind = 0;
        game.tracker.openMenu(code);
    }

    /** Rows of text that fit on a page, below the title bar when there is one. */
    static int pageRows(boolean titled) {
        return (GameCanvas.screenHeight - (titled ? 35 : 8) - 25) / GameCanvas.lineHeight;
    }

    /**
     * A full-screen text page from line first on, with scroll arrows; the title (if any) goes in a
     * bar at the top. Returns the y below the last line drawn.
     */
    static int drawPage(GameCanvas game, String title, String[] lines, int first) {
        game.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1, true);
        int y = 8;
        if (title != null) {
            game.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, 30, false);
            game.graphics.setColor(GameCanvas.palette[2][0]);
            game.graphics.drawString(title, GameCanvas.screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
            y = 35;
        }
        int top = y;
        int rows = pageRows(title != null);
        game.graphics.setColor(GameCanvas.palette[2][0]);
        for (int i = first; i < lines.length && i < first + rows; i++) {
            game.graphics.drawString(lines[i], 5, y, Graphics.LEFT | Graphics.TOP);
            y += GameCanvas.lineHeight;
        }
        if (first > 0) {
            game.drawArrow(GameCanvas.screenWidth - 16, top + (GameView.frameCounter % 6 != 0 ? 1 : -1), 0);
        }
        if (first + rows < lines.length) {
            game.drawArrow(GameCanvas.screenWidth - 16, (GameCanvas.screenHeight - 23) + (GameView.frameCounter % 6 != 0 ? -1 : 1), 2);
        }
        return y;
    }

    /** Each text wrapped to the screen width, all the lines in one array. */
    static String[] wrapLines(GameCanvas game, String[] texts) {
        Vector lines = new Vector();
        for (int i = 0; i < texts.length; i++) {
            String[] wrapped = game.wrapText(texts[i], GameCanvas.screenWidth - 10, true);
            for (int j = 0; j < wrapped.length; j++) {
                lines.addElement(wrapped[j]);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
