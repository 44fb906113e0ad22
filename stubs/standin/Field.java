package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the field: the maps' exits (2105: the start map's to the wilds, the wilds' back
 * to it, the town a dead player goes back to), an item lying on the ground (4004, picked up by
 * 4005, then in the bag of 2007), the start map's patrol (2109, walking by 2110), the wolves of the wilds (2106),
 * the battle with them (8301 attacks and skills; hits, their blows, 1016; a slain wolf's
 * experience 4207 / 1014 and its drop 4209), the revive (4013) and the quest against the wolves
 * (5441 accept, 5443 the quest giver's marker, 5442 hand in, 2008 its pages and the character's
 * state). The player's map is the one the
 * client names on entering it (8301 action 1); the others on the map left see him go (2104),
 * those on his map see him walk (2101).
 */
public final class Field {
    /** Tile 70 of the start map (column 10, row 3 of its 20 columns) leads to the wilds. */
    public static final int EXIT_TILE = 70;
    /** The wilds: a hostile map of the client's map table; tile 62 (column 2, row 3) leads back. */
    public static final int WILDS = 2;
    public static final int BACK_TILE = 62;
    /** Where 回城 takes a dead player (GameView.townMap); tile 70 leads to the start map. */
    public static final int TOWN = 30;
    /** The item lying below the start of the start map. */
    static final int ITEM_UID = 501;
    public static final int ITEM_ID = 2001;
    static final int ITEM_ICON = 3;
    public static final String ITEM_NAME = "Зелье";
    public static final int ITEM_X = 52;
    public static final int ITEM_Y = 120;
    /** The patrol walking the start map: its uid, where it starts, how long a step takes. */
    static final long PATROL_UID = 7001L;
    static final int PATROL_X = 300;
    static final int PATROL_Y = 100;
    static final long PATROL_MS = 4000;
    /** The wolves of the wilds: where they stand, their hit points, defence, attack, experience and drop. */
    public static final int WOLVES = 3;
    public static final int[] WOLF_X = {240, 360, 120};
    public static final int[] WOLF_Y = {150, 220, 260};
    public static final int WOLF_HP = 30;
    static final int WOLF_DEFENCE = 2;
    static final int WOLF_ATTACK = 17;
    public static final int WOLF_EXP = 40;
    public static final int DROP_ID = 2002;
    public static final String DROP_NAME = "Волчья шкура";
    /** A slain wolf is back after this long. */
    static final long RESPAWN_MS = 15000;
    /** An attack or skill reaches a wolf this near (pixels) to the player. */
    static final int REACH = 60;
    /** The player's skill (1011): its id, mana and the damage it adds per level. */
    public static final int SKILL = 1;
    public static final int SKILL_MANA = 10;
    static final int SKILL_DAMAGE = 5;
    /** The quest the guard (entity 2 of the start map) gives: the wolves to slay, its states. */
    public static final int QUEST = 12;
    public static final int QUEST_WOLVES = 2;
    static final int QUEST_ENTITY = 2;
    public static final int QUEST_NONE = 0;
    public static final int QUEST_TAKEN = 1;
    public static final int QUEST_MET = 2;
    public static final int QUEST_DONE = 3;
    public static final int QUEST_EXP = 50;
    public static final String QUEST_TITLE = "Волки за воротами";

    private Field() {
    }

    /** 4209, the log line of one item gained: i8 0 gained, i8 1, i16 icon, UTF name, i16 count 1 low byte first. */
    static Packets.Msg gained(String name) {
        return new Packets.Msg(4209).i8(0).i8(1).i16(ITEM_ICON).utf(name).i16(0x0100);
    }

    /** 1016: skill mask, hp, mp, state bits, rank, grade, title, reputation, merit. */
    static Packets.Msg state(Accounts.Role r) {
        return new Packets.Msg(1016).i32(0).i16(r.hp).i16(r.mp).i8(0).i8(0).i8(0).i8(0).i16(0).i16(0);
    }

    /** The exits: map, tile, the map it leads to. */
    static int[][] exits() {
        return new int[][] {{GameSocket.startMap, EXIT_TILE, WILDS}, {WILDS, BACK_TILE, GameSocket.startMap}, {TOWN, EXIT_TILE, GameSocket.startMap}};
    }

    /** 2105: i8 n, n x {i16 tile, i16 target map, i8 kind, UTF name, i8 direct, UTF text}. */
    static Packets.Msg exits(Accounts.Role r) {
        int n = 0;
        for (int[] e : exits()) {
            n += e[0] == r.map ? 1 : 0;
        }
        Packets.Msg m = new Packets.Msg(2105).i8(n);
        for (int[] e : exits()) {
            if (e[0] == r.map) {
                m.i16(e[1]).i16(e[2]).i8(0).utf(e[2] == WILDS ? "Пустошь" : "Деревня").i8(1).utf("");
            }
        }
        return m;
    }

    /**
     * 8301 action 1, the client entering a map (GameCanvas.beginTransition): the player is there;
     * the others on the map he left see him go (2104) and forget him, those on the new one show
     * up with the next replies (Social.announce). The map's exits, ground items, patrol, wolves and
     * the quest giver's marker follow.
     */
    static void enter(Accounts.Session s, int map, int x, int y, List<Packets.Msg> reply) {
        Accounts.Role r = s.role;
        if (map != r.map) {
            for (Accounts.Session t : Accounts.playing()) {
                synchronized (t) {
                    if (t != s && t.role.map == r.map && t.seen.remove(r.id)) {
                        t.pending.add(new Packets.Msg(2104).i32(r.id));
                    }
                }
            }
            r.map = map;
        }
        synchronized (s) {
            s.seen.clear();                                  // the client forgets whom it saw on each map load
        }
        r.x = x;
        r.y = y;
        reply.add(exits(r));
        reply.add(groundItems(r));
        if (map == GameSocket.startMap) {
            // 2109: i16, i32 owner, i64 uid, UTF name, i8 level, i32 hp, i32 max hp, i8 type, i8 camp, i8 style, i16 x, y, i8 reach x, y, i8, i8
            reply.add(new Packets.Msg(2109).i16(map).i32(0).i64(PATROL_UID).utf("Патруль").i8(10).i32(200).i32(200)
                    .i8(0).i8(0).i8(0).i16(PATROL_X).i16(PATROL_Y).i8(0).i8(0).i8(0).i8(0));
            if (r.quest != QUEST_NONE) {
                reply.add(marker(r));
            }
        }
        if (map == WILDS) {
            respawn(r, -1, reply);
        }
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
        reply.add(gained(ITEM_NAME));
    }

    /**
     * A move (1005, path coordinates as World.pathEnd reads them, state 0 walking) goes to the
     * others on the map who have been shown the player: 2101 i8 1, i32 id | state << 24 (0
     * walking along the path, 1 standing at its end, flag 8 while a stall is set up: without it
     * a phone browsing the stall closes it), i8 state >> 8, i8 facing << 6 | hp bar (0 to
     * 20), i32 packed x, i32 packed y.
     */
    static void moved(Accounts.Session s, int packedX, int packedY, int state) {
        Accounts.Role r = s.role;
        for (Accounts.Session t : Accounts.playing()) {
            synchronized (t) {
                if (t != s && t.role.map == r.map && t.seen.contains(r.id)) {
                    t.pending.add(new Packets.Msg(2101).i8(1).i32(r.id & 0xFFFFFF | ((state == 0 ? 0 : 1) | (r.stall.isEmpty() ? 0 : 8)) << 24).i8(0)
                            .i8(Math.max(0, r.hp) * 20 / World.HP).i32(packedX).i32(packedY));
                }
            }
        }
    }

    /**
     * 8301 i16 map, i8 action, i8 facing, i32 first, second, third, i64 time, i16 camera x, y, i16
     * x, y: action 1 enters the map (a map without exits here is no change of map); an attack
     * (action 2, first 1) or a skill (action 3: first 2, second the skill, third its level, for
     * SKILL_MANA mana) in the wilds hits the nearest wolf within REACH for the player's attack (and
     * for a skill his magic and the skill's level) less the wolf's defence: 8301 type 6 (a skill's effect on it: i16 map, i8 6 << 2, i16 x, y, i64
     * uid, i8 2, i8 skill, UTF caster) and type 7 (the number: i16 map, i8 7 << 2, i16 x, y, i8, i32
     * attacker, i64 uid, i8, i8, i16 damage). A wolf left standing strikes back (1016); a slain one
     * falls (slain).
     */
    static void act(Accounts.Session s, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        Accounts.Role r = s.role;
        int map = m.readShort();
        int action = m.readByte();
        m.readByte();
        int first = m.readInt();
        int skill = m.readInt();
        int level = m.readInt();
        m.skipBytes(8 + 4);
        int x = m.readShort();
        int y = m.readShort();
        if (action == 1) {
            for (int[] e : exits()) {
                if (e[0] == map) {
                    enter(s, map, x, y, reply);
                    return;
                }
            }
            Servers.log("socket", "map " + map + " is not known to the stand-in; " + r.name + " stays on map " + r.map);
            return;
        }
        boolean cast = action == 3 && skill == SKILL && r.mp >= SKILL_MANA;
        if (!(cast || action == 2 && first == 1) || r.hp <= 0 || r.map != WILDS || map != WILDS) {
            return;
        }
        int w = -1;
        for (int i = 0; i < WOLVES; i++) {
            if (r.wolfHp[i] > 0 && Math.abs(WOLF_X[i] - x) < REACH && Math.abs(WOLF_Y[i] - y) < REACH
                    && (w < 0 || Math.abs(WOLF_X[i] - x) + Math.abs(WOLF_Y[i] - y) < Math.abs(WOLF_X[w] - x) + Math.abs(WOLF_Y[w] - y))) {
                w = i;
            }
        }
        java.nio.ByteBuffer stats = java.nio.ByteBuffer.wrap(World.attributes(r));
        int damage = stats.getShort(28) - WOLF_DEFENCE;
        if (cast) {
            r.mp -= SKILL_MANA;
            damage += stats.getShort(32) + SKILL_DAMAGE * level;
        }
        if (w < 0) {
            reply.add(state(r));
            return;
        }
        if (cast) {
            reply.add(new Packets.Msg(8301).i16(map).i8(6 << 2).i16(WOLF_X[w]).i16(WOLF_Y[w]).i64(r.wolfUid[w]).i8(2).i8(skill).utf(r.name));
        }
        reply.add(new Packets.Msg(8301).i16(map).i8(7 << 2).i16(WOLF_X[w]).i16(WOLF_Y[w]).i8(0).i32(r.id).i64(r.wolfUid[w]).i8(1).i8(1).i16(damage));
        r.wolfHp[w] = Math.max(0, r.wolfHp[w] - damage);
        if (r.wolfHp[w] > 0) {
            r.hp = Math.max(0, r.hp - Math.max(1, WOLF_ATTACK - stats.getShort(30)));
        }
        Servers.log("socket", r.name + (cast ? " casts at" : " hits") + " wolf " + w + " for " + damage + ", " + r.wolfHp[w] + " left; hp " + r.hp);
        reply.add(state(r));
        if (r.wolfHp[w] == 0) {
            slain(r, w, reply);
        }
    }

    /**
     * The wolves as they stand (2106 snapshot: i8 n, n x {i64 uid, i8 1, i32 hp, i16 x, i16 y, u8
     * status, i8 type}): those slain more than RESPAWN_MS ago (on the first visit all) come back
     * with a new uid and full hit points; the one just fallen is sent with 0 hit points, so it
     * falls; other slain ones are left out, so they go.
     */
    static void respawn(Accounts.Role r, int fallen, List<Packets.Msg> reply) {
        long now = System.currentTimeMillis();
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < WOLVES; i++) {
            if (r.wolfHp[i] == 0 && i != fallen && now - r.wolfSlain[i] > RESPAWN_MS) {
                r.wolfUid[i] = r.wolfUid[i] == 0 ? r.id * 100000L + i : r.wolfUid[i] + WOLVES;
                r.wolfHp[i] = WOLF_HP;
            }
            if (r.wolfHp[i] > 0 || i == fallen) {
                shown.add(i);
            }
        }
        Packets.Msg m = new Packets.Msg(2106).i8(shown.size());
        for (int i : shown) {
            m.i64(r.wolfUid[i]).i8(1).i32(r.wolfHp[i]).i16(WOLF_X[i]).i16(WOLF_Y[i]).i8(0).i8(0);
        }
        reply.add(m);
    }

    /**
     * A wolf falls: the snapshot with it at 0 hit points, the experience (4207: i8, UTF message,
     * i8 level, the stat block, i16 stat points, i32 the next level's goal; or on a new level 1014:
     * UTF message, the stat block, UTF, i32 stamp), the drop in the bag with its 4209 log line, and
     * for the quest the kill; the last one it needs meets its goal (the giver's marker, 5443, and a
     * system line).
     */
    static void slain(Accounts.Role r, int w, List<Packets.Msg> reply) {
        r.wolfSlain[w] = System.currentTimeMillis();
        respawn(r, w, reply);
        gainExp(r, WOLF_EXP, "Волк повержен: опыт +" + WOLF_EXP + ".", reply);
        r.bag.add(DROP_ID);
        reply.add(gained(DROP_NAME));
        if (r.quest == QUEST_TAKEN && ++r.questKills >= QUEST_WOLVES) {
            r.quest = QUEST_MET;
            reply.add(marker(r));
            reply.add(World.chatLine(3, "Сервер", "Волки прогнаны: вернитесь к стражнику."));
        }
    }

    /** Experience: 4207, or 1014 when it reaches the level's goal (World.expGoal) and the level rises. */
    static void gainExp(Accounts.Role r, int exp, String text, List<Packets.Msg> reply) {
        r.exp += exp;
        if (r.exp < World.expGoal(r)) {
            reply.add(new Packets.Msg(4207).i8(0).utf(text).i8(r.level).bytes(World.attributes(r)).i16(0).i32(World.expGoal(r)));
            return;
        }
        r.exp -= World.expGoal(r);
        r.level++;
        r.hp = World.HP;
        r.mp = World.MP;
        reply.add(new Packets.Msg(1014).utf(text + " Уровень " + r.level + "!").bytes(World.attributes(r)).utf("").i32(0));
    }

    /** 5443 i16 entity, i8 type, UTF script, i16 data: the quest giver as the quest's state makes him. */
    static Packets.Msg marker(Accounts.Role r) {
        Packets.Msg m = new Packets.Msg(5443).i16(QUEST_ENTITY);
        if (r.quest == QUEST_MET) {
            return m.i8(3).utf("Волки прогнаны? Спасибо, вот награда.").i16(QUEST);
        }
        return m.i8(0).utf(r.quest == QUEST_DONE ? "Спасибо за помощь!" : "Волки ещё за воротами.").i16(0);
    }

    /**
     * Pushed with every reply: in the start map the patrol's next step once PATROL_MS have passed
     * since the last reply that carried something (2110 i16 map, i32 uid, i16 x, i16 y: it walks
     * to and fro between PATROL_X and 120 pixels further on); in the wilds the wolves that come back.
     */
    static void tick(Accounts.Session s, List<Packets.Msg> reply) {
        Accounts.Role r = s.role;
        long now = System.currentTimeMillis();
        if (r.map == GameSocket.startMap && now / PATROL_MS != s.lastSent / PATROL_MS) {
            reply.add(new Packets.Msg(2110).i16(r.map).i32((int) PATROL_UID).i16(PATROL_X + (int) (now / PATROL_MS % 2) * 120).i16(PATROL_Y));
        }
        if (r.map != WILDS) {
            return;
        }
        for (int i = 0; i < WOLVES; i++) {
            if (r.wolfHp[i] == 0 && now - r.wolfSlain[i] > RESPAWN_MS) {
                respawn(r, -1, reply);
                return;
            }
        }
    }

    /**
     * 4013 i32 value: back to life with full hit points and mana, as the client revives; the value
     * is what the client put in its attribute 4, the experience (1 to the level: death's toll).
     */
    static Packets.Msg revive(Accounts.Role r, DataInputStream m) throws IOException {
        r.exp = Math.max(0, Math.min(r.exp, m.readInt()));
        r.hp = World.HP;
        r.mp = World.MP;
        return state(r);
    }

    /**
     * 2008 i8 type, i32 id -> a text page as CursorPanel.load reads it (UTF title, i16 n, n x UTF
     * paragraph): type 0 the character's state (level, hit points and mana, coins, experience, the
     * map it stands on); type 1 id -1 the quest overview (the quest taken and its progress, the
     * quests handed in), id QUEST that quest's page, any other id a page that says there is none.
     */
    static Packets.Msg page(Accounts.Role r, DataInputStream m) throws IOException {
        int type = m.readByte();
        int id = m.readInt();
        List<String> lines = new ArrayList<String>();
        String title = "Задания";
        String taken = r.quest == QUEST_TAKEN || r.quest == QUEST_MET ? QUEST_TITLE + ": волков " + Math.min(r.questKills, QUEST_WOLVES)
                + "/" + QUEST_WOLVES + (r.quest == QUEST_MET ? ", вернитесь к стражнику" : "") : "нет";
        if (type == 0) {
            title = r.name;
            lines.add("Уровень " + r.level + ", опыт " + r.exp + "/" + World.expGoal(r));
            lines.add("Жизнь " + r.hp + "/" + World.HP + ", мана " + r.mp + "/" + World.MP);
            lines.add("Монеты " + r.coins);
            lines.add("Карта: " + (r.map == WILDS ? "Пустошь" : r.map == TOWN ? "Город" : "Деревня") + " (" + r.x + ", " + r.y + ")");
        } else if (id == -1) {
            lines.add("Взятые: " + taken);
            lines.add("Сданные: " + (r.quest == QUEST_DONE ? QUEST_TITLE : "нет"));
        } else if (id == QUEST) {
            title = QUEST_TITLE;
            lines.add("Прогоните " + QUEST_WOLVES + " волков из Пустоши и вернитесь к стражнику. Награда: опыт +" + QUEST_EXP + ".");
            lines.add(r.quest == QUEST_DONE ? "Сдано." : r.quest == QUEST_NONE ? "Не взято." : "Взято: " + taken);
        } else {
            lines.add("Страницы " + id + " нет.");
        }
        Packets.Msg page = new Packets.Msg(2008).utf(title).i16(lines.size());
        for (String line : lines) {
            page.utf(line);
        }
        return page;
    }

    /** 5441 i16 quest: UTF text, i8 0 (accepted); the quest against the wolves is taken, and its giver's marker changes. */
    static void acceptQuest(Accounts.Role r, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        int quest = m.readShort();
        reply.add(new Packets.Msg(5441).utf("Задание " + quest + " принято.").i8(0));
        if (quest == QUEST && r.quest == QUEST_NONE) {
            r.quest = QUEST_TAKEN;
            r.questKills = 0;
            reply.add(marker(r));
        }
    }

    /** 5442 i16 quest: UTF text; a quest whose goal is met is done, with its experience and the giver's new marker. */
    static void handIn(Accounts.Role r, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        int quest = m.readShort();
        if (quest != QUEST || r.quest != QUEST_MET) {
            reply.add(new Packets.Msg(5442).utf("Задание " + quest + " ещё не выполнено."));
            return;
        }
        r.quest = QUEST_DONE;
        reply.add(new Packets.Msg(5442).utf("Задание " + quest + " выполнено."));
        reply.add(marker(r));
        gainExp(r, QUEST_EXP, "Награда за задание: опыт +" + QUEST_EXP + ".", reply);
    }
}
