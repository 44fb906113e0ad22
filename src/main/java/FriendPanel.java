import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Another player's profile ("观察", observe). showFor asks the server for it with packet 1006 and
 * load shows the reply in view kind 14, where ActorTracker.paint hands the four profile fields to
 * GroupPanel.drawProfile (ActorTracker.ownProfile false means a profile that is not the player's own).
 *
 * 1006 request: UTF name.
 * 1006 reply, after the i8 0 that ActorTracker.handlePacket reads: UTF name, i16 level,
 * i8 n, n x i32 stat, i8 m, m x i32 equipment item id.
 */
public final class FriendPanel {

    GameCanvas game;
    String profileName;
    int profileLevel;
    int[] profileStats;
    int[] profileEquip;
    byte returnKind;

    public FriendPanel(GameCanvas _game) {
        game = _game;
    }

    /**
     * Like ActorTracker.sendChatMessage, the player's own name is refused with a message that
     * returns to returnKind (26 from the lists). Otherwise the request goes out and the view waits
     * for the 1006 reply; the profile's back key returns to returnKind.
     */
    public final void showFor(String name, byte returnKind) {
        if (name == null) {
            return;
        }
        if (name.equals(game.player.name)) {
            game.view.queueMessage("\u4e0d\u80fd\u89c2\u5bdf\u81ea\u5df1.", returnKind);
            return;
        }
        this.returnKind = returnKind;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(1006);
            out.writeUTF(name.trim());
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        game.view.finishAction(true);
    }

    final void load(DataInputStream stream) throws IOException {
        profileName = stream.readUTF();
        profileLevel = stream.readShort();
        int[] stats = new int[stream.readByte()];
        for (byte i = 0; i < stats.length; i++) {
            stats[i] = stream.readInt();
        }
        int[] equip = new int[stream.readByte()];
        for (byte i = 0; i < equip.length; i++) {
            equip[i] = stream.readInt();
        }
        profileStats = stats;
        profileEquip = equip;
        game.tracker.ownProfile = false;
        game.view.kind = 14;
    }
}
