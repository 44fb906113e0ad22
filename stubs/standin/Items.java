package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the game server's items: the item catalogue (id -> name, icon, kind, effect,
 * price, equipment slot), the bag page (2007 op 0), using, equipping and dropping an item of the
 * bag (4202 actions 0, 1, 2), and the status page (1015), all from the bag (Role.bag, one entry
 * per item) and the equipment (Role.equipment) the role keeps. Layouts follow GroupPanel
 * (2007, 4202 slot records), ActorTracker.handlePacket (1015) and ActorTracker's 1016 reader.
 * The bag is sorted (4202 function 31) and its slots moved (4215) in the role's slot layout.
 */
final class Items {
    /** what using an item does: hit points, mana, nothing here (scrolls, goods), worn in its slot */
    static final int HP = 0, MP = 1, NONE = 2, GEAR = 3;
    /** the 4202 actions of GroupPanel */
    static final int USE = 0, EQUIP = 1, DROP = 2;
    /** the bag sorting function of 4202 (GroupPanel.keyState31) */
    static final int SORT = 31;
    /** the client's bag grid (GroupPanel.slotCount) */
    static final int SLOTS = 24;
    /** what a new character carries: ids 5000-9999999 are equipment to the client (GameView.itemCategory) */
    static final int[] STARTER = {5001, 5002, 5101};

    static final class Item {
        final int id;
        final String name;
        final int icon;
        final int kind;
        /** hit points or mana restored; for gear the bonus to stat `slot` of the status page (0 attack, 1 defence) */
        final int effect;
        final int price;
        /** equipment slot 0-7 of gear, else -1 */
        final int slot;

        Item(int id, String name, int icon, int kind, int effect, int price, int slot) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.kind = kind;
            this.effect = effect;
            this.price = price;
            this.slot = slot;
        }
    }

    private static final Map<Integer, Item> CATALOGUE = new HashMap<Integer, Item>();

    static {
        add(new Item(Field.ITEM_ID, Field.ITEM_NAME, Field.ITEM_ICON, HP, 30, 10, -1));
        add(new Item(Shop.itemId(0, 0), Shop.GOODS[0][0], 0, HP, 50, Shop.PRICE, -1));
        add(new Item(Shop.itemId(0, 1), Shop.GOODS[0][1], 1, MP, 30, Shop.PRICE, -1));
        add(new Item(Shop.itemId(1, 0), Shop.GOODS[1][0], 0, NONE, 0, Shop.PRICE, -1));   // read when fallen: 4202 82/29
        add(new Item(Shop.itemId(1, 1), Shop.GOODS[1][1], 1, NONE, 0, Shop.PRICE, -1));
        add(new Item(Field.DROP_ID, Field.DROP_NAME, 4, NONE, 0, 5, -1));                  // the wolves' drop
        add(new Item(5001, "木剑", 0, GEAR, 6, 50, 0));
        add(new Item(5002, "铁剑", 1, GEAR, 12, 200, 0));
        add(new Item(5101, "布衣", 2, GEAR, 4, 40, 1));
    }

    private Items() {
    }

    private static void add(Item item) {
        CATALOGUE.put(item.id, item);
    }

    /** The catalogue's item; an id it lacks is a plain good named by its id. */
    static Item item(int id) {
        Item item = CATALOGUE.get(id);
        return item != null ? item : new Item(id, "物品" + id, 0, NONE, 0, 1, -1);
    }

    /**
     * The bag slot by slot, {item id, count}, null for an empty slot: each id in one slot, goods
     * first, then gear; once the bag was sorted or a slot moved, the slot the role's layout
     * (Role.layout) gives it, an id new to the bag in the first empty slot, and the layout then
     * follows what this returns.
     */
    static List<int[]> slots(Accounts.Role r) {
        List<int[]> held = grouped(r);
        if (r.layout.isEmpty()) {
            return held;
        }
        List<int[]> slots = new ArrayList<int[]>();
        for (int id : r.layout) {
            int[] slot = null;
            for (int[] s : held) {
                slot = s[0] == id ? s : slot;
            }
            held.remove(slot);
            slots.add(slot);
        }
        for (int[] s : held) {
            int free = slots.indexOf(null);
            if (free >= 0) {
                slots.set(free, s);
            } else {
                slots.add(s);
            }
        }
        while (!slots.isEmpty() && slots.get(slots.size() - 1) == null) {
            slots.remove(slots.size() - 1);
        }
        r.layout.clear();
        for (int[] s : slots) {
            r.layout.add(s == null ? -1 : s[0]);
        }
        return slots;
    }

    /** The bag's items, {item id, count}: goods first, then gear, each id once. */
    private static List<int[]> grouped(Accounts.Role r) {
        List<int[]> slots = new ArrayList<int[]>();
        for (int gear = 0; gear < 2; gear++) {
            next:
            for (int id : r.bag) {
                if ((item(id).slot >= 0) != (gear == 1)) {
                    continue;
                }
                for (int[] s : slots) {
                    if (s[0] == id) {
                        s[1]++;
                        continue next;
                    }
                }
                slots.add(new int[] {id, 1});
            }
        }
        return slots;
    }

    /**
     * A slot record: i8 slot, i32 item (-1 empty), i16 icon, i16 count low byte first, i32 price,
     * i8 flag, i8 level, UTF name.
     */
    private static void record(Packets.Msg m, int slot, int[] s) {
        if (s == null) {
            m.i8(slot).i32(-1).i16(0).i16(0).i32(0).i8(0).i8(0).utf("");
            return;
        }
        record(m, slot, s[0], s[1], item(s[0]).price);
    }

    /** The slot record of count of an item at a price (a stall's lot, or the catalogue's price). */
    static void record(Packets.Msg m, int slot, int id, int count, int price) {
        Item item = item(id);
        m.i8(slot).i32(id).i16(item.icon).i16(count(count)).i32(price).i8(0).i8(0).utf(item.name);
    }

    /** A count as the client's counts go (Distance.decode(count, 2)): low byte first. */
    private static int count(int n) {
        return (n & 255) << 8 | n >> 8 & 255;
    }

    /**
     * 2007 i8 op, i8 page: op 0 answers the bag page (UTF msg, i8 list 0, i8 item kind, i8 n,
     * n x slot record); the NPC shop's ops are the smith's (Shop.smith).
     */
    static void bag(Accounts.Role r, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        if (m.readByte() == 0) {
            reply.add(bagPage(r, m.readByte()));
        }
    }

    /** The bag's page (2007 op 0), also the pick of the storage, the repair and the arena. */
    static Packets.Msg bagPage(Accounts.Role r, int page) {
        int first = page * SLOTS;
        List<int[]> slots = slots(r);
        int n = Math.max(0, Math.min(SLOTS, slots.size() - first));
        Packets.Msg list = new Packets.Msg(2007).utf("").i8(0).i8(0).i8(n);
        for (int slot = 0; slot < n; slot++) {
            record(list, slot, slots.get(first + slot));
        }
        return list;
    }

    /** The bag of 1011 (EffectTable.readBag): i16 n, n x {i32 item, i16 icon, i16 count, i32 price, i8, i8}. */
    static void writeBag(Packets.Msg m, Accounts.Role r) {
        List<int[]> slots = slots(r);
        slots.removeAll(java.util.Collections.singleton((int[]) null));
        m.i16(slots.size());
        for (int[] s : slots) {
            Item item = item(s[0]);
            m.i32(s[0]).i16(item.icon).i16(count(s[1])).i32(item.price).i8(0).i8(0);
        }
    }

    /**
     * 4202 i8 action, i32 item, i8 result (GameView.sendAction): an item of the bag is used
     * (action 0: its effect on hp/mp, one used up, then 1016), worn (action 1, or 0 for gear;
     * what the slot held goes back to the bag) or dropped (action 2). The answer: 4202 UTF msg,
     * i8 n, n x slot record of the bag slots that changed, for a potion the shortcut bar (4204,
     * World.bar); or the error when the bag lacks it.
     * Function 31 sorts the bag (sort); other codes that are no item (82/29 revive scroll) are logged.
     */
    static void act(Accounts.Role r, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        int action = m.readByte();
        int id = m.readInt();
        m.readByte();
        if (id == SORT && action == USE) {
            sort(r, m.readByte(), reply);
            return;
        }
        if (!CATALOGUE.containsKey(id) && !r.bag.contains(id)) {
            Servers.log("socket", "4202 code " + id + " action " + action + " is not handled by the stand-in");
            return;
        }
        if (!r.bag.contains(id)) {
            reply.add(Packets.Msg.error(4202, 1, "背包里没有这件物品."));
            return;
        }
        Item item = item(id);
        List<int[]> before = slots(r);
        int hp = r.hp;
        int mp = r.mp;
        String text;
        if (action == DROP) {
            r.bag.remove((Integer) id);
            text = "丢弃了" + item.name + ".";
        } else if (item.kind == GEAR) {
            int worn = r.equipment[item.slot];
            r.bag.remove((Integer) id);
            if (worn >= 0) {
                r.bag.add(worn);
            }
            r.equipment[item.slot] = id;
            text = "装备了" + item.name + (worn >= 0 ? ", 卸下了" + item(worn).name : "") + ".";
        } else if (item.kind == HP || item.kind == MP) {
            r.bag.remove((Integer) id);
            if (item.kind == HP) {
                r.hp = Math.min(World.HP, r.hp + item.effect);
            } else {
                r.mp = Math.min(World.MP, r.mp + item.effect);
            }
            text = "使用了" + item.name + ", 生命 " + r.hp + ", 法力 " + r.mp + ".";
        } else {
            text = item.name + "不能在这里使用.";
        }
        reply.add(changes(text, before, slots(r)));
        if (item.kind == HP || item.kind == MP) {
            reply.add(World.bar(new Packets.Msg(4204), r));  // the potion's shortcut counted down
        }
        if (r.hp != hp || r.mp != mp) {
            reply.add(Field.state(r));
        }
    }

    /** The 4202 answer: UTF text, i8 n, n x slot record of the slots that differ between before and after. */
    private static Packets.Msg changes(String text, List<int[]> before, List<int[]> after) {
        List<Integer> changed = new ArrayList<Integer>();
        for (int slot = 0; slot < SLOTS && slot < Math.max(before.size(), after.size()); slot++) {
            int[] a = slot < before.size() ? before.get(slot) : null;
            int[] b = slot < after.size() ? after.get(slot) : null;
            if (a == null ? b != null : b == null || a[0] != b[0] || a[1] != b[1]) {
                changed.add(slot);
            }
        }
        Packets.Msg answer = new Packets.Msg(4202).utf(text).i8(changed.size());
        for (int slot : changed) {
            record(answer, slot, slot < after.size() ? after.get(slot) : null);
        }
        return answer;
    }

    /**
     * Function 31, i8 order (GroupPanel.keyState31): the bag's items sorted by kind (0), the
     * dearest first (1, quality) or the strongest first (2, level), in the first slots; answered
     * as act answers.
     */
    private static void sort(Accounts.Role r, final int order, List<Packets.Msg> reply) {
        List<int[]> before = slots(r);
        List<int[]> sorted = new ArrayList<int[]>(before);
        sorted.removeAll(java.util.Collections.singleton((int[]) null));
        java.util.Collections.sort(sorted, new java.util.Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
                Item x = item(a[0]);
                Item y = item(b[0]);
                int by = order == 1 ? y.price - x.price : order == 2 ? y.effect - x.effect : x.kind - y.kind;
                return by != 0 ? by : a[0] - b[0];
            }
        });
        r.layout.clear();
        for (int[] s : sorted) {
            r.layout.add(s[0]);
        }
        reply.add(changes(sorted.isEmpty() ? "背包是空的." : "背包整理好了.", before, slots(r)));
    }

    /**
     * 4215 i8 from, i8 to (GroupPanel.sendSwap): the item of slot from goes to slot to and what was
     * there to from. The answer (ActorTracker's 4215 reader): i8 0 moved, 1 when from holds nothing.
     */
    static Packets.Msg move(Accounts.Role r, DataInputStream m) throws IOException {
        int from = m.readByte();
        int to = m.readByte();
        List<int[]> slots = slots(r);
        if (from < 0 || from >= slots.size() || slots.get(from) == null || to < 0 || to >= SLOTS) {
            return new Packets.Msg(4215).i8(1);
        }
        for (int slot = r.layout.size(); slot < slots.size(); slot++) {
            r.layout.add(slots.get(slot)[0]);                // the first move: the slots as they are
        }
        while (r.layout.size() <= to) {
            r.layout.add(-1);
        }
        r.layout.set(to, r.layout.set(from, r.layout.get(to)));
        return new Packets.Msg(4215).i8(0);
    }

    /** The bonus of the worn gear to stat 0-3 of the status page (0 attack, 1 defence, 2 magic, 3 speed). */
    static int bonus(Accounts.Role r, int stat) {
        int bonus = 0;
        for (int id : r.equipment) {
            if (id >= 0 && item(id).slot == stat) {
                bonus += item(id).effect;
            }
        }
        return bonus;
    }

    /**
     * 1015 (no body) -> the status page: UTF "" (the page, not a level-up), the 50-byte stat
     * block with the role's coins, hp and mp, UTF the character's text (its gear), i32 experience,
     * i32 the next level's, 4 x {i32, i32} the range of attack, defence, magic and speed about the
     * block's values, which hold the gear's whole bonus (min: half of it off, max: 0), 4 x i32 hit,
     * dodge, critical, block.
     */
    static Packets.Msg status(Accounts.Role r) {
        ByteBuffer b = ByteBuffer.wrap(World.attributes(r));
        StringBuilder gear = new StringBuilder("装备:");
        for (int id : r.equipment) {
            if (id >= 0) {
                gear.append(' ').append(item(id).name);
            }
        }
        Packets.Msg m = new Packets.Msg(1015).utf("").bytes(b.array()).utf(gear.toString());
        m.i32(r.exp).i32(World.expGoal(r));
        for (int stat = 0; stat < 4; stat++) {
            m.i32(bonus(r, stat) / 2 - bonus(r, stat)).i32(0);
        }
        int speed = b.getShort(34);
        m.i32(80 + 2 * speed).i32(speed).i32(5).i32(b.getShort(30) / 2);
        return m;
    }
}
