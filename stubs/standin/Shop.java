package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Stands in for the game server's function lists, the merchant's shop and the mall. 2009
 * (ShopPanel's layout): the mall code 104 opens the mall (6701 categories); the rankings code 102 a
 * list page of one row whose text page ranks every character by level; the merchant (the NPC whose
 * script is "callShop": 8302 answers with his first page, list MERCHANT) lists the medicines, a row
 * shows one with its price, and its action buys one into the bag; the events code 101 lists the
 * arena (Trade.arena); any other code has no page. 6702 category -> goods priced in game coins,
 * 6703 purchase -> paid from the character's coins into its bag, or refused.
 */
final class Shop {
    static final String[] CATEGORIES = {"药品", "特殊道具"};
    static final String[][] GOODS = {{"小红药", "小蓝药"}, {"复生卷轴", "回城卷轴"}};
    static final int PRICE = 10;
    static final int RANKING_LIST = 102;
    static final int MERCHANT = 201;
    static final String MERCHANT_SCRIPT = "callShop";
    static final int EVENTS = 101;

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
            // slot, item id, icon, count, price, sparkle, level, name
            goods.i8(i).i32(itemId(category, i)).i16(i).i16(1).i32(PRICE).i8(0).i8(0).utf(names[i]);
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
}
