package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the game server's function lists, the merchant's shop and the mall. 2009
 * (ShopPanel's layout): the mall code 104 opens the mall (6701 categories); the rankings code 102 a
 * list page of one row whose text page ranks every character by level; the merchant (the NPC whose
 * script is "callShop": 8302 answers with his first page, list MERCHANT) lists the medicines, a row
 * shows one with its price, and its action buys one into the bag; the events code 101 lists the
 * arena (Trade.arena); any other code has no page. 6702 category -> goods priced in game coins,
 * 6703 purchase -> paid from the character's coins into its bag, or refused; 6704 an item's lines.
 * The smith (the NPC whose script is "shop", the client's own shop menu) buys and sells over 2007
 * (smith) and repairs over 2002 and 4014 (repairPick, repair).
 */
final class Shop {
    static final String[] CATEGORIES = {"药品", "特殊道具"};
    static final String[][] GOODS = {{"小红药", "小蓝药"}, {"复生卷轴", "回城卷轴"}};
    static final int PRICE = 10;
    static final int RANKING_LIST = 102;
    static final int MERCHANT = 201;
    static final String MERCHANT_SCRIPT = "callShop";
    static final int EVENTS = 101;
    /** The smith's goods, at the item catalogue's prices; he buys back at half of it. */
    static final int[] SMITH_GOODS = {5001, 5002, 5101};

    private Shop() {
    }

    /** 2009: i32 listId, i8 row, i8 key, i32 code. */
    static void list(Accounts.Session s, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        int listId = m.readInt();
        int row = m.readByte();
        int key = m.readByte();
        int code = m.readInt();
        Servers.log("socket", "function list " + listId + " row " + row + " key " + key + " code " + code);
        if (listId == MERCHANT || code == MERCHANT) {
            merchant(s.role, row, key, code, reply);
        } else if (code == EVENTS || listId == EVENTS) {
            Trade.arena(s.role, key, reply);
        } else if (listId == -1 && code == 104) {
            Packets.Msg categories = new Packets.Msg(6701).i8(CATEGORIES.length);
            for (String c : CATEGORIES) {
                categories.utf(c);
            }
            reply.add(categories);
        } else if (code == RANKING_LIST || listId == RANKING_LIST && key == 7) {
            page(reply, RANKING_LIST, 0, "排行榜", "返回", "", "", -1).i16(1).utf("等级排行").i32(1);
        } else if (listId == RANKING_LIST && key == 5) {
            StringBuilder text = new StringBuilder();
            int place = 1;
            for (Accounts.Role r : Accounts.rolesByLevel()) {
                text.append(place++).append(". ").append(r.name).append(" ").append(r.level).append("级 ");
            }
            page(reply, RANKING_LIST, 1, "等级排行", "返回", "", text.toString(), -1).i16(0);
        } else if (code == Storage.PICK || code == Storage.PUT || listId == Storage.PICK) {   // 仓库 and 帮助: their own pages
            Storage.handle(s, row, key, code, m, reply);
        } else if (code == Help.HELP || listId == Help.HELP) {
            Help.page(key, code, reply);
        } else {
            reply.add(new Packets.Msg(2009).i8(1));
        }
    }

    /**
     * A 2009 page up to its rows: result 0, list id, depth, title, no select label, the labels of
     * keys 7 and 6, no cursor, text, the text's action code (-1 none), view 0.
     */
    static Packets.Msg page(List<Packets.Msg> reply, int listId, int depth, String title, String back, String ok,
            String text, int textCode) {
        Packets.Msg page = new Packets.Msg(2009).i8(0).i32(listId).i8(depth).utf(title);
        page.utf("").utf(back).utf(ok).i8(-1).utf(text).i32(textCode).i8(0);
        reply.add(page);
        return page;
    }

    /**
     * The merchant's pages: the first one (8302, or key 7 from deeper) lists his goods, the item id
     * each row's code; a row (key 5) shows the item and its price with the item id as the action;
     * the action (key 5 or 6) buys one into the bag and tells what is left.
     */
    static void merchant(Accounts.Role r, int row, int key, int code, List<Packets.Msg> reply) {
        int index = code - itemId(0, 0);
        if (key == 5 && row >= 0 && index >= 0 && index < GOODS[0].length) {
            page(reply, MERCHANT, 1, GOODS[0][index], "返回", "购买", GOODS[0][index] + ": " + PRICE + "游戏币一个. 你有"
                    + r.coins + "游戏币.", code).i16(0);
        } else if ((key == 5 || key == 6) && index >= 0 && index < GOODS[0].length) {
            String refused = pay(r, 0, index, 1);
            page(reply, MERCHANT, 1, GOODS[0][index], "返回", "", refused != null ? refused
                    : "购买成功:" + GOODS[0][index] + "x1. 还有" + r.coins + "游戏币.", -1).i16(0);
        } else {
            Packets.Msg page = page(reply, MERCHANT, 0, "杂货商人", "返回", "", "", -1).i16(GOODS[0].length);
            for (int i = 0; i < GOODS[0].length; i++) {
                page.utf(GOODS[0][i] + " " + PRICE + "游戏币").i32(itemId(0, i));
            }
        }
    }

    /** 6702: i8 category -> i8 currency 1 (game coins), the goods as bag slot records. */
    static Packets.Msg goods(DataInputStream m) throws IOException {
        int category = m.readByte();
        String[] names = GOODS[category];
        Packets.Msg goods = new Packets.Msg(6702).i8(1).i8(names.length);
        for (int i = 0; i < names.length; i++) {
            Items.record(goods, i, itemId(category, i), 1, PRICE);
        }
        return goods;
    }

    /** 6703: i8 category, i32 item id, i16 amount -> paid from the role's coins, or refused. */
    static Packets.Msg buy(Accounts.Session s, DataInputStream m) throws IOException {
        int category = m.readByte();
        int item = m.readInt();
        int amount = m.readShort();
        int index = item - itemId(category, 0);
        String refused = pay(s.role, category, index, amount);
        if (refused != null) {
            return Packets.Msg.error(6703, 1, refused);
        }
        return new Packets.Msg(6703).utf("购买成功:" + GOODS[category][index] + "x" + amount + ".");
    }

    /** Takes the price of amount goods from the role's coins and puts them in its bag; the refusal, or null. */
    private static String pay(Accounts.Role r, int category, int index, int amount) {
        if (r == null || category < 0 || category >= GOODS.length || index < 0 || index >= GOODS[category].length
                || amount < 1) {
            return "没有这件商品.";
        }
        if (r.coins < PRICE * amount) {
            return "游戏币不足.";
        }
        r.coins -= PRICE * amount;
        for (int i = 0; i < amount; i++) {
            r.bag.add(itemId(category, index));
        }
        return null;
    }

    static int itemId(int category, int index) {
        return 500 + category * 10 + index;
    }

    /** 6704 i32 item -> its lines from the item catalogue: i8 n, n x UTF line (name, what it does, price). */
    static Packets.Msg describe(DataInputStream m) throws IOException {
        Items.Item item = Items.item(m.readInt());
        String use = item.kind == Items.HP ? "恢复生命" + item.effect : item.kind == Items.MP ? "恢复法力" + item.effect
                : item.kind == Items.GEAR ? (item.slot == 0 ? "攻击+" : "防御+") + item.effect : "道具";
        return new Packets.Msg(6704).i8(3).utf(item.name).utf(use).utf("价格: " + item.price + "游戏币");
    }

    /**
     * The smith's lists, 2007 i8 op, i8 arg: op 5 the buy list (his goods), op 6 the sell list (the
     * bag at half the price); op 8 buys and op 7 sells (then i8 n, n x {i8 slot, i32 item, i16
     * amount}): refused for want of coins, room or the items, else the coins and the bag change.
     * The answer is the list again: 2007 UTF what was done, i8 list 5 or 6, i8 0, i8 n, n x slot
     * record. Other ops (the bag) are left to Items: false.
     */
    static boolean smith(Accounts.Role r, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        m.mark(2);
        int op = m.readByte();
        if (op < 5 || op > 8) {
            m.reset();
            return false;
        }
        int page = m.readByte();
        boolean buy = op == 5 || op == 8;
        String text = "";
        if (op == 7 || op == 8) {
            List<Integer> bag = new ArrayList<Integer>(r.bag);
            int coins = r.coins;
            StringBuilder what = new StringBuilder();
            for (int n = m.readByte(); n > 0 && text.isEmpty(); n--) {
                m.readByte();
                int id = m.readInt();
                int amount = m.readShort();
                for (int i = 0; i < amount; i++) {
                    if (buy ? !contains(SMITH_GOODS, id) : !bag.remove((Integer) id)) {
                        text = buy ? "没有这件商品." : "背包里没有这些物品.";
                    } else if (buy) {
                        bag.add(id);
                    }
                }
                coins += (buy ? -Items.item(id).price : sellPrice(id)) * amount;
                what.append(Items.item(id).name).append('x').append(amount).append(' ');
            }
            if (text.isEmpty()) {
                text = coins < 0 ? "游戏币不足." : new java.util.HashSet<Integer>(bag).size() > Items.SLOTS ? "背包已满." : null;
            }
            if (text == null) {
                r.bag.clear();
                r.bag.addAll(bag);
                r.coins = coins;
                text = (buy ? "买入了" : "卖出了") + what + "还有" + coins + "游戏币.";
            }
        }
        Packets.Msg list = new Packets.Msg(2007).utf(text).i8(buy ? 5 : 6).i8(0);
        if (buy) {
            list.i8(SMITH_GOODS.length);
            for (int i = 0; i < SMITH_GOODS.length; i++) {
                Items.record(list, i, SMITH_GOODS[i], 1, Items.item(SMITH_GOODS[i]).price);
            }
        } else {
            List<int[]> slots = Items.slots(r);
            slots.removeAll(java.util.Collections.singleton((int[]) null));    // the sell list: the items, no empty slots
            int first = Math.max(0, page) * Items.SLOTS;
            int n = Math.max(0, Math.min(Items.SLOTS, slots.size() - first));
            list.i8(n);
            for (int i = 0; i < n; i++) {
                Items.record(list, i, slots.get(first + i)[0], slots.get(first + i)[1], sellPrice(slots.get(first + i)[0]));
            }
        }
        reply.add(list);
        return true;
    }

    private static int sellPrice(int id) {
        return Math.max(1, Items.item(id).price / 2);
    }

    static boolean contains(int[] ids, int id) {
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    /** 2002 i8 2, the repair of one piece: the bag (2007 list 0) is the pick, and a new ask begins. */
    static void repairPick(Accounts.Role r, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        if (m.available() == 1 && m.readByte() == 2) {
            r.repairAsk = 0;
            reply.add(Items.bagPage(r, 0));
        }
    }

    /**
     * 4014 i32: an ask (-1 the worn gear, -2 the gear in the bag, or a piece in the bag or worn) is
     * answered with its price, a tenth of the catalogue's price a piece, as a 4014 prompt (UTF
     * text) and kept (Role.repairAsk); the prompt's yes sends the ask's magnitude back, and the
     * repair takes the coins or is refused for want of them, told as a 3004 line.
     */
    static void repair(Accounts.Role r, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        int id = m.readInt();
        boolean answer = id > 0 && id == Math.abs(r.repairAsk);
        int ask = answer ? r.repairAsk : id;
        r.repairAsk = 0;
        int price = 0;
        for (int g : r.equipment) {
            price += ask == -1 ? repairPrice(g) : 0;
        }
        for (int g : r.bag) {
            price += ask == -2 ? repairPrice(g) : 0;
        }
        if (ask > 0 && (r.bag.contains(ask) || contains(r.equipment, ask))) {
            price = repairPrice(ask);
        }
        String what = ask == -1 ? "全身装备" : ask == -2 ? "背包装备" : Items.item(ask).name;
        String text;
        if (price == 0) {
            text = "没有需要修理的装备.";
        } else if (!answer) {
            r.repairAsk = ask;
            reply.add(new Packets.Msg(4014).utf("修理" + what + "需要" + price + "游戏币, 你有" + r.coins + "游戏币. 修理吗?"));
            return;
        } else if (r.coins < price) {
            text = "游戏币不足, 修理" + what + "需要" + price + "游戏币.";
        } else {
            r.coins -= price;
            text = "修理了" + what + ", 花了" + price + "游戏币, 还有" + r.coins + "游戏币.";
        }
        reply.add(new Packets.Msg(3004).utf(text));
    }

    /** A tenth of the catalogue's price for a piece of gear, nothing for anything else. */
    private static int repairPrice(int id) {
        return id >= 0 && Items.item(id).slot >= 0 ? Math.max(1, Items.item(id).price / 10) : 0;
    }
}
