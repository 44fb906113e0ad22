package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Stands in for the field around the start: the way out of the start map to the wilds (2105), an
 * item lying on the ground (4004, picked up by 4005, then in the bag of 2007), a monster that
 * shows up in the wilds when the player attacks (8301 -> 2106 snapshot, 8301 hit, 1016 the
 * player's hit points after its blow), the revive in town (4013) and quests (5441).
 */
public final class Field {
    /** Tile 70 of the start map (column 10, row 3 of its 20 columns) leads to the wilds. */
    public static final int EXIT_TILE = 70;
    public static final int WILDS = 188;
    /** The item lying below the start of the start map. */
    static final int ITEM_UID = 501;
    public static final int ITEM_ID = 2001;
    static final int ITEM_ICON = 3;
    public static final String ITEM_NAME = "Зелье";
    public static final int ITEM_X = 52;
    public static final int ITEM_Y = 120;
    static final long MONSTER_UID = 9001L;
    /** What the player's blow does to the monster, and the monster's blow to the player. */
    public static final int HIT = 25;
    public static final int BLOW = 40;

    private Field() {
    }

    /** 1016: skill mask, hp, mp, state bits, rank, grade, title, reputation, merit. */
    static Packets.Msg state(Accounts.Role r) {
        return new Packets.Msg(1016).i32(0).i16(r.hp).i16(r.mp).i8(0).i8(0).i8(0).i8(0).i16(0).i16(0);
    }

    /** 2105: i8 n, n x {i16 tile, i16 target map, i8 kind, UTF name, i8 direct, UTF text}. */
    static Packets.Msg exits(Accounts.Role r) {
        if (r.map != GameSocket.startMap) {
            return new Packets.Msg(2105).i8(0);
        }
        return new Packets.Msg(2105).i8(1).i16(EXIT_TILE).i16(WILDS).i8(0).utf("Пустошь").i8(1).utf("");
    }

    /** 4004: i32 map, i8 n, n x {i32 uid, i32 item, i8 icon, i8 sparkle, i8 badge, i16 x, i16 y}. */
    static Packets.Msg groundItems(Accounts.Role r) {
        Packets.Msg m = new Packets.Msg(4004).i32(r.map);
        if (r.map != GameSocket.startMap || r.bag.contains(ITEM_ID)) {
            return m.i8(0);
        }
        return m.i8(1).i32(ITEM_UID).i32(ITEM_ID).i8(ITEM_ICON).i8(0).i8(0).i16(ITEM_X).i16(ITEM_Y);
    }

    /** 4005 i32 uid: 4005 i8 1 and the 4209 log line (i8 0 gained, i8 n, n x {i16, UTF, i16 count}), or i8 0. */
    static void pickUp(Accounts.Role r, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        if (m.readInt() != ITEM_UID || r.bag.contains(ITEM_ID)) {
            reply.add(new Packets.Msg(4005).i8(0));
            return;
        }
        r.bag.add(ITEM_ID);
        reply.add(new Packets.Msg(4005).i8(1));
        reply.add(new Packets.Msg(4209).i8(0).i8(1).i16(ITEM_ICON).utf(ITEM_NAME).i16(0x0100)); // count 1, low byte first
    }

    /**
     * 8301 i16 map, i8 action, i8 facing, 3 x i32, i64 time, i16 camera x, y, i16 x, y: an attack
     * (action 2) meets the monster beside the player (2106 snapshot: i8 1, i64 uid, i8 1, i32 hp,
     * i16 x, i16 y, u8 status, i8 type), hits it (8301 type 7: i16 map, i8 7 << 2, i16 x, y, i8,
     * i32 attacker, i64 uid, i8, i8, i16 damage) and takes its blow (1016).
     */
    static void attack(Accounts.Role r, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        int map = m.readShort();
        int action = m.readByte();
        m.skipBytes(1 + 12 + 8 + 4);
        int x = m.readShort() + 30;
        int y = m.readShort();
        if (action != 2 || r.hp <= 0) {
            return;
        }
        reply.add(new Packets.Msg(2106).i8(1).i64(MONSTER_UID).i8(1).i32(1000).i16(x).i16(y).i8(0).i8(0));
        reply.add(new Packets.Msg(8301).i16(map).i8(7 << 2).i16(x).i16(y).i8(0).i32(r.id).i64(MONSTER_UID).i8(1).i8(1).i16(HIT));
        r.hp = Math.max(0, r.hp - BLOW);
        reply.add(state(r));
    }

    /** 4013 i32 hp: back to life with full hit points. */
    static Packets.Msg revive(Accounts.Role r, DataInputStream m) throws IOException {
        m.readInt();
        r.hp = World.HP;
        return state(r);
    }

    /** 5441 i16 quest: UTF text, i8 0 (accepted). */
    static Packets.Msg acceptQuest(DataInputStream m) throws IOException {
        return new Packets.Msg(5441).utf("Задание " + m.readShort() + " принято.").i8(0);
    }
}
