package standin;

import java.util.List;

/**
 * Stands in for the game server's help (帮助, menu code 53) in 2009 pages of ShopPanel's layout
 * (list HELP): the first page lists the topics, a row (its code the topic's number from 1) opens the
 * topic's text page; the maps' page is written from the exits the field keeps (Field.exits).
 */
final class Help {
    static final int HELP = 100;
    static final String[] TOPICS = {"按键", "地图", "两人同玩"};

    private Help() {
    }

    /** A 2009 request of code or list HELP. */
    static void page(int key, int code, List<Packets.Msg> reply) {
        if (key != 5 || code < 1 || code > TOPICS.length) {
            Packets.Msg page = Shop.page(reply, HELP, 0, "帮助", "返回", "", "", -1).i16(TOPICS.length);
            for (int i = 0; i < TOPICS.length; i++) {
                page.utf(TOPICS[i]).i32(i + 1);
            }
            return;
        }
        String text;
        if (code == 1) {
            text = "方向键: 行走. 5键: 攻击, 与身边的人交谈, 拾取脚下的物品. 1键: 施放技能. *键: 附近玩家."
                    + " 左软键: 功能菜单(角色, 社交, 其他). 右软键: 主菜单(商城, 仓库, 帮助, 回城...). 6键: 打开链接.";
        } else if (code == 2) {
            StringBuilder maps = new StringBuilder();
            for (int[] e : Field.exits()) {
                maps.append(name(e[0])).append("(地图").append(e[0]).append(")的出口通往").append(name(e[2])).append(". ");
            }
            text = maps + "荒野里有狼, 打倒它们得到经验和物品. 倒下后回城, 或在主菜单选回城, 都到" + name(Field.TOWN) + ".";
        } else {
            text = "聊天: 其他 → 发言. 附近玩家(*键)可以邀请组队, 加为好友, 交易, 观察; 对方在 社交 → 请求列表 中回应."
                    + " 还可以一起加入公会, 摆摊卖给对方, 查看对方的头像(其他 → 更多).";
        }
        Shop.page(reply, HELP, 1, TOPICS[code - 1], "返回", "", text, -1).i16(0);
    }

    private static String name(int map) {
        return map == GameSocket.startMap ? "村庄" : map == Field.WILDS ? "荒野" : map == Field.TOWN ? "城镇" : "地图" + map;
    }
}
