package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the game world behind the socket: the 1011 "enter the world" reply for a plain
 * character (its bag and gear from Items; one skill, in the first shortcut, and a potion of the
 * bag in the fifth; no team or portrait; the guild from Social; the offline offer from Offline),
 * the first world messages after it and the path decoding of 1005.
 * Layouts follow GameMenu.handlePacket (1011) and the world readers (GameView, ActorTracker, EffectTable).
 */
final class World {
    static final int HP = 100;
    static final int MP = 50;
    static final int MONEY = 1000;

    private World() {
    }

    /** 1011, in the order GameMenu.handlePacket reads it. */
    static Packets.Msg enter(Accounts.Session s, Accounts.Role r) {
        Packets.Msg m = new Packets.Msg(1011);
        m.utf(r.name).i32(r.id).i64(0L).i8(0).utf("");      // name, id, (unused), account level, title
        m.i8(r.gender).i8(r.profession).i8(r.level);
        m.bytes(attributes(r));
        m.i16(0).i32(expGoal(r));                            // stat points, the experience of the next level
        for (int slot = 0; slot < 8; slot++) {
            m.i32(r.equipment[slot]).i8(0).i8(0).i8(0).i8(0).i8(0);   // worn (Items; -1 none): id, level, grade, color, holes, stars
        }
        m.i8(r.profession);                                  // 8 equipment looks; 0 is the class, as in 1020
        for (int slot = 1; slot < 8; slot++) {
            m.i8(0);
        }
        for (int slot = 0; slot < 8; slot++) {
            m.i8(0);                                         // 8 equipment states
        }
        Items.writeBag(m, r);                                // the bag as EffectTable.readBag reads it
        bar(m, r);
        m.i32(r.coins);
        m.i16(r.map).i16(r.map);                             // current map, previous map
        m.i32(-1).i8(0);                                     // no team
        Social.enter(m, r);                                  // out of any team; the guild (Social)
        m.i16(0);                                            // no portrait
        m.i32(0);                                            // honor
        writeSkills(m);
        m.i16(0).i8(0);                                      // no map links, world type 0
        m.i8(0).i8(0);                                       // server flag, no map points
        Offline.enter(m, r);                                 // the offline-experience offer
        m.utf(s.token).i8(0);
        m.i16(r.x).i16(r.y);
        return m;
    }

    /**
     * The shortcut bar of 1011 and 4204, 8 x {i16 id, i8 type, then type 0: i8 level; type 1: i8
     * icon, i8 count, i8 level}: the skill (type 0, level 1) in shortcut 0; the bag's first potion
     * with its count (type 1) in shortcut 4, the first of the second page (key 0); the others empty
     * (id -1, a type that reads nothing more).
     */
    static Packets.Msg bar(Packets.Msg m, Accounts.Role r) {
        int[] potion = null;
        for (int[] s : Items.slots(r)) {
            int kind = s == null ? -1 : Items.item(s[0]).kind;
            potion = potion == null && (kind == Items.HP || kind == Items.MP) ? s : potion;
        }
        m.i16(Field.SKILL).i8(0).i8(1);
        for (int slot = 1; slot < 8; slot++) {
            if (slot == 4 && potion != null) {
                m.i16(potion[0]).i8(1).i8(Items.item(potion[0]).icon).i8(Math.min(127, potion[1])).i8(0);
            } else {
                m.i16(-1).i8(-1);
            }
        }
        return m;
    }

    /**
     * The 50-byte stat block as EffectTable.loadStats reads it (an attribute id is its byte
     * offset): 0 money (4 bytes), 4 experience (4, the top bar fills with it towards expGoal), 8
     * (4), 12 (2), 14 level (2), 16 hp (4), 20 max hp (4), 24 mana (2), 26 max mana (2), then
     * 2-byte values with what the worn gear adds (Items.bonus): 28 attack, 30 defence, 32 magic
     * (growing with the level), 34 speed, 36 magic defence, 38 luck, 40-48 unused here.
     */
    static byte[] attributes(Accounts.Role r) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(50);
        b.putInt(0, r.coins).putInt(4, r.exp).putShort(14, (short) r.level);
        b.putInt(16, r.hp).putInt(20, HP).putShort(24, (short) r.mp).putShort(26, (short) MP);
        b.putShort(28, (short) (8 + 2 * r.level + Items.bonus(r, 0))).putShort(30, (short) (4 + r.level + Items.bonus(r, 1)));
        b.putShort(32, (short) (3 + 2 * r.level + Items.bonus(r, 2))).putShort(34, (short) (5 + Items.bonus(r, 3)));
        b.putShort(36, (short) (2 + r.level)).putShort(38, (short) 5);
        return b.array();
    }

    /** The experience a level needs to rise. */
    static int expGoal(Accounts.Role r) {
        return 100 * r.level;
    }

    /**
     * The skill table as EffectTable.readSkills reads it: i16 count, count x {i8 id, then i8 type,
     * effect, palette, offset along, across, cast pose, level step, hit frame (-1: the server
     * judges the hit), hit x, y, width, height}; here the one skill, effect 1 cast with pose 22.
     */
    static void writeSkills(Packets.Msg m) {
        m.i16(1).i8(Field.SKILL).i8(0).i8(1).i8(0).i8(16).i8(0).i8(22).i8(1).i8(-1).i8(0).i8(0).i8(0).i8(0);
    }

    /** Sent with the first reply in the world (the map's own messages answer its entry, Field.enter). */
    static List<Packets.Msg> arrival(Accounts.Session s) {
        List<Packets.Msg> list = new ArrayList<Packets.Msg>();
        // own state: skill mask, hp, mp, state bits, rank, grade, title, reputation, merit
        list.add(Field.state(s.role));
        list.add(chatLine(3, "Сервер", "Добро пожаловать, " + s.role.name + "!"));
        return list;
    }

    /** 3002 with one line: u8 1, i8 channel, UTF sender, UTF text, i8 sender flag. */
    static Packets.Msg chatLine(int channel, String sender, String text) {
        return new Packets.Msg(3002).i8(1).i8(channel).utf(sender).utf(text).i8(0);
    }

    /**
     * The last point of a 1005 path coordinate: the start in bits 21-31 (signed), then three
     * 7-bit deltas at shifts 14, 7, 0 (bit 6 the sign, bits 0-5 the size), each added in turn.
     */
    static int pathEnd(int packed) {
        int value = packed >> 21;
        for (int shift = 14; shift >= 0; shift -= 7) {
            int delta = packed >> shift & 63;
            value += (packed >> shift & 64) != 0 ? -delta : delta;
        }
        return value;
    }
}
