import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Holds the friend list (up to 50) and a second name list (menuItems, up to 10), both filled from
 * server packets.
 */
public final class FriendManager {

    GameCanvas game = null;
    private short friendCount = 0;
    short menuCount = 0;
    private String[] friendNames = new String[50];
    String[] menuItems = new String[10];
    private byte[] friendLevels = new byte[50];
    private byte[] friendFlags = new byte[50];
    private byte[] friendStates = new byte[50];
    private byte[] friendExtras = new byte[50];
    byte[] menuIcons = null;
    byte[] friendStateList = null;
    byte[] friendExtraList = null;
    boolean pendingRefresh;

    public FriendManager(GameCanvas _game) {
        game = _game;
    }

    private void refreshMenu() {
        game.tracker.lastCode = 90;
        game.tracker.menuOptions = (new String[]{
            "Ор", "Дм"});
        game.tracker.entries.removeAllElements();
        game.tracker.entryValues.removeAllElements();
        for (byte i = 0; i < menuCount; i++) {
            game.tracker.entries.addElement(menuItems[i]);
        }
        game.tracker.reset();
        ((PacketHandler) game.view).kind = 26;
    }

    /**
     * Message 2004: a short id, then bytes 0, friendType, 0. Any stream error is swallowed, and
     * nothing is queued.
     */
    static void sendQuery(int friendType) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bos);
            os.writeShort(2004);
            os.writeByte(0);
            os.writeByte(friendType);
            os.writeByte(0);
            NetworkClient.enqueue(bos.toByteArray());
            os.close();
        } catch (Exception e) {
        }
    }

    /**
     * The friendCount parameter shadows the field. A value of 1 only shows _name as a notice and
     * reads nothing from in.
     */
    protected final void handleFriendPacket(String _name, int friendCount, DataInputStream in) {
        try {
            if (friendCount == 1) {
                game.view.queueMessage(_name, (byte) 0);
                return;
            }
            byte type = in.readByte();
            final short totalCount = (short) in.readByte();
            if (type == 0) {
                // Clamped to 50 to fit the arrays. Entries past the fiftieth are left unread in
                // the stream.
                this.friendCount = (byte) Math.min(totalCount, 50);
                for (short i = 0; i < this.friendCount; i++) {
                    friendNames[i] = in.readUTF();
                    friendLevels[i] = in.readByte();
                    friendFlags[i] = in.readByte();
                    friendStates[i] = in.readByte();
                    friendExtras[i] = in.readByte();
                }
                int counter = 0;
                final FriendManager _this = this;
                this.game.tracker.reset();
                _this.game.tracker.lastCode = 28;
                _this.game.tracker.menuOptions = (new String[]{
                    "Приват", "Обзор", "Им", "Добавить", "Друзья", "Удалить"});
                _this.game.tracker.entries.removeAllElements();
                _this.game.tracker.entryValues.removeAllElements();
                // These arrays are rebuilt at exactly friendCount length, so index i matches entry
                // i in tracker.entries.
                _this.menuIcons = new byte[_this.friendCount];
                _this.friendStateList = new byte[_this.friendCount];
                _this.friendExtraList = new byte[_this.friendCount];
                for (byte i = 0; i < _this.friendCount; i++) {
                    _this.game.tracker.entries.addElement(_this.friendNames[i]);
                    _this.game.tracker.entryValues.addElement(new Short((short) _this.friendLevels[i]));
                    _this.menuIcons[i] = _this.friendFlags[i];
                    _this.friendStateList[i] = _this.friendStates[i];
                    _this.friendExtraList[i] = _this.friendExtras[i];
                }
                ((PacketHandler) _this.game.view).kind = 26;
            } else if (type == 1) {
                // Clamped to 10, the size of menuItems.
                this.menuCount = (byte) Math.min(totalCount, 10);
                for (short i = 0; i < this.menuCount; i++) {
                    menuItems[i] = in.readUTF();
                    // two bytes per entry that are read but not kept
                    in.readByte();
                    in.readByte();
                }
                // pendingRefresh holds back the menu rebuild until a type-1 list has been read.
                if (pendingRefresh) {
                    pendingRefresh = false;
                    refreshMenu();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only a friendCount of 0 reads a body. Any other value just passes _name to
     * queueMessage.
     */
    protected final void handleMenuPacket(String _name, int friendCount, DataInputStream in) {
        try {
            if (friendCount == 0) {
                _name = in.readUTF();
                final String _str2 = in.readUTF();
                final byte type = in.readByte();
                final byte isOnline = in.readByte();
                if (type == 1) {
                    // Non-zero removes the name from the list, zero adds it.
                    if (isOnline != 0) {
                        for (short i = 0; i < menuCount; i++) {
                            if (menuItems[i].equals(_str2)) {
                                // The last entry moves into the matched slot, so order is not
                                // kept. Only the first match is removed.
                                menuItems[i] = this.menuItems[this.menuCount - 1];
                                menuCount--;
                                this.game.view.queueMessage(_name, (byte) 0);
                                return;
                            }
                        }
                    } else if (menuCount < 10) {
                        menuItems[menuCount++] = _str2;
                    }
                }
            }
            game.view.queueMessage(_name, (byte) 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Actions 1 to 4 need the selected friend online (online != 0) and otherwise stop with a
     * notice. Action 1 creates the panel before that check.
     */
    protected final void handleMenuSelect() {
        switch (game.tracker.selectedOption) {
            case 0:
                game.tracker.sendChatMessage(game.tracker.selectedName, (byte) 0);
                break;
            case 1: // View friend
                if (game.tracker.accountHandler == null) {
                    game.tracker.accountHandler = new FriendPanel(game);
                }
                if (game.tracker.mode == 0) {
                    game.view.queueMessage("好友目前不在线,无法查看.", (byte) 0);
                    return;
                }
                game.tracker.accountHandler.showFor(game.tracker.selectedName, (byte) 26);
                break;
            case 2: // Invite to team
                if (game.tracker.mode == 0) {
                    game.view.queueMessage("好友目前不在线,无法邀请其入队.", (byte) 0);
                    return;
                }
                GuildPanel.sendTeamRequest(1, game.tracker.selectedName);
                ((PacketHandler) game.view).kind = 26;
                break;
            case 3: // Join friend's team
                // This stops before the online check whenever the player is in a team.
                if (game.player.inTeam) {
                    game.view.queueMessage("Уже добавлен.", (byte) 0);
                    return;
                }
                if (game.tracker.mode == 0) {
                    game.view.queueMessage("好友目前不在线,无法加入其队伍.", (byte) 0);
                    return;
                }
                GuildPanel.sendTeamRequest(0, game.tracker.selectedName);
                ((PacketHandler) game.view).kind = 26;
                break;
            case 4: // Ask friend for help
                if (game.tracker.mode == 0) {
                    game.view.queueMessage("好友目前不在线,无法向其求救.", (byte) 0);
                    return;
                }
                try { 
                    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    final DataOutputStream os = new DataOutputStream(bos);
                    // Message 3005 carries only the selected name.
                    os.writeShort(3005);
                    os.writeUTF(game.tracker.selectedName);
                    NetworkClient.enqueue(bos.toByteArray());
                    os.close();
                } catch (Exception e) { 
                }
                game.view.queueMessage("Это все ваши друзья:)", (byte) 0);
                break;
            case 5: // Delete selected friend
                // Deleting reuses sendAddFriend with friendId 0.
                sendAddFriend(game.tracker.selectedName, 0);
                game.tracker.openMenu((byte) 22);
                ((PacketHandler) game.view).kind = 26;
        }
    }

    /**
     * Message 3003: a short id, the trimmed name, the friendId byte, then a constant 1. A null
     * name throws inside the try, and nothing is queued.
     */
    static void sendAddFriend(String playerName, int friendId) {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(bos);
            os.writeShort(3003);
            os.writeUTF(playerName.trim());
            os.writeByte(friendId);
            os.writeByte(1);
            NetworkClient.enqueue(bos.toByteArray());
            os.close();
        } catch (Exception e) {
        }
    }
}
