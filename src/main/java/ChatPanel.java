import java.io.DataInputStream;
import java.io.IOException;

/**
 * The party (team) panel: who is in the player's team and their hp/mp. ActorTracker.paint draws the
 * members as bars under the HUD (member 0 is the leader, marked with an icon) and GameView marks team
 * mates in the nearby list with memberNames. The team packets that ActorTracker.handlePacket passes
 * here (3503 answer/team data, 3505 member update; 3507 and 3508 end the team with memberIds = null):
 *
 * 3503: i8 result; result 0: i32 teamId, i8 n, n x {i32 id, UTF name, i32 hp, i32 maxHp, i32 mp,
 * i32 maxMp}. The whole team is sent again whenever it changes.
 * 3505: i8 n, n x {i32 id, i32 hp, i32 maxHp, i32 mp, i32 maxMp}.
 */
public final class ChatPanel {

    GameCanvas canvas;
    String[] memberNames;
    int[] hp;
    int[] maxHp;
    int[] mp;
    int[] maxMp;
    /**
     * Ids of the members of the current team, index for index with memberNames. 3505 updates are
     * matched against it, so once it is null (team left or dissolved) they change nothing.
     */
    int[] memberIds;

    public ChatPanel(GameCanvas _canvas) {
        canvas = _canvas;
    }

    /**
     * 3503 comes as the answer to a team request chosen in the request list (list 29), and also
     * unasked whenever the team changes. A result of 0 carries the whole team and puts the player in
     * it. While the request list waits for this answer (view kind 23 from finishAction), the answered
     * row is removed and the list comes back, or "操作失败!" is shown, as for the other answers.
     */
    final void readTeam(DataInputStream stream) throws IOException {
        byte result = stream.readByte();
        if (result == 0) {
            int teamId = stream.readInt();
            byte n = stream.readByte();
            int[] ids = new int[n];
            String[] names = new String[n];
            int[] newHp = new int[n];
            int[] newMaxHp = new int[n];
            int[] newMp = new int[n];
            int[] newMaxMp = new int[n];
            for (byte i = 0; i < n; i++) {
                ids[i] = stream.readInt();
                names[i] = stream.readUTF();
                newHp[i] = stream.readInt();
                newMaxHp[i] = stream.readInt();
                newMp[i] = stream.readInt();
                newMaxMp[i] = stream.readInt();
            }
            // The bars are set before the names, because paint walks memberNames and reads the
            // bars at the same index.
            hp = newHp;
            maxHp = newMaxHp;
            mp = newMp;
            maxMp = newMaxMp;
            memberIds = ids;
            memberNames = names;
            canvas.player.transactionId = teamId;
            canvas.player.inTransaction = true;
            canvas.player.transactionReady = true;
        }
        ActorTracker tracker = canvas.tracker;
        if (canvas.view.kind == 23 && tracker.listCode == 29) {
            for (byte b = 0; b < tracker.entries.size(); b++) {
                if (((String) tracker.entries.elementAt(b)).equals(tracker.selectedName)) {
                    tracker.entries.removeElementAt(b);
                    tracker.entryValues.removeElementAt(b);
                    break;
                }
            }
            tracker.reset();
            if (result == 0) {
                canvas.view.kind = 26;
            } else {
                canvas.view.queueMessage("\u64cd\u4f5c\u5931\u8d25!", (byte) 26);
            }
        }
    }

    /**
     * 3505, read only while the player is in a team: new hp/mp of some members, found by id. Ids
     * that are not in the current team are read and skipped.
     */
    final void readUpdate(DataInputStream stream) throws IOException {
        byte n = stream.readByte();
        for (byte i = 0; i < n; i++) {
            int id = stream.readInt();
            int newHp = stream.readInt();
            int newMaxHp = stream.readInt();
            int newMp = stream.readInt();
            int newMaxMp = stream.readInt();
            if (memberIds == null) {
                continue;
            }
            for (byte m = 0; m < memberIds.length; m++) {
                if (memberIds[m] == id) {
                    hp[m] = newHp;
                    maxHp[m] = newMaxHp;
                    mp[m] = newMp;
                    maxMp[m] = newMaxMp;
                    break;
                }
            }
        }
    }
}
