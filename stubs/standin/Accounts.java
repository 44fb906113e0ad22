package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the game operator's account and character database: kept in memory and shared
 * by the account web service, the game server's HTTP side and its socket. Cleared by
 * Servers.stop().
 */
public final class Accounts {
    private Accounts() {
    }

    /** A character as the role list (1020) and the world entry (1011) show it. */
    public static final class Role {
        public String name;
        public int id;
        public int level = 1;
        public int gender;
        public int profession;
        public int deleteDays = -1;
        public int map = GameSocket.startMap;
        public int x = GameSocket.startX;
        public int y = GameSocket.startY;
        /** the field (Field): hit points and mana */
        public int hp = World.HP;
        public int mp = World.MP;
        /** the items (Items): the item id worn in each of the 8 equipment slots, -1 when empty */
        public final int[] equipment = {-1, -1, -1, -1, -1, -1, -1, -1};
        /**
         * the battle and quests (Field): experience towards the next level; the wolves of the wilds
         * (uid, 0 before the first visit; hit points; when slain); the quest's state (Field.QUEST_*)
         * and the wolves slain for it
         */
        public int exp;
        public final long[] wolfUid = new long[Field.WOLVES];
        public final int[] wolfHp = new int[Field.WOLVES];
        public final long[] wolfSlain = new long[Field.WOLVES];
        public int quest;
        public int questKills;
        /** the items (Items): the item ids in the bag, one entry per item (Items.slots groups them) */
        public final List<Integer> bag = new ArrayList<Integer>();
        /** the items (Items): the item id of each bag slot, -1 for an empty one */
        public final List<Integer> layout = new ArrayList<Integer>();
        /** game coins, spent in the mall (Shop) */
        public int coins = World.MONEY;
        /** trading (Trade): the stall's lots {slot, item, count, price}, the other side of an open exchange and the items offered in it (null until confirmed), the arena invitation waiting for its 4216 and the sign-up */
        public final List<int[]> stall = new ArrayList<int[]>();
        public String tradeWith;
        public List<Integer> offer;
        public int invite = -1;
        public boolean arena;
        /** gold (金币), which only the gold exchange grants, and the sign-in refuses it */
        public int gold;
        /** the offline-experience offer (Offline): when the character was last heard in the world (0: never), the experience and gold price its last entry offered (0: none or taken) */
        public long left;
        public int offlineExp;
        public int offlinePrice;
        /** the smith's repair (Shop.repair): the ask priced and waiting for the prompt's yes, 0 none */
        public int repairAsk;
        /** the social side (Social): friends and blocked names, requests (name -> type), team and guild */
        public final List<String> friends = new ArrayList<String>();
        public final List<String> blocked = new ArrayList<String>();
        public final Map<String, Integer> requests = new java.util.LinkedHashMap<String, Integer>();
        public int team = -1;
        public int guildId = -1;
        public String guildName = "";
        /** the social side (Social): whether the character leads its guild */
        public boolean guildLeader;
    }

    public static final class Account {
        public String name;
        public String password;
        /** the next password login is refused with 1003 error 100: "rename your account" (set by /operator/rename) */
        public boolean mustRename;
        public final List<Role> roles = new ArrayList<Role>();
        /** the storage (Storage): the item ids stored, one entry per item */
        public final List<Integer> storage = new ArrayList<Integer>();
    }

    /** What one session token stands for; a reconnect with the same token finds it again. */
    public static final class Session {
        public final String token;
        public final Account account;
        public Role role;
        public boolean inWorld;
        /** Messages pushed with the next socket reply (the socket answers only when asked). */
        public final List<Packets.Msg> pending = new ArrayList<Packets.Msg>();
        public long lastSent = System.currentTimeMillis();
        /** when the client last sent a frame: in the world it sends one a few seconds at the most */
        long lastFrame = System.currentTimeMillis();
        /** ids of the other characters this client has been shown (2103, Social.announce) */
        final java.util.Set<Integer> seen = new java.util.HashSet<Integer>();

        Session(String token, Account account) {
            this.token = token;
            this.account = account;
        }
    }

    private static final Map<String, Account> accounts = new HashMap<String, Account>();
    private static final Map<String, Session> sessions = new HashMap<String, Session>();
    private static int nextRoleId;
    private static int nextToken;
    private static int nextGuest;

    static {
        reset();
    }

    public static synchronized void reset() {
        accounts.clear();
        sessions.clear();
        nextRoleId = 1001;
        nextToken = 1;
        nextGuest = 1;
    }

    public static synchronized Account find(String name) {
        return accounts.get(name);
    }

    public static synchronized Account create(String name, String password) {
        Account a = new Account();
        a.name = name;
        a.password = password;
        accounts.put(name, a);
        return a;
    }

    public static synchronized boolean rename(Account a, String newName) {
        if (newName.length() == 0 || accounts.containsKey(newName)) {
            return false;
        }
        accounts.remove(a.name);
        a.name = newName;
        accounts.put(newName, a);
        return true;
    }

    /** A guest account with a generated name and password. */
    public static synchronized Account createGuest() {
        int n = nextGuest++;
        return create("guest" + n, "pw" + (100000 + n));
    }

    /** A new session token for the account (1003, 1017; repeated in 1011). */
    public static synchronized Session open(Account a) {
        Session s = new Session("T" + nextToken++, a);
        sessions.put(s.token, s);
        return s;
    }

    public static synchronized Session session(String token) {
        return sessions.get(token);
    }

    /** Character names are unique over all accounts. */
    public static synchronized boolean roleNameTaken(String name) {
        for (Account a : accounts.values()) {
            for (Role r : a.roles) {
                if (r.name.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static synchronized Role addRole(Account a, String name, int profession, int gender) {
        Role r = new Role();
        r.name = name;
        r.id = nextRoleId++;
        r.profession = profession;
        r.gender = gender;
        for (int id : Items.STARTER) {
            r.bag.add(id);
        }
        a.roles.add(r);
        return r;
    }

    /** every character, the highest level first (the rankings of Shop) */
    public static synchronized List<Role> rolesByLevel() {
        List<Role> all = new ArrayList<Role>();
        for (Account a : accounts.values()) {
            all.addAll(a.roles);
        }
        java.util.Collections.sort(all, new java.util.Comparator<Role>() {
            public int compare(Role x, Role y) {
                return y.level - x.level;
            }
        });
        return all;
    }

    /** the character of that name on any account, or null */
    public static synchronized Role roleNamed(String name) {
        for (Account a : accounts.values()) {
            Role r = role(a, name);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /** A client in the world that has sent nothing for this long has gone (left without 1007, or quit). */
    static final long GONE_MS = 30000;

    /** the sessions in the world now */
    static synchronized List<Session> playing() {
        List<Session> list = new ArrayList<Session>();
        for (Session s : sessions.values()) {
            if (s.inWorld && s.role != null && System.currentTimeMillis() - s.lastFrame < GONE_MS) {
                list.add(s);
            }
        }
        return list;
    }

    /** a message for the character's session in the world, sent with its next reply */
    static void push(Role r, Packets.Msg m) {
        for (Session t : playing()) {
            if (t.role == r) {
                synchronized (t) {
                    t.pending.add(m);
                }
            }
        }
    }

    /** whether a character of that name is in the world */
    public static synchronized boolean online(String name) {
        for (Session s : playing()) {
            if (s.role.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized Role role(Account a, String name) {
        for (Role r : a.roles) {
            if (r.name.equals(name)) {
                return r;
            }
        }
        return null;
    }
}
