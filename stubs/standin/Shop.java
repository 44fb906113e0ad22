package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Stands in for the game server's function lists and mall. 2009 (ShopPanel's layout): the mall
 * code 104 opens the mall (6701 categories); the rankings code 102 a list page of one row whose
 * text page ranks every character by level; any other code has no page. 6702 category -> goods
 * priced in game coins, 6703 purchase -> paid from the character's coins or refused.
 */
final class Shop {
    static final String[] CATEGORIES = {"药品", "特殊道具"};
    static final String[][] GOODS = {{"小红药", "小蓝药"}, {"复生卷轴", "回城卷轴"}};
    static final int PRICE = 10;
    static final int RANKING_LIST = 102;

    private Shop() {
    }

    /** 2009: i32 listId, i8 row, i8 key, i32 code. */
    static void list(Accounts.Session s, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        int listId = m.readInt();
        int row = m.readByte();
        int key = m.readByte();
        int code = m.readInt();
        Servers.log("socket", "function list " + listId + " row " + row + " key " + key + " code " + code);
        if (listId == -1 && code == 104) {
            Packets.Msg categories = new Packets.Msg(6701).i8(CATEGORIES.length);
            for (String c : CATEGORIES) {
                categories.utf(c);
            }
            reply.add(categories);
        } else if (code == RANKING_LIST || listId == RANKING_LIST && key == 7) {
            page(reply, 0, "排行榜", "", "返回", "", "").i16(1).utf("等级排行").i32(1);
        } else if (listId == RANKING_LIST && key == 5) {
            StringBuilder text = new StringBuilder();
            int place = 1;
            for (Accounts.Role r : Accounts.rolesByLevel()) {
                text.append(place++).append(". ").append(r.name).append(" ").append(r.level).append("级 ");
            }
            page(reply, 1, "等级排行", "", "返回", "", text.toString()).i16(0);
        } else {
            reply.add(new Packets.Msg(2009).i8(1));
        }
    }

    /** A 2009 page up to its rows: result 0, list id, depth, title, three labels, no cursor, text, no action, view 0. */
    private static Packets.Msg page(List<Packets.Msg> reply, int depth, String title, String select, String left,
            String right, String text) {
        Packets.Msg page = new Packets.Msg(2009).i8(0).i32(RANKING_LIST).i8(depth).utf(title);
        page.utf(select).utf(left).utf(right).i8(-1).utf(text).i32(-1).i8(0);
        reply.add(page);
        return page;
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
        if (s.role == null || category < 0 || category >= GOODS.length || index < 0 || index >= GOODS[category].length
                || amount < 1) {
            return Packets.Msg.error(6703, 1, "没有这件商品.");
        }
        if (s.role.coins < PRICE * amount) {
            return Packets.Msg.error(6703, 1, "游戏币不足.");
        }
        s.role.coins -= PRICE * amount;
        return new Packets.Msg(6703).utf("购买成功:" + GOODS[category][index] + "x" + amount + ".");
    }

    static int itemId(int category, int index) {
        return 500 + category * 10 + index;
    }
}
