import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Handles gameplay keys and the nearby player command menu, and draws
 * option lists and text panels on the game canvas.
 */
public final class ActorTracker {

    private GameCanvas game;
    GameView display2;
    protected GuildPanel guildPanel;
    public CursorPanel cursor2;
    String selectedName = null;
    short mode;
    int counter;
    String[] options2 = null;
    byte flags2 = 0;
    private boolean arrowActive;
    private int info;
    boolean closing = false;
    byte sortMode;
    String focusName = null;
    Vector[] groups = null;
    private boolean askingName;

    /**
     * Main gameplay key handler: icon menu confirmation, movement,
     * attack, the player list mode and the number key shortcuts.
     */
    private void handleKey2(int key) {
        // ── Icon menu: 查看 / 撤摊 ──
        if (!closing && game.player.iconMenu) {
            if (game.handleMenuKey(new String[]{"查看", "撤摊"}, key)) {
                return;
            }
            // Key 5 confirms the selected icon menu entry
            if (game.menuState == 1 && key == 5) {
                // The panel is created once and reused on later opens.
                if (guildPanel == null) {
                    guildPanel = new GuildPanel(game);
                }
                guildPanel.active = false;
                switch (game.menuIndex) {
                    case 0:
                        guildPanel.open(game.player.target);
                        break;
                    case 1:
                        try {
                            ByteArrayOutputStream bo = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(bo);
                            // Packet layout is a short code followed by the selected id.
                            dos.writeShort(6784);
                            dos.writeInt(game.mainView.selectedId);
                            NetworkClient.enqueue(bo.toByteArray());
                            dos.close();
                        } catch (Exception ex) {}
                        // This runs even if building the packet threw, because exceptions are
                        // swallowed above.
                        display2.finishAction(true);
                        break;
                }
            }
        }

        // ── In player list mode only keys 1-7 and * are handled ──
        if (closing && key != 1 && key != 2 && key != 3 && key != 4 && key != 5 && key != 6
                && key != 7 && key != 42) {
            return;
        }
        if (game.gameState == 0 && game.player.promptPending) {
            game.player.promptPending = false;
            game.player.promptShown = false;
            // Any key clears the pending prompt, but only keys 1-4 send the request, and they then
            // fall through to move.
            if (key != 1 && key != 2 && key != 3 && key != 4) {
                return;
            }
            game.mainView.sendRequest((byte) 2, 3, game.player.promptTarget, -1, -1L);
            game.player.cancelAction();
        } else {
            if (game.player.locked) {
                return;
            }
            // While actionState is 5 or 112, every key is ignored.
            if (game.player.actionState == 5) {
                return;
            }
            if (game.player.actionState == 112) {
                return;
            }
        }
        // A movement in progress is cancelled before the new key acts.
        if (game.player.moving) {
            game.player.cancelAction();
        }
        switch (key) {
            // Keys 1-4 move the player
            case 1:
                // Keys map to directions 1→0, 2→2, 3→3, 4→1, not to the key value.
                game.player.move((byte) 0);
                break;
            case 2:
                game.player.move((byte) 2);
                break;
            case 3:
                game.player.move((byte) 3);
                break;
            case 4:
                game.player.move((byte) 1);
                break;
            case 5:
                if (!closing) {
                    if (!game.player.iconMenu && !game.player.isDead()) {
                        // In a deferred action mode other than 4, key 5 resolves that action
                        // instead of attacking. Mode 4 is resolved by key 6.
                        if (display2.actionMode > 0 && display2.actionMode != 4) {
                            display2.handleDeferredAction();
                            break;
                        }
                        game.player.attack();
                        break;
                    } else {
                        break;
                    }
                } else if (focusName != null && groups != null) {
                    // Move the focus to the next name in the list
                    byte idx = 0;
                    // If focusName is not in the list, idx stays 0 and the focus moves to the
                    // second entry.
                    for (byte i = 0; i < groups[0].size(); i++) {
                        String name = (String) groups[0].elementAt(i);
                        if (name.equals(focusName)) {
                            idx = i;
                            break;
                        }
                    }
                    // After the last name, the focus wraps back to the first.
                    focusName = (String) groups[0].elementAt((idx + 1) % groups[0].size());
                }
                break;
            case 6:
                if (display2.actionMode == 4) {
                    display2.handleDeferredAction();
                } else if (closing) {
                    // Open the command menu for the focused name
                    openCommandMenu();
                } else if (game.player.actionState == 112) {
                } else if (game.player.isDead()) {
                    if (askingName) {
                        ((PacketHandler) display2).kind = 97;
                    } else {
                        display2.queueMessage(
                                "原地复生需购买{复生卷轴}后才能使用.({主菜单(左功能键)}->{商城}->{特殊道具}).",
                                (byte) 0);
                    }
                } else {
                    if (cursor2 == null) {
                        cursor2 = new CursorPanel(game);
                    }
                    game.player.cancelAction();
                    // The cursor is reset so the panel opens at its first entry.
                    cursor2.index = 0;
                    cursor2.offset = 0;
                    ((PacketHandler) display2).kind = 1;
                }
                break;
            case 7:
                if (closing) {
                    options2 = null;
                    closing = false; // Leave player list mode
                } else if (game.player.iconMenu) {
                } else if (game.player.isDead()) {
                    // Dead player: revive and report the value to the server
                    int revive = GameCanvas.randomBetween(1, game.player.getStat((byte) 14));
                    game.player.setStat((byte) 4, revive);
                    try {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bo);
                        // Packet layout is a short code followed by an int value.
                        dos.writeShort(4013);
                        dos.writeInt(revive);
                        NetworkClient.enqueue(bo.toByteArray());
                        dos.close();
                    } catch (Exception ex) {}
                    game.player.revive();
                    display2.enterSelection();
                } else {
                    if (cursor2 == null) {
                        cursor2 = new CursorPanel(game);
                    }
                    game.player.cancelAction();
                    cursor2.index = 0;
                    ((PacketHandler) display2).kind = 18;
                }
                break;
            case 35: // #
                openMenu((byte) 21);
                break;
            case 42: // * — enter player list mode
                if (!closing) {
                    game.player.cancelAction();
                    if (guildPanel == null) {
                        guildPanel = new GuildPanel(game);
                    }
                    closing = true;
                    // Entering list mode always restarts from sort mode 0.
                    sortMode = 0;
                }
                break;
            case 49: // 1
            case 51: // 3
            case 55: // 7
            case 57: // 9
                // These are character codes for the digits, passed on unchanged, unlike the action
                // codes 1-7.
                game.player.handleShortcut(key);
                break;
            case 48: // 0
                if (game.needsRegister) {
                    if (game.registerScreen == null) {
                        game.registerScreen = new RegisterScreen(game);
                    }
                    game.registerScreen.showRegister(false, "");
                } else if (game.player.isDead()) {
                } else {
                    display2.retryMode = 4;
                    // The mode toggles between 0 and 4. Any nonzero value goes back to 0.
                    game.displayMode = (game.displayMode == 0) ? (byte) 4 : (byte) 0;
                }
                break;
        }
    }

    /**
     * Opens the command menu for the focused name in player list mode.
     */
    private void openCommandMenu() {
        if (focusName == null || groups == null) return;
        for (byte j = 0; j < groups[0].size(); j++) {
            String name = (String) groups[0].elementAt(j);
            if (name.equals(focusName)) {
                options2 = new String[]{
                        "观察", "交易", "交换", "私聊", "好友",
                        "邀队", "入队", "入会", "决斗", "拜师",
                        "求爱", "邀会"
                };
                selectedName = name;
                // groups holds parallel vectors: names in 0, Short values in 1 and Integer values
                // in 2 at the same index. Other element types fail the cast.
                counter = (Integer) groups[2].elementAt(j);
                mode = (Short) groups[1].elementAt(j);
                flags2 = 0;
                ((PacketHandler) game.mainView).kind = 24;
                return;
            }
        }
    }

    /**
     * Draws an option list in up to two columns of six rows and highlights
     * the selected entry.
     * @param x  X position
     * @param y  Y position
     * @param selected Currently selected index
     * @param items String[] of option labels
     */
    public final void drawSelectableList(int x, int y, byte selected, String[] items) {
        int maxW = 0;
        int rows = items.length <= 6 ? items.length : 6;
        int cols = items.length > 6 ? 2 : 1;
        byte extra = 0;
        if (items.length > 6) {
            extra = (byte) (items.length - 6);
        }
        // Measure widest item
        for (int i = 0; i < items.length; i++) {
            if (GameCanvas.font.stringWidth(items[i]) > maxW) {
                maxW = GameCanvas.font.stringWidth(items[i]);
            }
        }

        // The list is clamped so it fits on screen, reserving three item widths when there are two
        // columns. The left edge is never below 10. For example, screenWidth 240, maxW 50 and two
        // columns limit x to 240 - 150 - 15 = 75.
        int startX = Math.max(Math.min(x, GameCanvas.screenWidth - maxW * (cols > 1 ? 3 : 1) - 15), 10);
        // The top is pulled up so every row fits 10 px above the bottom. There is no lower bound,
        // so a long list can start above the screen.
        int startY = Math.min(y, GameCanvas.screenHeight - rows * GameCanvas.lineHeight - 10);
        int itemH = GameCanvas.lineHeight + 2;

        // Draw panel background
        if (cols > 1) {
            game.drawFrame((byte) 15,
                    startX + maxW + 11, startY,
                    maxW + 14, extra * itemH + 6, true);
        }
        game.drawFrame((byte) 15,
                startX - 8, startY,
                maxW + 22, rows * itemH + 6, true);

        // Draw items
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < (i == 0 ? rows : extra); j++) {
                int row = j;
                int colX = startX - 5;
                int bgW = maxW + 16;
                // When the selection sits in the second column, its highlight is drawn during the
                // first column's pass at row j, shifted right and narrowed onto the second column.
                // For example, with 9 items and selected 7, the fill is drawn when i is 0 and j is
                // 1.
                if (selected >= rows) {
                    row += rows;
                    colX += maxW + 12;
                    bgW -= 8;
                    colX += 7;
                }
                // Highlight selected item
                if (selected == row + i * rows) {
                    game.graphics.setColor(GameCanvas.palette[2][1]);
                    game.graphics.fillRect(colX, startY + 3 + j * itemH, bgW, itemH);
                }
                // Draw text
                game.graphics.setColor(GameCanvas.palette[2][0]);
                // Anchor 17 is HCENTER|TOP, so textX is the middle of the column.
                int textX = i > 0 ? startX + maxW + 15 + maxW / 2 + 3
                        : startX + maxW / 2 + 3;
                game.graphics.drawString(items[j + i * rows], textX, startY + j * itemH + 4, 17);
            }
        }
    }

    /**
     * Draws a text panel over an RGB background; the first line is centered.
     * @param cx        Center X (-1000 = screen center)
     * @param y         Top Y of text area
     * @param lines     String[] of lines to draw
     * @param maxW      Maximum panel width
     * @param alignLeft Non-zero to left-align every line after the first
     */
    public final void drawCenteredPanel(int cx, int y, String[] lines, int maxW, byte alignLeft) {
        int longest = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() > longest) longest = lines[i].length();
        }
        // The width is estimated as character count times lineHeight, then capped by maxW and by
        // the screen width. For example, 10 characters at lineHeight 16 give 160, which is kept
        // when maxW is 200.
        int w = longest * GameCanvas.lineHeight < maxW ? longest * GameCanvas.lineHeight : maxW;
        if (w > GameCanvas.screenWidth) w = GameCanvas.screenWidth;

        int x = (cx == -1000) ? (GameCanvas.screenWidth - w) / 2 : cx - w / 2;
        // Rows are a fixed 18 px apart, independent of lineHeight.
        int h = lines.length * 18;

        // Background
        drawRgb(game.panelRgb, x, y - 1, w, h);
        game.graphics.setColor(0);
        game.graphics.drawRect(x, y - 1, w, h);

        // Text
        game.graphics.setColor(GameCanvas.palette[5][0]);
        for (int i = 0; i < lines.length; i++) {
            int textX = (cx == -1000) ? GameCanvas.screenWidth / 2 : x + w / 2;
            if (i == 0 || alignLeft == 0) {
                game.graphics.drawString(lines[i], textX, y + i * 18, 17);
            } else {
                // Anchor 20 is LEFT|TOP; these lines start 5 px inside the panel.
                game.graphics.drawString(lines[i], x + 5, y + i * 18, 20);
            }
        }
    }

    /**
     * Draws raw RGB pixels with alpha at the given position and size.
     */
    public final void drawRgb(int[] rgb, int x, int y, int w, int h) {
        // A scan length of 0 repeats the first w values of rgb on every row, so the array needs
        // only w entries. The true flag keeps the alpha channel.
        game.graphics.drawRGB(rgb, 0, 0, x, y, w, h, true);
    }

}
