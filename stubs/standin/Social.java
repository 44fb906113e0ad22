package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the game server's social side between the players, kept on the characters
 * (Accounts.Role) and passed to the other player's session (Session.pending, sent with his next
 * reply): chat lines by channel (3002), friends and blocked names (2004 lists, 3003 add / remove,
 * 1006 a profile while its player is online), the requests one player makes of another (3502
 * team, 3702 guild, 3005 protection, 3706 leave the guild, 8401 duel, 2012 courtship) that land on
 * the other's request list (3500) and whose answers (3503, 3703, 3006, 3707; 2013, 8402) reach the
 * first player (one request of a player pending on another's list at a time), teams
 * (3503 team data and 3513 to every member, 3505 their hp and mp, 3507 leave, 3508 to the last one
 * left) and guilds (3704 join, 8401 invitation prompt and 4202 kind 41 its accept, 3710 members,
 * 3708 / 3709 / 3716 / 3717 leaving). Creating a guild has no way in on the phone, so while no
 * guild leader is in the world the next character to enter it leads a guild (enter).
 * Notices to a player go out as 3004 system lines.
 */
final class Social {
    static final String GUILD = "Орден";

    private Social() {
    }

    /**
     * 2103 for each other character that is in the world on the player's map and not yet shown:
     * i16 map, i32 status, i8 kind, i64 (id, gender bit 44, class bits 45-46, state 1 = standing
     * from bit 47), i8 facing, i8 bar, i32 x, i32 y (start << 21, no steps), UTF name, i8 action,
     * 8 looks (the class first, as in 1020), 8 levels, i32 armor, i16 no title; and 2104 (i32 id)
     * for each one shown that has left the map or the world (Accounts.playing).
     */
    static void announce(Accounts.Session s, List<Packets.Msg> reply) {
        java.util.Set<Integer> here = new java.util.HashSet<Integer>();
        for (Accounts.Session t : Accounts.playing()) {
            if (t.role.map == s.role.map) {
                here.add(t.role.id);
            }
        }
        for (java.util.Iterator<Integer> i = s.seen.iterator(); i.hasNext(); ) {
            int id = i.next();
            if (!here.contains(id)) {                         // gone from the world or the map: 2104 i32 id
                i.remove();
                reply.add(new Packets.Msg(2104).i32(id));
            }
        }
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

    /**
     * The character enters the world (1011): out of the team it was in (1011 says no team), and its
     * guild as GameMenu reads it: i32 id, and for a guild UTF name, i8 leader, i32, i32. While no
     * leader of a guild is in the world, the character entering leads a guild of its own.
     */
    static synchronized void enter(Packets.Msg m, Accounts.Role r) {
        leaveTeam(r, null, new ArrayList<Packets.Msg>());
        boolean led = false;
        for (Accounts.Session o : Accounts.playing()) {
            led |= o.role.guildLeader;
        }
        if (!led && r.guildId < 0) {
            r.guildId = r.id;
            r.guildName = GUILD;
            r.guildLeader = true;
        }
        m.i32(r.guildId);
        if (r.guildId >= 0) {
            m.utf(r.guildName).i8(r.guildLeader ? 1 : 0).i32(0).i32(0);
        }
    }

    /**
     * 3002 from ChatBox (i8 channel, UTF target, "" when public, UTF text) goes as a 3002 line from
     * the sender to the others on its channel: 4 private to the target, 1 the guild, 2 the team,
     * 6 the map, any other everyone in the world; never to one who blocked the sender, nor back to
     * the sender (the client drops its own name). A private line to nobody online gets a system line.
     */
    static synchronized void chat(Accounts.Session s, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        Accounts.Role me = s.role;
        int channel = m.readByte();
        String target = m.readUTF();
        String text = m.readUTF();
        Servers.log("socket", me.name + " says on channel " + channel + (target.length() > 0 ? " to " + target : "") + ": " + text);
        Packets.Msg line = World.chatLine(channel, me.name, text);
        boolean heard = false;
        for (Accounts.Session t : Accounts.playing()) {
            Accounts.Role r = t.role;
            boolean hears = channel == 4 ? r.name.equals(target) : channel == 1 ? me.guildId >= 0 && r.guildId == me.guildId
                    : channel == 2 ? me.team >= 0 && r.team == me.team : channel != 6 || r.map == me.map;
            if (t != s && hears && !r.blocked.contains(me.name)) {
                Accounts.push(t.role, line);
                heard = true;
            }
        }
        if (channel == 4 && !heard) {
            reply.add(World.chatLine(3, "Сервер", target + " не в сети."));
        }
    }

    /** 4202 kind 41 (i8 action, i32 41, i8 result, UTF inviter): the 8401 guild invitation accepted. */
    static synchronized boolean invitationAccepted(Accounts.Session s, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        m.mark(8);
        m.readByte();
        if (m.readInt() != 41) {
            m.reset();
            return false;
        }
        m.readByte();
        Accounts.Role inviter = Accounts.roleNamed(m.readUTF());
        if (inviter != null && inviter.guildId >= 0 && s.role.guildId < 0) {
            s.role.requests.remove(inviter.name);
            joinGuild(s, s.role, inviter, reply);
        }
        return true;
    }

    static synchronized void handle(Accounts.Session s, int id, DataInputStream m, List<Packets.Msg> reply) throws IOException {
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
        case 1006: {                                          // UTF name -> i8 0, UTF name, i16 level, 8 stats, 8 worn; i8 1 offline
            Accounts.Role r = Accounts.roleNamed(m.readUTF());
            if (r == null || !Accounts.online(r.name)) {
                reply.add(new Packets.Msg(1006).i8(1));
                break;
            }
            Packets.Msg p = new Packets.Msg(1006).i8(0).utf(r.name).i16(r.level).i8(8);
            java.nio.ByteBuffer stats = java.nio.ByteBuffer.wrap(World.attributes(r));   // the block, gear worn included
            p.i32(stats.getInt(16)).i32(stats.getShort(24));  // hp, mp, attack, defence, magic, magic defence, speed, luck
            for (int offset : new int[] {28, 30, 32, 36, 34, 38}) {
                p.i32(stats.getShort(offset));
            }
            p.i8(8);
            for (int i = 0; i < 8; i++) {
                p.i32(r.equipment[i]);
            }
            reply.add(p);
            break;
        }
        case 3500:                                            // UTF own name -> the request list
            reply.add(requestList(me));
            break;
        case 3502:                                            // i8 sub (0 ask to join his team, 1 invite him), UTF name
        case 3702: {                                          // i8 sub (0 ask to join his guild, 1 invite him), UTF name
            int sub = m.readByte();
            Accounts.Role other = Accounts.roleNamed(m.readUTF());
            String refused = other == null || other == me || !Accounts.online(other.name) ? "Игрок не в сети."
                    : id == 3502 ? (sub == 1 && other.team >= 0 ? other.name + " уже в команде." : null)
                    : sub == 0 ? (me.guildId >= 0 ? "Вы уже в гильдии." : other.guildId < 0 ? other.name + " не в гильдии." : null)
                    : me.guildId < 0 ? "Вы не в гильдии." : other.guildId >= 0 ? other.name + " уже в гильдии." : null;
            if (refused != null) {
                reply.add(notice(refused));
                break;
            }
            int type = id == 3502 ? sub : sub + 4;            // the request list's types: 0, 1 team, 4, 5 guild
            request(other, me.name, type);
            if (type == 5) {                                  // the invitation prompt: UTF inviter, UTF text
                Accounts.push(other, new Packets.Msg(8401).utf(me.name).utf(me.name + " приглашает вас в гильдию " + me.guildName + "."));
            }
            break;
        }
        case 8401:                                            // i8 0, UTF name: a duel; 2012 UTF name: courtship
        case 2012: {
            if (id == 8401) {
                m.readByte();
            }
            Accounts.Role other = Accounts.roleNamed(m.readUTF());
            String refused = other == null || other == me || !Accounts.online(other.name) ? "Игрок не в сети."
                    : other.requests.containsKey(me.name) ? "У " + other.name + " уже есть ваш запрос." : null;
            if (refused != null) {
                reply.add(notice(refused));
            } else {                                          // the lines the client's chat reader marks the list on
                request(other, me.name, id == 8401 ? 6 : 8, me.name + (id == 8401 ? "向你发出决斗请求" : "向你求爱")
                        + "，请在菜单->社会->请求列表中处理");
            }
            break;
        }
        case 3005: {                                          // UTF name: ask a friend for protection
            Accounts.Role other = Accounts.roleNamed(m.readUTF());
            if (other != null && other != me && Accounts.online(other.name)) {
                request(other, me.name, 3);
            }
            break;
        }
        case 3706: {                                          // i32 guild: apply to leave, to its leader
            m.readInt();
            Accounts.Role leader = null;
            for (Accounts.Role r : guild(me.guildId)) {
                if (r.guildLeader) {
                    leader = r;
                }
            }
            if (leader == null || leader == me || !Accounts.online(leader.name)) {
                reply.add(notice(leader == me ? "Глава уходит только через роспуск." : "Глава гильдии не в сети."));
            } else {
                request(leader, me.name, 2);
            }
            break;
        }
        case 3503: {                                          // i8 mode (0 he asks to join my team, 1 he invites me), UTF name, i8 choice
            int mode = m.readByte();
            String name = m.readUTF();
            int choice = m.readByte();
            Accounts.Role other = Accounts.roleNamed(name);
            me.requests.remove(name);
            Accounts.Role leader = mode == 0 ? me : other;
            Accounts.Role joiner = mode == 0 ? other : me;
            if (choice != 0) {                                // refused: the list again, without his row
                reply.add(requestList(me));
                if (other != null) {
                    Accounts.push(other, notice(me.name + " отказался от команды."));
                }
                break;
            }
            if (other == null || !Accounts.online(name) || joiner.team >= 0) {
                reply.add(new Packets.Msg(3503).i8(1));
                break;
            }
            if (leader.team < 0) {
                leader.team = leader.id;
            }
            joiner.team = leader.team;
            teamChanged(s, leader.team, reply);
            break;
        }
        case 3505: {                                          // i32 own id (heartbeat) -> the team's hp and mp
            List<Accounts.Role> members = team(me.team);
            if (me.team < 0 || members.isEmpty()) {
                break;
            }
            Packets.Msg bars = new Packets.Msg(3505).i8(members.size());
            for (Accounts.Role r : members) {
                bars.i32(r.id).i32(r.hp).i32(World.HP).i32(r.mp).i32(World.MP);
            }
            reply.add(bars);
            break;
        }
        case 3507:                                            // i32 team, i32 own id, UTF name: leave
            reply.add(new Packets.Msg(3507));
            reply.add(new Packets.Msg(3513).i32(-1));
            leaveTeam(me, s, reply);
            break;
        case 3703: {                                          // i8 sub (0 he asks to join my guild, 1 he invites me), UTF name, i8 choice
            int sub = m.readByte();
            String name = m.readUTF();
            int choice = m.readByte();
            Accounts.Role other = Accounts.roleNamed(name);
            me.requests.remove(name);
            Accounts.Role joiner = sub == 0 ? other : me;
            Accounts.Role member = sub == 0 ? me : other;
            boolean can = other != null && member.guildId >= 0 && joiner.guildId < 0;
            reply.add(new Packets.Msg(3703).i8(can || choice != 0 ? 0 : 1));
            if (choice != 0 && other != null) {
                Accounts.push(other, notice(me.name + " отказал: гильдия."));
            } else if (can) {
                joinGuild(s, joiner, member, reply);
            }
            break;
        }
        case 3707: {                                          // UTF name, i8 choice: the leader answers an application to leave
            String name = m.readUTF();
            int choice = m.readByte();
            Accounts.Role other = Accounts.roleNamed(name);
            me.requests.remove(name);
            reply.add(new Packets.Msg(3707).i8(0));
            if (other != null && other.guildId == me.guildId && me.guildLeader) {
                if (choice == 0) {
                    Accounts.push(other, new Packets.Msg(3708).i8(0).utf("Вы вышли из гильдии " + other.guildName + "."));
                    leaveGuild(other);
                } else {
                    Accounts.push(other, new Packets.Msg(3708).i8(1).utf(me.name + " отклонил заявку на выход."));
                }
            }
            break;
        }
        case 3709: {                                          // i32 guild, i32 fee: forced quit; the leader's ends the guild
            if (me.guildId < 0) {
                reply.add(Packets.Msg.error(3709, 1, "Вы не в гильдии."));
                break;
            }
            m.readInt();
            me.coins -= me.guildLeader ? 0 : m.readInt();         // the fee the phone asked to pay
            if (me.guildLeader) {
                for (Accounts.Role r : guild(me.guildId)) {
                    if (r != me) {
                        Accounts.push(r, new Packets.Msg(3717).utf("Гильдия " + r.guildName + " распущена."));
                        leaveGuild(r);
                    }
                }
            }
            leaveGuild(me);
            reply.add(new Packets.Msg(3709));
            break;
        }
        case 3710: {                                          // i32 guild -> i16 shown, i16 n, n x {UTF name, i8 online}
            List<Accounts.Role> members = guild(m.readInt());
            Packets.Msg list = new Packets.Msg(3710).i16(members.size()).i16(members.size());
            for (Accounts.Role r : members) {
                list.utf(r.name).i8(Accounts.online(r.name) ? 1 : 0);
            }
            reply.add(list);
            break;
        }
        case 3716: {                                          // i32 guild, UTF name: the leader expels a member
            m.readInt();
            Accounts.Role other = Accounts.roleNamed(m.readUTF());
            if (other != null && other != me && me.guildLeader && other.guildId == me.guildId) {
                Accounts.push(other, new Packets.Msg(3717).utf("Вас исключили из гильдии " + other.guildName + "."));
                leaveGuild(other);
            }
            break;
        }
        case 3006:                                            // UTF name, i8 choice: the answer to a request for protection
        case 2013:                                            // other answers: [8402: i8 kind,] UTF name, i8 choice
        case 8402: {
            if (id == 8402) {
                m.readByte();
            }
            String name = m.readUTF();
            int choice = m.readByte();
            Accounts.Role other = Accounts.roleNamed(name);
            Integer type = me.requests.remove(name);
            if (id == 8402 && type != null && type == 5) {    // the 8401 prompt refused (its name the one picked last)
                Accounts.push(other, notice(me.name + " отказался от гильдии."));
                break;
            }
            if (type == null) {
                break;
            }
            reply.add(new Packets.Msg(id).i8(0));
            if (other != null) {                              // type 6 a duel, 8 courtship, 3 protection
                Accounts.push(other, notice(me.name + (type == 6 ? (choice == 0 ? " принял вызов на дуэль." : " отклонил вызов на дуэль.")
                        : type == 8 ? (choice == 0 ? " ответил взаимностью." : " отверг ваши чувства.")
                        : choice == 0 ? " согласился защищать вас." : " отказался защищать вас.")));
            }
            break;
        }
        default:
            break;
        }
    }

    /** 3500: i16 n, n x {i8 type, UTF name} */
    private static Packets.Msg requestList(Accounts.Role me) {
        Packets.Msg list = new Packets.Msg(3500).i16(me.requests.size());
        for (Map.Entry<String, Integer> r : me.requests.entrySet()) {
            list.i8(r.getValue()).utf(r.getKey());
        }
        return list;
    }

    /** the members of a team, its leader (the id of the team) first */
    private static List<Accounts.Role> team(int id) {
        List<Accounts.Role> members = new ArrayList<Accounts.Role>();
        for (Accounts.Role r : Accounts.rolesByLevel()) {
            if (id >= 0 && r.team == id) {
                members.add(r.id == id ? 0 : members.size(), r);
            }
        }
        return members;
    }

    /** the members of a guild, the highest level first */
    private static List<Accounts.Role> guild(int id) {
        List<Accounts.Role> members = new ArrayList<Accounts.Role>();
        for (Accounts.Role r : Accounts.rolesByLevel()) {
            if (id >= 0 && r.guildId == id) {
                members.add(r);
            }
        }
        return members;
    }

    /** me leaves its team: the last one left gets 3508, more get the team again, the first left leading */
    private static void leaveTeam(Accounts.Role me, Accounts.Session s, List<Packets.Msg> reply) {
        int team = me.team;
        me.team = -1;
        List<Accounts.Role> rest = team(team);
        if (rest.size() == 1) {
            rest.get(0).team = -1;
            Accounts.push(rest.get(0), new Packets.Msg(3508).i32(team).utf(me.name + " покинул команду. Команда распалась."));
            Accounts.push(rest.get(0), new Packets.Msg(3513).i32(-1));
        } else if (rest.size() > 1) {
            for (Accounts.Role r : rest) {
                r.team = rest.get(0).id;
            }
            teamChanged(s, rest.get(0).id, reply);
        }
    }

    /** the whole team as 3503 and 3513 to each member: the player in this reply, the others pushed */
    private static void teamChanged(Accounts.Session s, int id, List<Packets.Msg> reply) {
        List<Accounts.Role> members = team(id);
        Packets.Msg data = new Packets.Msg(3503).i8(0).i32(id).i8(members.size());
        for (Accounts.Role r : members) {
            data.i32(r.id).utf(r.name).i32(r.hp).i32(World.HP).i32(r.mp).i32(World.MP);
        }
        for (Accounts.Role r : members) {
            Packets.Msg leads = new Packets.Msg(3513).i32(id).i8(r.id == id ? 1 : 0);
            if (s != null && r == s.role) {
                reply.add(data);
                reply.add(leads);
            } else {
                Accounts.push(r, data);
                Accounts.push(r, leads);
            }
        }
    }

    /** joiner enters member's guild: 3704 to the joiner, a notice to the other of the two */
    private static void joinGuild(Accounts.Session s, Accounts.Role joiner, Accounts.Role member, List<Packets.Msg> reply) {
        joiner.guildId = member.guildId;
        joiner.guildName = member.guildName;
        joiner.guildLeader = false;
        Packets.Msg joined = new Packets.Msg(3704).i8(0).utf("Вы вступили в гильдию " + member.guildName + ".")
                .utf(member.guildName).i32(member.guildId).i32(0).i32(0);
        if (joiner == s.role) {
            reply.add(joined);
            Accounts.push(member, notice(joiner.name + " вступил в гильдию " + member.guildName + "."));
        } else {
            Accounts.push(joiner, joined);
        }
    }

    private static void leaveGuild(Accounts.Role r) {
        r.guildId = -1;
        r.guildName = "";
        r.guildLeader = false;
    }

    /** a request on the other's list (3500), and a system line that tells him of it */
    private static void request(Accounts.Role other, String from, int type) {
        request(other, from, type, from + ": новый запрос (список запросов).");
    }

    private static void request(Accounts.Role other, String from, int type, String line) {
        other.requests.put(from, type);
        Accounts.push(other, World.chatLine(3, "Сервер", line));
    }

    /** 3004: a system line, shown over the map */
    private static Packets.Msg notice(String text) {
        return new Packets.Msg(3004).utf(text);
    }
}
