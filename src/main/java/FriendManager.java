import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Holds the friend list (up to 50) and the blocked list (blockedNames, up to 10), both filled from
 * server packets.
 */
public final class FriendManager {

    GameCanvas game = null;
    private short friendCount = 0;
    short blockedCount = 0;
    private String[] friendNames = new String[50];
    String[] blockedNames = new String[10];
    private byte[] friendOnline = new byte[50];
    private byte[] friendIcons = new byte[50];
    private byte[] friendStates = new byte[50];
    private byte[] friendExtras = new byte[50];
    byte[] friendIconList = null;
    byte[] friendStateList = null;
    byte[] friendExtraList = null;
    boolean pendingRefresh;

    public FriendManager(GameCanvas _game) {
        game = _game;
    }

    private void showBlockedList() {
        game.tracker.listCode = 90;
        game.tracker.menuOptions = (new String[]{
            "Ор", "Дм"});
        game.tracker.entries.removeAllElements();
        game.tracker.entryValues.removeAllElements();
        for (byte i = 0; i < blockedCount; i++) {
            game.tracker.entries.addElement(blockedNames[i]);
        }
        game.tracker.reset();
        game.view.kind = 26;
    }

    /**
     * Message 2004: a short id, then bytes 0, list (0 friends, 1 blocked), 0. Any stream error is
     * swallowed, and nothing is queued.
     */
    static void sendQuery(int list) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bos);
            os.writeShort(2004);
            os.writeByte(0);
            os.writeByte(list);
            os.writeByte(0);
            NetworkClient.enqueue(bos.toByteArray());
            os.close();
        } catch (Exception e) {
        }
    }

    /**
     * A status of 1 only shows message as a notice and reads nothing from in.
     */
    protected final void handleFriendPacket(String message, int status, DataInputStream in) {
        try {
            if (status == 1) {
                game.view.queueMessage(message, (byte) 0);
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
                    friendOnline[i] = in.readByte();
                    friendIcons[i] = in.readByte();
                    friendStates[i] = in.readByte();
                    friendExtras[i] = in.readByte();
                }
                this.game.tracker.reset();
                this.game.tracker.listCode = 28;
                this.game.tracker.menuOptions = (new String[]{
                    "Приват", "Обзор", "Им", "Добавить", "Друзья", "Удалить"});
                this.game.tracker.entries.removeAllElements();
                this.game.tracker.entryValues.removeAllElements();
                // These arrays are rebuilt at exactly friendCount length, so index i matches entry
                // i in tracker.entries.
                this.friendIconList = new byte[this.friendCount];
                this.friendStateList = new byte[this.friendCount];
                this.friendExtraList = new byte[this.friendCount];
                for (byte i = 0; i < this.friendCount; i++) {
                    this.game.tracker.entries.addElement(this.friendNames[i]);
                    this.game.tracker.entryValues.addElement(new Short((short) this.friendOnline[i]));
                    this.friendIconList[i] = this.friendIcons[i];
                    this.friendStateList[i] = this.friendStates[i];
                    this.friendExtraList[i] = this.friendExtras[i];
                }
                this.game.view.kind = 26;
            } else if (type == 1) {
                // Clamped to 10, the size of blockedNames.
                this.blockedCount = (byte) Math.min(totalCount, 10);
                for (short i = 0; i < this.blockedCount; i++) {
                    blockedNames[i] = in.readUTF();
                    // two bytes per entry that are read but not kept
                    in.readByte();
                    in.readByte();
                }
                // pendingRefresh holds back the menu rebuild until a type-1 list has been read.
                if (pendingRefresh) {
                    pendingRefresh = false;
                    showBlockedList();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The reply to 3003: only a status of 0 reads a body (message, name, list, operation). Any
     * other value just passes message to queueMessage.
     */
    protected final void handleListChange(String message, int status, DataInputStream in) {
        try {
            if (status == 0) {
                message = in.readUTF();
                final String name = in.readUTF();
                final byte type = in.readByte();
                final byte remove = in.readByte();
                if (type == 1) {
                    // Non-zero removes the name from the blocked list, zero adds it.
                    if (remove != 0) {
                        for (short i = 0; i < blockedCount; i++) {
                            if (blockedNames[i].equals(name)) {
                                // The last entry moves into the matched slot, so order is not
                                // kept. Only the first match is removed.
                                blockedNames[i] = this.blockedNames[this.blockedCount - 1];
                                blockedCount--;
                                this.game.view.queueMessage(message, (byte) 0);
                                return;
                            }
                        }
                    } else if (blockedCount < 10) {
                        blockedNames[blockedCount++] = name;
                    }
                }
            }
            game.view.queueMessage(message, (byte) 0);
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
                if (game.tracker.friendPanel == null) {
                    game.tracker.friendPanel = new FriendPanel(game);
                }
                if (game.tracker.mode == 0) {
                    game.view.queueMessage("好友目前不在线,无法查看.", (byte) 0);
                    return;
                }
                game.tracker.friendPanel.showFor(game.tracker.selectedName, (byte) 26);
                break;
            case 2: // Invite to team
                if (game.tracker.mode == 0) {
                    game.view.queueMessage("好友目前不在线,无法邀请其入队.", (byte) 0);
                    return;
                }
                GuildPanel.sendTeamRequest(1, game.tracker.selectedName);
                game.view.kind = 26;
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
                game.view.kind = 26;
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
                // Takes the name off list 0, the friends.
                sendRemove(game.tracker.selectedName, 0);
                game.tracker.openMenu((byte) 22);
                game.view.kind = 26;
        }
    }

    /**
     * Message 3003: a short id, the trimmed name, the list byte (0 friends, 1 blocked), then 1, the
     * operation that removes the name from that list. A null name throws inside the try, and
     * nothing is queued.
     */
    static void sendRemove(String playerName, int list) {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(bos);
            os.writeShort(3003);
            os.writeUTF(playerName.trim());
            os.writeByte(list);
            os.writeByte(1);
            NetworkClient.enqueue(bos.toByteArray());
            os.close();
        } catch (Exception e) {
        }
    }
}
