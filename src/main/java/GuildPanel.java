import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * The actions on a chosen player: the command menu of the player-picking mode (view kind 24, the
 * twelve options of ActorTracker.openCommandMenu) and the nearby-player list (list 16, kind 27) end
 * in confirmSelection, which acts on ActorTracker.selectedName with the option ActorTracker.selectedOption
 * points at. The statics send team requests for the friend list and refuse an invitation prompt.
 *
 * A request that the other player must answer goes out one id below the id of the answer the
 * request list sends back (3005 asks for protection, 3006 answers it):
 * 3502 team (i8 0 ask to join his team, 1 invite him; UTF name), 3702 guild (same i8, UTF name),
 * 3005 protection / apprenticeship (UTF name), 8401 duel (i8 0, UTF name), 6800 item exchange
 * (UTF name), 2012 courtship (UTF name). Viewing a stall is 6781 (UTF owner), answered to
 * GroupPanel. A refused invitation is 8402 (i8 kind, UTF name, i8 1).
 */
public final class GuildPanel {

    GameCanvas game;
    /**
     * True while the stall shown came from the stall icon menu ("查看", open), false when it came
     * from the command menu ("交易") or when the icon menu starts a new action.
     */
    boolean fromIconMenu;

    public GuildPanel(GameCanvas _game) {
        game = _game;
    }

    /**
     * "查看" of the stall icon menu: shows the goods of the stall at the target, the player's own
     * when the target is not a named actor.
     */
    final void open(Distance target) {
        String owner = game.player.name;
        if (target instanceof Npc && ((Npc) target).name != null) {
            owner = ((Npc) target).name;
        }
        fromIconMenu = true;
        game.tracker.selectedName = owner;
        sendName(6781, -1, owner);
        game.view.finishAction(true);
    }

    /**
     * Acts on the option label, so the twelve-option command menu and any list that sets menuOptions
     * share one path. From the command menu the view goes back to the map, from a list to the list.
     */
    final void confirmSelection() {
        ActorTracker tracker = game.tracker;
        byte back = (byte) (game.view.kind == 27 ? 26 : 0);
        String name = tracker.selectedName;
        String option = tracker.menuOptions[tracker.selectedOption];
        if (option.equals("观察")) {
            if (tracker.friendPanel == null) {
                tracker.friendPanel = new FriendPanel(game);
            }
            tracker.friendPanel.showFor(name, back);
            return;
        }
        if (option.equals("私聊")) {
            tracker.sendChatMessage(name, back);
            return;
        }
        if (option.equals("交易")) {
            fromIconMenu = false;
            sendName(6781, -1, name);
            game.view.finishAction(true);
            return;
        }
        if (option.equals("交换")) {
            sendName(6800, -1, name);
        } else if (option.equals("好友")) {
            GameView.sendAddFriend(name);
        } else if (option.equals("邀队")) {
            sendTeamRequest(1, name);
        } else if (option.equals("入队")) {
            sendTeamRequest(0, name);
        } else if (option.equals("入会")) {
            sendName(3702, 0, name);
        } else if (option.equals("邀会")) {
            sendName(3702, 1, name);
        } else if (option.equals("决斗")) {
            sendName(8401, 0, name);
        } else if (option.equals("拜师")) {
            sendName(3005, -1, name);
        } else if (option.equals("求爱")) {
            sendName(2012, -1, name);
        }
        game.view.kind = back;
    }

    /**
     * mode 0 asks to join name's team, mode 1 invites name into the player's team.
     */
    static void sendTeamRequest(int mode, String name) {
        sendName(3502, mode, name);
    }

    /**
     * Refuses an invitation of the given kind from name (the "否" of the kind-93 prompt).
     */
    static void refuseInvitation(int kind, String name) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(8402);
            out.writeByte(kind);
            out.writeUTF(name);
            out.writeByte(1);
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Packet id, then the sub byte when it is not -1, then the trimmed name.
     */
    private static void sendName(int id, int sub, String name) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(id);
            if (sub != -1) {
                out.writeByte(sub);
            }
            out.writeUTF(name.trim());
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

}
