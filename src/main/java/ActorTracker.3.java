import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the list, menu and selection state shared by the screen panels, and dispatches key input
 * by screen state. All per-entry arrays are sized GameCanvas.maxEntries.
 */
public final class ActorTracker {
    private GameCanvas game;
    GameView display2;
    protected MenuPanel listMenu;
    protected GroupPanel battleHandler;
    protected Inventory avatar;
    private FriendManager display;
    protected GuildPanel guildPanel;
    protected ChatPanel chatPanel;
    protected FriendPanel accountHandler;
    protected ShopPanel shopPanel;
    public CursorPanel cursor2;
    private ParticleSystem effects;
    boolean active2 = true;
    static final int[] colorPalette = {16777214, 7864183, 7864319, 16759637, 16776960, 16777214, 16777214, 16777214, 16777214,
            6356736, 6356736, 16711680, 16711680, 16711680, 16711680};
    /**
     * entries and entryValues are parallel: the name at a position pairs with the value at the
     * same position.
     */
    Vector entries = new Vector();
    Vector entryValues = new Vector();
    String selectedName = null;
    short mode;
    String[] options2 = null;
    private short firstVisible = 0;
    /**
     * index is the selected row in entries; firstVisible is the first row shown on the current
     * page.
     */
    short index = 0;
    byte flags2 = 0;
    // number of list rows that fit on one screen page
    private byte pageSize = (byte) (GameCanvas.screenHeight / (GameCanvas.fontHeight + 4));
    private short cameraStep;
    byte lastCode;
    private boolean arrowActive;
    private int arrowTick;
    private int blockTop = 0;
    private String[] options = null;
    private int info;
    private boolean confirmFlag;
    private short ownerLevel;
    private byte iconLine;
    private short iconWidth;
    boolean dirty2 = false;
    public byte dirtyFlag = 0;
    public int[] ids = new int[GameCanvas.maxEntries];
    public String[] names = new String[GameCanvas.maxEntries];
    public short[] choiceCodes = new short[GameCanvas.maxEntries];
    public short[] choiceLevels = new short[GameCanvas.maxEntries];
    private boolean[] enabledFlags = new boolean[GameCanvas.maxEntries];
    public byte[] attackTypes = new byte[GameCanvas.maxEntries];
    private byte[] guildIds = new byte[GameCanvas.maxEntries];
    private int[][] memberStats = new int[GameCanvas.maxEntries][5];
    public boolean[] activeFlags = new boolean[GameCanvas.maxEntries];
    private BattleEffect[] items = new BattleEffect[GameCanvas.maxEntries];
    private short[] extraX = new short[GameCanvas.maxEntries];
    private short[] deaths = new short[GameCanvas.maxEntries];
    public int[][][][][] cursorGrid = new int[3][2][9][2][5];
    String focusName = null;
    private int balance;
    private byte actions;
    byte weaponIndex;
    private int[] colorMap = null;
    private byte animFrame;
    public Form form1;
    private Command okCommand;
    private Command cancelCommand;
    private TextField inputField;
    boolean canAccept;
    private boolean askingName;
    private boolean askingText;
    byte flagS;

    /**
     * Routes one key to the handler for the current screen state of display2; game.notifyKey sees
     * every key first. Nothing follows the outer switch, so break dispatch and return both just
     * end the call. In most states key 1 steps a selection back, key 2 steps it forward, and key 7
     * leaves the screen.
     */
    public final void handleKey(int key) {
        this.game.notifyKey(key);
        dispatch: switch (((ScreenView) this.display2).kind) {
            case -89:
                if (key == 6) {
                    // Key 6 resets subState to 0 and enters state -88.
                    GameView.subState = 0;
                    ((ScreenView) this.game.view).kind = -88;
                    return;
                }
                if (key == 7) {
                    this.game.view.resetState();
                    return;
                }
                break;
            case -88:
                if (key == 1) {
                    // subState stops at 0 going up. Keys 2 and 5 raise it with no upper bound in
                    // this method.
                    if (--GameView.subState < 0) {
                        GameView.subState = 0;
                        return;
                    }
                    break;
                }
                if (key != 2 && key != 5) {
                    if (key == 6) {
                        // Key 6 builds a new form each time and makes it the current displayable,
                        // replacing the canvas. game.view is its command listener and receives
                        // both commands.
                        this.form1 = new Form("\u73a9\u5bb6\u63a8\u8350");
                        // OK uses Command.OK with priority 0. The second command has type 8,
                        // Command.ITEM, with priority 1.
                        this.okCommand = new Command("\u786e\u5b9a", 4, 0);
                        this.cancelCommand = new Command("\u53d6\u6d88", 8, 1);
                        this.form1.addCommand(this.okCommand);
                        this.form1.addCommand(this.cancelCommand);
                        // Input is limited to 12 characters under constraint 2, TextField.NUMERIC.
                        this.inputField = new TextField("\u624b\u673a\u53f7:", "", 12, 2);
                        this.form1.append(this.inputField);
                        this.form1.append("\u8bf7\u8f93\u5165\u597d\u53cb\u624b\u673a\u53f7\u7801,\u5bf9\u65b9\u5c06\u514d\u8d39\u83b7\u5f97\u60a8\u7684\u597d\u53cb\u63a8\u8350\u7801.(\u53d1\u9001\u77ed\u4fe1\u4e0d\u4f1a\u6536\u53d6\u989d\u5916\u8d39\u7528)");
                        this.form1.setCommandListener(this.game.view);
                        Display.getDisplay(this.game.midlet).setCurrent(this.form1);
                        return;
                    }
                    if (key == 7) {
                        this.showInviteText();
                        return;
                    }
                    break;
                }
                GameView.subState++;
                return;
            case -87:
            case 55:
            case 56:
                this.cursor2.handleKey(((ScreenView) this.game.view).kind, key);
                return;
            case -86:
            case -84:
            case 43:
            case 87:
            case 97:
            case 98:
            case 113:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                            break dispatch;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break dispatch;
                    case 6:
                        // The name prompt in state 97 is answered once: askingName is cleared,
                        // askingText chooses action 82 or 29, and acceptance is enabled before the
                        // status goes out.
                        if (((ScreenView) this.display2).kind == 97 && this.askingName) {
                            this.askingName = false;
                            if (this.askingText) {
                                this.display2.sendAction(82, (byte) 0, (byte) 82, (byte) 0, false);
                            } else {
                                this.display2.sendAction(29, (byte) 0, (byte) 29, (byte) 0, false);
                            }
                            this.canAccept = true;
                            this.sendStatus(true);
                            break dispatch;
                        }
                        if (((ScreenView) this.display2).kind == -86) {
                            // The parse sits outside the try. A choice string that is not a
                            // decimal short therefore throws out of handleKey before anything is
                            // queued or the panel is closed.
                            short s = Short.parseShort(this.game.rewardPanel.amountChoice.getString(this.game.rewardPanel.amountChoice.getSelectedIndex()));
                            try {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                // The field order is the wire format: opcode 8103, account name,
                                // amount, user id, session key, the byte 101, client tag, then the
                                // trimmed message. writeUTF puts a two-byte length before each
                                // string.
                                dataOutputStream.writeShort(8103);
                                dataOutputStream.writeUTF(this.game.accountName);
                                dataOutputStream.writeShort(s);
                                dataOutputStream.writeUTF(NetworkClient.userId);
                                dataOutputStream.writeUTF(NetworkClient.sessionKey);
                                dataOutputStream.writeByte(101);
                                dataOutputStream.writeUTF(GameCanvas.clientTag);
                                dataOutputStream.writeUTF(this.game.rewardPanel.messageField.getString().trim());
                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                dataOutputStream.close();
                            } catch (Exception exception) {}
                            // These lines run even if a write failed, so the panel closes and the
                            // canvas comes back whether or not a packet was queued. rewardPanel is
                            // dropped so the next use builds a new one.
                            this.display2.finishAction(true);
                            Display.getDisplay(this.game.midlet).setCurrent(this.game);
                            this.game.rewardPanel = null;
                        }
                        break;
                    case 7:
                        if (((ScreenView) this.display2).kind == 98) {
                            // In state 98, key 7 follows msgType: -85 opens registration, -82
                            // opens the reward panel in state -36, and any other value becomes the
                            // next state directly. The register screen and reward panel are
                            // created only on first use.
                            if (this.display2.msgType == -85) {
                                if (this.game.registerScreen == null) {
                                    this.game.registerScreen = new RegisterScreen(this.game);
                                }
                                this.game.registerScreen.showRegister(false, GameMenu.pendingParams);
                                break dispatch;
                            }
                            if (this.display2.msgType == -82) {
                                if (this.game.rewardPanel == null) {
                                    this.game.rewardPanel = new RewardPanel(this.game);
                                }
                                ((ScreenView) this.display2).kind = -36;
                                break dispatch;
                            }
                            ((ScreenView) this.display2).kind = this.display2.msgType;
                            break dispatch;
                        }
                        if (((ScreenView) this.display2).kind == -84) {
                            this.display2.startLoading();
                            this.display2.isLoading = true;
                            break dispatch;
                        }
                        if (((ScreenView) this.display2).kind == -86) {
                            this.display2.resetState();
                            this.game.rewardPanel = null;
                            break dispatch;
                        }
                        if (((ScreenView) this.display2).kind == 97) {
                            this.askingName = false;
                            // Declining the name prompt drops the player's pending request before
                            // returning to selection.
                            this.game.player.clearPendingRequest();
                            this.display2.enterSelection();
                            break dispatch;
                        }
                        if (((ScreenView) this.display2).kind == 113) {
                            this.game.quitRequested = true;
                            break dispatch;
                        }
                        this.display2.resetState();
                        break dispatch;
                    default:
                        break;
                }
                return;
            case -83:
            case -81:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                            break dispatch;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break dispatch;
                    case 6:
                        if (((ScreenView) this.display2).kind == -81) {
                            try {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                dataOutputStream.writeShort(1023);
                                // Both values are unpacked with width 4 before being written as
                                // ints.
                                dataOutputStream.writeInt(Distance.unpack(this.game.requestKey, 4));
                                dataOutputStream.writeInt(Distance.unpack(this.game.requestValue, 4));
                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                dataOutputStream.close();
                            } catch (Exception exception) {}
                            // The offer prompt is cleared whether the offer is accepted or
                            // declined.
                            this.game.offerPrompt = null;
                            this.game.view.finishAction(true);
                            break dispatch;
                        }
                        if (((ScreenView) this.display2).kind == -83) {
                            try {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                dataOutputStream.writeShort(4216);
                                dataOutputStream.writeInt(this.game.inviteId);
                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                dataOutputStream.close();
                            } catch (Exception exception) {}
                            this.game.view.finishAction(true);
                            this.game.invitePrompt = null;
                            break dispatch;
                        }
                        break;
                    case 7:
                        if (((ScreenView) this.display2).kind == -81) {
                            this.game.offerPrompt = null;
                            this.display2.resetState();
                            break dispatch;
                        }
                        if (((ScreenView) this.display2).kind == -83) {
                            // Declining an invite goes to state 30 rather than resetting the view.
                            this.game.invitePrompt = null;
                            ((ScreenView) this.display2).kind = 30;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case -78:
            case -77:
            case -76:
                this.battleHandler.handleKey(((ScreenView) this.display2).kind, key);
                return;
            case -75:
                this.battleHandler.keyStateNeg75(key);
                return;
            case -74:
                this.shopPanel.handleKey(key);
                return;
            case -73:
                if (key == 6) {
                    // pendingFlag decides both the fourth argument (0 or 30) and the last one. The
                    // pending screen and flag are cleared on both keys.
                    this.game.view.sendAction(this.game.player.pendingScreen, (byte) 0, (byte) 30, this.game.player.pendingFlag ? (byte) 0 : (byte) 30, this.game.player.pendingFlag);
                    this.game.player.pendingScreen = 0;
                    this.game.player.pendingFlag = false;
                    this.display2.finishAction(true);
                    return;
                }
                if (key == 7) {
                    this.game.player.pendingScreen = 0;
                    this.game.player.pendingFlag = false;
                    ((ScreenView) this.display2).kind = 30;
                    return;
                }
                break;
            case -45:
                this.battleHandler.keyStateNeg45(key);
                return;
            case -39:
            case -38:
            case -37:
            case -36:
                this.game.rewardPanel.handleKey(key);
                return;
            case 0:
                this.handleKey2(key);
                return;
            case 1:
                this.cursor2.keyState1(key);
                return;
            case 2:
                this.cursor2.keyState2(key);
                break;
            case 3:
                this.cursor2.keyState3(key);
                return;
            case 6:
                this.battleHandler.keyState6(key);
                return;
            case 7:
            case 11:
                this.avatar.handleKey(((ScreenView) this.display2).kind, key);
                return;
            case 8:
                this.battleHandler.keyState8(key);
                return;
            case 9:
                this.battleHandler.keyState9(key);
                return;
            case 10:
                this.battleHandler.keyState10(key);
                return;
            case 12:
                this.battleHandler.keyState12(key);
                return;
            case 13:
                this.listMenu.handleKey(key);
                return;
            case 14:
                if (this.active2) {
                    this.battleHandler.keyState14(key);
                    return;
                }
                this.battleHandler.keyState14Alt(key);
                return;
            case 15:
                {
                    Inventory inventory = this.avatar;
                    switch (key) {
                        case 1:
                            // flags2 cycles through slots 0 to 3 in both directions and wraps at
                            // the ends. Moving does not change the state.
                            inventory.game.tracker.flags2--;
                            if (inventory.game.tracker.flags2 < 0) {
                                inventory.game.tracker.flags2 = 3;
                                break dispatch;
                            }
                            return;
                        case 2:
                            inventory.game.tracker.flags2++;
                            if (inventory.game.tracker.flags2 > 3) {
                                inventory.game.tracker.flags2 = 0;
                                break dispatch;
                            }
                            return;
                        case 5:
                            // The slot is applied only when the inventory is ready; otherwise the
                            // key is ignored and state 15 stays. Key 7 and a successful apply both
                            // return to state 7.
                            if (inventory.isReady()) {
                                inventory.applySlot(inventory.game.tracker.flags2);
                                break;
                            }
                            return;
                        case 7:
                            break;
                        default:
                            return;
                    }
                    ((ScreenView) inventory.game.view).kind = 7;
                    return;
                }
            case 18:
                this.cursor2.keyState18(key);
                return;
            case 19:
                // Keys are ignored until GameView.cursor reaches 10.
                if (GameView.cursor < 10) {
                    return;
                }
                if (key == 5) {
                    // Key 5 sets attribute 16 to 1 and clears active, waiting and step before
                    // returning to selection.
                    this.game.player.setAttribute((byte) 16, 1);
                    this.game.player.active = false;
                    this.game.player.waiting = false;
                    this.game.player.step = 0;
                    this.display2.enterSelection();
                    return;
                }
                break;
            case 20:
                this.game.settingsPanel.handleKey(key);
                return;
            case 22:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                            break dispatch;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break dispatch;
                    case 7:
                        if (this.display2.pendingKind == 1) {
                            // With pendingKind 1, registerScreen must already exist.
                            this.game.registerScreen.showNickInput((short) 0);
                            break dispatch;
                        }
                        this.display2.resetState();
                        break;
                    default:
                        break;
                }
                return;
            case 24:
                switch (key) {
                    case 1:
                        this.flags2--;
                        if (this.flags2 < 0) {
                            // flags2 wraps within options2, so options2 must be non-null and
                            // non-empty in this state.
                            this.flags2 = (byte) (this.options2.length - 1);
                            break dispatch;
                        }
                        break;
                    case 2:
                        this.flags2++;
                        if (this.flags2 > this.options2.length - 1) {
                            this.flags2 = 0;
                        }
                        break;
                    case 5:
                    case 6:
                        this.guildPanel.confirmSelection();
                        break dispatch;
                    case 7:
                        this.display2.resetState();
                        break dispatch;
                    default:
                        break;
                }
                return;
            case 26:
                switch (key) {
                    case 1:
                        this.advance();
                        break dispatch;
                    case 2:
                        this.showArrow();
                        break dispatch;
                    case 3:
                        // jump to the previous page, wrapping to the last one
                        if (this.entries.size() != 0 && (this.lastCode == 28 || this.lastCode == 104)) {
                            if (!this.arrowActive) {
                                this.arrowTick = 0;
                            }
                            // cameraStep is 18 for lastCode 28 and 5 for 104. arrowTick restarts
                            // only when no arrow is already active.
                            this.cameraStep = 5;
                            if (this.lastCode == 28) {
                                this.cameraStep = 18;
                            }
                            // The page count rounds up. Example: 23 entries with pageSize 10 give
                            // 3 pages; from index 5 (page 0) this wraps to page 2, so firstVisible
                            // and index both become 20.
                            int pages = this.entries.size() / this.pageSize;
                            if (this.entries.size() % this.pageSize > 0) {
                                pages++;
                            }
                            int page;
                            if ((page = this.index / this.pageSize) - 1 < 0) {
                                page = pages - 1;
                            } else {
                                page--;
                            }
                            this.firstVisible = (short) (page * this.pageSize);
                            this.index = this.firstVisible;
                        }
                        break dispatch;
                    case 4:
                        // jump to the next page, wrapping to the first one
                        if (this.entries.size() != 0 && (this.lastCode == 28 || this.lastCode == 104)) {
                            if (!this.arrowActive) {
                                this.arrowTick = 0;
                            }
                            this.cameraStep = 5;
                            if (this.lastCode == 28) {
                                this.cameraStep = 18;
                            }
                            int pages = this.entries.size() / this.pageSize;
                            if (this.entries.size() % this.pageSize > 0) {
                                pages++;
                            }
                            int page = this.index / this.pageSize;
                            // Example: 23 entries, pageSize 10 and index 15 put us on page 1; (1 +
                            // 1) % 3 = 2, so firstVisible becomes 20, and from page 2 it wraps
                            // back to 0. index always lands on the top row of the new page.
                            this.firstVisible = (short) ((page + 1) % pages * this.pageSize);
                            this.index = this.firstVisible;
                        }
                        break dispatch;
                    case 5:
                        if (this.lastCode == -74) {
                            this.shopPanel.handleKey(5);
                            return;
                        }
                        // An empty list ignores select. flags2 is reset so the option menu in
                        // state 27 starts at its first entry.
                        if (this.entries.isEmpty()) {
                            return;
                        }
                        this.flags2 = 0;
                        this.selectedName = (String) this.entries.elementAt(this.index);
                        if (this.lastCode == 28 || this.lastCode == 16 || this.lastCode == 104) {
                            // The element type in entryValues depends on lastCode: Short for 28,
                            // 16 and 104, Byte for 29. A value of the other type makes these casts
                            // throw. For any other lastCode, mode keeps its previous value.
                            this.mode = (Short) this.entryValues.elementAt(this.index);
                        }
                        if (this.lastCode == 29) {
                            this.mode = (short) ((Byte) this.entryValues.elementAt(this.index)).byteValue();
                        }
                        ((ScreenView) this.display2).kind = 27;
                        break dispatch;
                    case 6:
                        if (this.lastCode == -74) {
                            this.shopPanel.handleKey(6);
                            return;
                        }
                        break;
                    case 7:
                        this.options2 = null;
                        // Back clears both lists and options2 before handing the key to the shop
                        // or resetting, so the next open starts empty.
                        this.entries.removeAllElements();
                        this.entryValues.removeAllElements();
                        if (this.lastCode == -74) {
                            this.shopPanel.handleKey(7);
                            break dispatch;
                        }
                        this.display2.resetState();
                        break;
                    default:
                        break;
                }
                return;
            case 27:
                optionKeys: switch (key) {
                    case 1:
                        // The wrap uses options2 length, so options2 must hold at least one entry
                        // here.
                        if (--this.flags2 < 0) {
                            this.flags2 = (byte) (this.options2.length - 1);
                            break dispatch;
                        }
                        break;
                    case 2:
                        if (++this.flags2 > this.options2.length - 1) {
                            this.flags2 = 0;
                            break dispatch;
                        }
                        break;
                    case 5:
                        switch (this.lastCode) {
                            // For the shop, list state 26 is restored first. Only option 0 passes
                            // the select key on to the shop panel.
                            case -74:
                                ((ScreenView) this.display2).kind = 26;
                                if (this.flags2 == 0) {
                                    this.shopPanel.handleKey(5);
                                    break;
                                }
                                break dispatch;
                            case -17:
                                this.cursor2.applyOption(this.flags2);
                                break;
                            case 16:
                                this.guildPanel.confirmSelection();
                                break;
                            case 28:
                                this.display.handleMenuSelect();
                                break;
                            case 29:
                                switch (this.flags2) {
                                    case 0:
                                    // Options 0 and 1 both send a request for the selected name,
                                    // with the chosen option index as the last byte. The opcode
                                    // follows mode: 0 and 1 share 3503 and carry mode itself, 4
                                    // and 5 share 3703 with a sub-byte of 0 or 1, and the other
                                    // modes each have their own. A mode outside 0 to 8 queues
                                    // nothing but still finishes the action.
                                    case 1:
                                        if (this.mode == 0) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(3503);
                                                dataOutputStream.writeByte(this.mode);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.flags2);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 2) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(3707);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.flags2);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 1) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(3503);
                                                dataOutputStream.writeByte(this.mode);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.flags2);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 3) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(3006);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.flags2);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 4) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(3703);
                                                dataOutputStream.writeByte(0);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.flags2);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 5) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(3703);
                                                dataOutputStream.writeByte(1);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.flags2);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 6) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(8402);
                                                dataOutputStream.writeByte(0);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.flags2);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 7) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(6801);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.flags2);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 8) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(2013);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.flags2);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        }
                                        this.display2.finishAction(true);
                                        break optionKeys;
                                    case 2:
                                        // Option 2 opens the friend panel for the selected name,
                                        // creating it on first use. With mode 5 it does nothing
                                        // and the state stays as it is.
                                        if (this.mode != 5) {
                                            if (this.accountHandler == null) {
                                                this.accountHandler = new FriendPanel(this.game);
                                            }
                                            this.accountHandler.showFor(this.selectedName, (byte) 26);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break dispatch;
                            case 90:
                                {
                                    FriendManager friends;
                                    // Option 0 sends a friend request with value 1 and closes the
                                    // view; option 1 returns to list state 26.
                                    switch ((friends = this.display).game.tracker.flags2) {
                                        case 0:
                                            FriendManager.sendAddFriend(friends.game.tracker.selectedName, 1);
                                            friends.game.view.resetState();
                                            break dispatch;
                                        case 1:
                                            ((ScreenView) friends.game.view).kind = 26;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            case 104:
                                switch (this.flags2) {
                                    case 0:
                                        // Options 0 and 1 act only when mode is non-zero; with
                                        // mode 0 the key is ignored.
                                        if (this.mode != 0) {
                                            this.sendChatMessage(this.selectedName, (byte) 26);
                                            break dispatch;
                                        }
                                        break;
                                    case 1:
                                        if (this.mode != 0) {
                                            if (this.accountHandler == null) {
                                                this.accountHandler = new FriendPanel(this.game);
                                            }
                                            this.accountHandler.showFor(this.selectedName, (byte) 26);
                                            break dispatch;
                                        }
                                        break;
                                    case 2:
                                        // Removing a member needs guild leadership, and choosing
                                        // one's own name does nothing. Once the request is queued,
                                        // the row is removed locally at once without waiting for
                                        // any reply.
                                        if (!this.game.player.isGuildLeader) {
                                            this.display2.queueMessage("\u516c\u4f1a\u957f\u624d\u6709\u6743\u8e22\u4eba.", (byte) 26);
                                            break;
                                        }
                                        if (!this.selectedName.equals(this.game.player.name)) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(3716);
                                                dataOutputStream.writeInt(this.game.player.guildId);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                            // entries and entryValues must drop the same row to
                                            // stay parallel. The name is removed by value, which
                                            // takes its first match, while the value is removed at
                                            // index.
                                            this.entries.removeElement(this.selectedName);
                                            this.entryValues.removeElementAt(this.index);
                                            this.reset();
                                            ((ScreenView) this.game.view).kind = 26;
                                            break;
                                        }
                                        break dispatch;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break dispatch;
                        }
                        break;
                    case 7:
                        ((ScreenView) this.game.view).kind = 26;
                        break;
                    default:
                        break;
                }
                return;
            case 30:
                this.battleHandler.keyState30(key);
                return;
            case 31:
                this.battleHandler.keyState31(key);
                return;
            case 32:
                switch (key) {
                    case 6:
                        {
                            // leaving fee grows with the square of attribute 14
                            int fee = 4 * this.game.player.getAttribute((byte) 14) * this.game.player.getAttribute((byte) 14);
                            // Guild leaders skip the balance check, but the computed fee is still
                            // sent. Example: attribute 14 of 5 gives 4 × 5 × 5 = 100, so a
                            // non-leader needs attribute 0 of at least 100.
                            if (!this.game.player.isGuildLeader && this.game.player.getAttribute((byte) 0) < fee) {
                                this.game.view.queueMessage(new StringBuffer().append("\u5f3a\u5236\u9000\u4f1a\u5931\u8d25.\u9700\u8981")
                                        .append(fee).append("\u9000\u4f1a\u8d39.").toString(), (byte) 0);
                                return;
                            }
                            try {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                dataOutputStream.writeShort(3709);
                                dataOutputStream.writeInt(this.game.player.guildId);
                                dataOutputStream.writeInt(fee);
                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                dataOutputStream.close();
                            } catch (Exception exception) {}
                            this.game.view.finishAction(true);
                            break dispatch;
                        }
                    case 7:
                        this.game.view.resetState();
                        break;
                    default:
                        break;
                }
                return;
            case 33:
                this.battleHandler.keyState33(key);
                return;
            case 36:
                if (key == 6) {
                    // Every colorMap entry up to GameCanvas.paletteSize is set to the same value,
                    // and the animation restarts from frame 0 before state 37. colorMap must
                    // already hold at least paletteSize entries.
                    for (int i = 0; i < GameCanvas.paletteSize; i++) {
                        this.colorMap[i] = 285212672;
                    }
                    this.animFrame = 0;
                    ((ScreenView) this.display2).kind = 37;
                    return;
                }
                if (key == 7) {
                    this.game.player.cancelEdit();
                    this.game.view.resetState();
                    return;
                }
                break;
            case 40:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                            break dispatch;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break dispatch;
                    case 6:
                        try {
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                            dataOutputStream.writeShort(5442);
                            dataOutputStream.writeShort(this.display2.targetId);
                            NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                            dataOutputStream.close();
                        } catch (Exception exception) {}
                        this.display2.finishAction(true);
                        break dispatch;
                    case 7:
                        this.display2.resetState();
                        break;
                    default:
                        break;
                }
                return;
            case 41:
                if (key == 6) {
                    // After a time-out, key 6 switches back to the previous view; otherwise it
                    // sends the scene request again.
                    if (this.display2.timedOut) {
                        this.game.switchView(this.display2, this.game.previousView);
                        return;
                    }
                    this.display2.sendSceneRequest();
                    return;
                }
                break;
            case 42:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                            break dispatch;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break dispatch;
                    case 6:
                        try {
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                            dataOutputStream.writeShort(5441);
                            dataOutputStream.writeShort(this.display2.targetId);
                            NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                            dataOutputStream.close();
                        } catch (Exception exception) {}
                        this.display2.finishAction(true);
                        break dispatch;
                    case 7:
                        // Key 7 only backs out when targetId is above 9; for lower ids it is
                        // ignored.
                        if (this.display2.targetId > 9) {
                            this.display2.resetState();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 45:
                this.battleHandler.keyState45(key);
                return;
            case 46:
                if (key == 6) {
                    try {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                        dataOutputStream.writeShort(6782);
                        dataOutputStream.writeUTF(this.selectedName);
                        dataOutputStream.writeByte(this.battleHandler.itemKind);
                        // Only slots whose unpacked count is above zero are written, and the raw
                        // stored count goes out rather than the unpacked one. No pair count comes
                        // before the pairs, so only the packet length shows how many id/count
                        // pairs follow.
                        for (byte i = 0; i < GroupPanel.slotCount; i++) {
                            if (Distance.unpackShort(this.battleHandler.itemCounts[i], 2) > 0) {
                                dataOutputStream.writeInt(this.battleHandler.itemIds[i]);
                                dataOutputStream.writeShort(this.battleHandler.itemCounts[i]);
                            }
                        }
                        NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                        dataOutputStream.close();
                    } catch (Exception exception) {}
                    this.display2.finishAction(true);
                    return;
                }
                if (key == 7) {
                    ((ScreenView) this.display2).kind = 10;
                    return;
                }
                break;
            case 47:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                            break dispatch;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break dispatch;
                    case 6:
                        try {
                            // With a pending flag of 0 the key is ignored, and the pending title
                            // and subtitle are kept.
                            if (this.display2.pendingFlag == 0) {
                                return;
                            }
                            // platformRequest returns true when the platform needs the MIDlet to
                            // exit before handling the request. In that case the scene request is
                            // sent; otherwise the view falls back to state 0 and selects item 6.
                            // An exception from either branch is swallowed, and the pending
                            // strings are still cleared below.
                            if (((MIDlet) this.game.midlet).platformRequest(this.display2.pendingSubtitle)) {
                                this.display2.sendSceneRequest();
                            } else {
                                ((ScreenView) this.display2).kind = 0;
                                this.display2.select(6);
                            }
                        } catch (Exception exception) {}
                        this.display2.pendingTitle = null;
                        this.display2.pendingSubtitle = null;
                        break dispatch;
                    case 7:
                        this.display2.pendingTitle = null;
                        this.display2.pendingSubtitle = null;
                        this.display2.resetState();
                        break;
                    default:
                        break;
                }
                return;
            case 48:
                this.battleHandler.keyState48(key);
                return;
            case 51:
                this.battleHandler.keyState51(key);
                return;
            case 70:
                if (key == 6) {
                    this.display2.sendSceneRequest();
                    return;
                }
                if (key == 7) {
                    this.game.view.resetState();
                    return;
                }
                break;
            case 71:
                this.battleHandler.keyState71(key);
                return;
            case 72:
                this.battleHandler.keyState72(key);
                return;
            case 80:
                if (key == 1) {
                    // scroll is clamped at 0 here but has no upper limit in this method. Key 7
                    // drops pageLines before going to state 7.
                    this.cursor2.scroll--;
                    if (this.cursor2.scroll < 0) {
                        this.cursor2.scroll = 0;
                    }
                }
                if (key == 2) {
                    this.cursor2.scroll++;
                }
                if (key == 7) {
                    this.cursor2.pageLines = null;
                    ((ScreenView) this.display2).kind = 7;
                    return;
                }
                break;
            case 82:
                this.battleHandler.keyState82(key);
                return;
            case 83:
                this.battleHandler.keyState83(key);
                return;
            case 86:
            case 89:
                this.game.tradePanel.keyState86(key);
                return;
            case 88:
                this.game.tradePanel.keyState88(key);
                return;
            case 91:
                switch (key) {
                    case 1:
                        // selection is clamped at 0 and can grow without limit here. Key 5 opens
                        // state 86 with flags2 at 0, and key 7 goes to state 88.
                        this.game.tradePanel.selection--;
                        if (this.game.tradePanel.selection < 0) {
                            this.game.tradePanel.selection = 0;
                            break dispatch;
                        }
                        break;
                    case 2:
                        this.game.tradePanel.selection++;
                        break;
                    case 5:
                        this.flags2 = 0;
                        ((ScreenView) this.display2).kind = 86;
                        break dispatch;
                    case 7:
                        ((ScreenView) this.display2).kind = 88;
                        break dispatch;
                    default:
                        break;
                }
                return;
            case 93:
                // In message mode 0 only keys 6 and 7 act: 6 sends the pending request and
                // finishes, 7 falls through to resetState. Any message mode other than 0 or 1
                // ignores keys.
                switch (this.display2.messageMode) {
                    case 0:
                        if (key == 6) {
                            // Only the magnitude of the pending id is sent, whatever sign it is
                            // stored with.
                            this.game.player.sendRequest(Math.abs(this.game.player.pendingRequestId));
                            this.display2.finishAction(true);
                            break dispatch;
                        }
                        if (key == 7) {
                            break;
                        }
                        return;
                    // In message mode 1 every key ends in resetState. Key 6 first sends action 41,
                    // creating the group panel if needed, and key 7 first sends a response of 0
                    // for the selected name.
                    case 1:
                        if (key == 6) {
                            if (this.battleHandler == null) {
                                this.battleHandler = new GroupPanel(this.game);
                            }
                            this.display2.sendAction(41, (byte) 0, (byte) 41, (byte) 0, true);
                            break;
                        }
                        if (key == 7) {
                            GuildPanel.sendResponse(0, this.game.tracker.selectedName);
                        }
                        break;
                    default:
                        return;
                }
                this.display2.resetState();
                return;
            case 94:
                switch (key) {
                    case 1:
                        this.flags2--;
                        if (this.flags2 < 0) {
                            // flags2 wraps within display2.menuItems, so the menu must not be
                            // empty in this state.
                            this.flags2 = (byte) (this.display2.menuItems.length - 1);
                            break dispatch;
                        }
                        break;
                    case 2:
                        this.flags2++;
                        if (this.flags2 > this.display2.menuItems.length - 1) {
                            this.flags2 = 0;
                            break dispatch;
                        }
                        break;
                    case 5:
                    case 6:
                        if (this.battleHandler == null) {
                            this.battleHandler = new GroupPanel(this.game);
                        }
                        switch (this.flags2) {
                            case 0:
                                // weaponIndex 1 marks the top menu and 2 the repair submenu built
                                // below. The same option index means a different action in each.
                                if (this.weaponIndex == 1) {
                                    this.battleHandler.listKind = 5;
                                    this.battleHandler.loadBuyList((byte) 1);
                                } else {
                                    this.game.player.sendRequest(-1);
                                }
                                this.display2.finishAction(true);
                                break;
                            case 1:
                                if (this.weaponIndex == 1) {
                                    this.flags2 = 0;
                                    this.battleHandler.listKind = 6;
                                    this.battleHandler.loadSellList(0);
                                    this.display2.finishAction(true);
                                    break;
                                }
                                // In the submenu, option 1 leaves the action unfinished and sets
                                // pickMode 1 instead.
                                this.sendStatus2((byte) 2);
                                this.battleHandler.pickMode = 1;
                                break;
                            case 2:
                                if (this.weaponIndex == 1) {
                                    this.flags2 = 0;
                                    // Entering the submenu replaces menuItems and puts the cursor
                                    // on its first entry.
                                    this.display2.menuItems = new String[]{"\u4fee\u7406\u5168\u8eab\u88c5\u5907",
                                            "\u4fee\u7406\u5355\u4ef6\u88c5\u5907",
                                            "\u4fee\u7406\u80cc\u5305\u88c5\u5907"};
                                    this.weaponIndex = 2;
                                    break;
                                }
                                this.game.player.sendRequest(-2);
                                this.display2.finishAction(true);
                                return;
                            default:
                                return;
                        }
                        break dispatch;
                    case 7:
                        if (this.weaponIndex == 1) {
                            this.display2.resetState();
                            break dispatch;
                        }
                        // Backing out of the submenu restores the top menu with the cursor on
                        // option 2, the entry that opened the submenu.
                        this.display2.menuItems = new String[]{"\u4e70\u5165\u7269\u54c1", "\u5356\u51fa\u7269\u54c1",
                                "\u4fee\u7406\u88c5\u5907"};
                        this.weaponIndex = 1;
                        this.flags2 = 2;
                        break dispatch;
                    default:
                        break;
                }
                return;
            case 95:
                this.battleHandler.keyState95(key);
                return;
            case 96:
                this.battleHandler.keyState96(key);
                return;
            case 99:
                this.battleHandler.keyState99(key);
                return;
            case 102:
                this.battleHandler.keyState102(key);
                return;
            case 110:
                if (key == 7) {
                    ((ScreenView) this.display2).kind = 13;
                    return;
                }
                break;
            case 114:
                // scroll only has a lower bound of 0 here. Key 7 drops pageLines and returns to
                // the state stored in the group panel's returnState.
                if (key == 1) {
                    this.cursor2.scroll--;
                    if (this.cursor2.scroll < 0) {
                        this.cursor2.scroll = 0;
                    }
                }
                if (key == 2) {
                    this.cursor2.scroll++;
                }
                if (key == 7) {
                    this.cursor2.pageLines = null;
                    ((ScreenView) this.display2).kind = this.battleHandler.returnState;
                    return;
                }
                break;
            case 116:
                this.game.tradePanel.keyState116(key);
                return;
            default:
                break;
        }
    }
}
