package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the game server's social side, kept on the characters (Accounts.Role): friends
 * and blocked names (2004 lists, 3003 add / remove), the requests other players made to a
 * character (3500; answered by 3503 team, 3703 guild, 2013, 3006, 3707, 8402), teams (3503
 * join, 3507 leave, 3513 the team id) and guilds (3703 join with 3704, 3710 members, 3709 quit).
 */
final class Social {
    private Social() {
    }

    /**
     * 2103 for each other character that is in the world on the player's map and not yet shown:
     * i16 map, i32 status, i8 kind, i64 (id, gender bit 44, class bits 45-46, state 1 = standing
     * from bit 47), i8 facing, i8 bar, i32 x, i32 y (start << 21, no steps), UTF name, i8 action,
     * 8 looks (the class first, as in 1020), 8 levels, i32 armor, i16 no title.
     */
    static void announce(Accounts.Session s, List<Packets.Msg> reply) {
        for (Accounts.Session t : Accounts.playing()) {
            Accounts.Role r = t.role;
            if (t == s || r.map != s.role.map || !s.seen.add(r.id)) {
                continue;
            }
            long packed = (r.id & 0xFFFFFFL) | (long) r.gender << 44 | (long) r.profession << 45 | 1L << 47;
            Packets.Msg m = new Packets.Msg(2103).i16(r.map).i32(0).i8(0).i64(packed).i8(0).i8(0);
            m.i32(r.x << 21).i32(r.y << 21).utf(r.name).i8(0).i8(r.profession);
            for (int i = 1; i < 16; i++) {
                m.i8(0);
            }
            reply.add(m.i32(0).i16(-1));
        }
    }

    static void handle(Accounts.Session s, int id, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        Accounts.Role me = s.role;
        switch (id) {
        case 2004: {                                          // i8 0, i8 list (0 friends, 1 blocked), i8 0
            m.readByte();
            int type = m.readByte();
            List<String> names = type == 0 ? me.friends : me.blocked;
            Packets.Msg list = new Packets.Msg(2004).i8(type).i8(names.size());
            for (String name : names) {
                Accounts.Role r = Accounts.roleNamed(name);
                if (type == 0) {                              // name, online, gender (icon), badge, extra
                    list.utf(name).i8(Accounts.online(name) ? 1 : 0).i8(r == null ? 0 : r.gender).i8(0).i8(0);
                } else {
                    list.utf(name).i8(0).i8(0);
                }
            }
            reply.add(list);
            break;
        }
        case 3003: {                                          // UTF name, i8 list, i8 op (0 add, 1 remove)
            String name = m.readUTF();
            int type = m.readByte();
            int op = m.readByte();
            List<String> names = type == 0 ? me.friends : me.blocked;
            names.remove(name);
            if (op == 0) {
                names.add(name);
            }
            reply.add(new Packets.Msg(3003).utf((op == 0 ? "Добавлен: " : "Удалён: ") + name).utf(name).i8(type).i8(op));
            break;
        }
        case 3500: {                                          // UTF own name -> i16 n, n x {i8 type, UTF name}
            Packets.Msg list = new Packets.Msg(3500).i16(me.requests.size());
            for (Map.Entry<String, Integer> r : me.requests.entrySet()) {
                list.i8(r.getValue()).utf(r.getKey());
            }
            reply.add(list);
            break;
        }
        case 3503: {                                          // i8 mode (0 he asks to join my team, 1 he invites me), UTF name, i8 choice
            int mode = m.readByte();
            String name = m.readUTF();
            int choice = m.readByte();
            Accounts.Role other = Accounts.roleNamed(name);
            me.requests.remove(name);
            if (choice != 0 || other == null) {
                reply.add(new Packets.Msg(3503).i8(1));
                break;
            }
            Accounts.Role leader = mode == 0 ? me : other;
            if (leader.team < 0) {
                leader.team = leader.id;
            }
            me.team = other.team = leader.team;
            List<Accounts.Role> members = new ArrayList<Accounts.Role>();
            for (Accounts.Role r : Accounts.rolesByLevel()) {
                if (r.team == me.team) {
                    members.add(r);
                }
            }
            Packets.Msg team = new Packets.Msg(3503).i8(0).i32(me.team).i8(members.size());
            for (Accounts.Role r : members) {
                team.i32(r.id).utf(r.name).i32(World.HP).i32(World.HP).i32(World.MP).i32(World.MP);
            }
            reply.add(team);
            reply.add(new Packets.Msg(3513).i32(me.team).i8(leader == me ? 1 : 0));
            break;
        }
        case 3507:                                            // i32 team, i32 own id, UTF name: leave
            me.team = -1;
            reply.add(new Packets.Msg(3507));
            reply.add(new Packets.Msg(3513).i32(-1));
            break;
        case 3703: {                                          // i8 sub (0 he asks to join my guild, 1 he invites me), UTF name, i8 choice
            int sub = m.readByte();
            String name = m.readUTF();
            int choice = m.readByte();
            Accounts.Role other = Accounts.roleNamed(name);
            me.requests.remove(name);
            reply.add(new Packets.Msg(3703).i8(other == null ? 1 : 0));
            if (choice != 0 || other == null) {
                break;
            }
            Accounts.Role joiner = sub == 0 ? other : me;
            Accounts.Role guild = sub == 0 ? me : other;
            joiner.guildId = guild.guildId;
            joiner.guildName = guild.guildName;
            if (joiner == me) {
                reply.add(new Packets.Msg(3704).i8(0).utf("Вы вступили в гильдию " + guild.guildName + ".")
                        .utf(guild.guildName).i32(guild.guildId).i32(0).i32(0));
            }
            break;
        }
        case 3710: {                                          // i32 guild -> i16 shown, i16 n, n x {UTF name, i8 online}
            int guild = m.readInt();
            List<Accounts.Role> members = new ArrayList<Accounts.Role>();
            for (Accounts.Role r : Accounts.rolesByLevel()) {
                if (r.guildId == guild) {
                    members.add(r);
                }
            }
            Packets.Msg list = new Packets.Msg(3710).i16(members.size()).i16(members.size());
            for (Accounts.Role r : members) {
                list.utf(r.name).i8(Accounts.online(r.name) ? 1 : 0);
            }
            reply.add(list);
            break;
        }
        case 2013:                                            // other answers: [8402: i8 kind,] UTF name, i8 choice
        case 3006:
        case 3707:
        case 8402:
            if (id == 8402) {
                m.readByte();
            }
            me.requests.remove(m.readUTF());
            reply.add(new Packets.Msg(id).i8(0));
            break;
        case 3709:                                            // i32 guild, i32 fee: forced quit
            me.guildId = -1;
            me.guildName = "";
            reply.add(new Packets.Msg(3709));
            break;
        default:
            break;
        }
    }
}
