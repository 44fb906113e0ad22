package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the game server's trade between players, kept on the characters (Accounts.Role):
 * the stall (6781 with priced bag slots sets it up; 6781 with a name shows that player's stall as
 * 6783; 6782 buys lots: the items and coins move, the buyer gets his coins, the seller 6787; 6784
 * closes it), the item exchange (6800 puts a request of type 7 on the other's list (3500); his
 * 6801 answer opens the exchange for both (6801 to him, 6800 i8 2 to the asker) or tells the asker
 * no; 6803 confirms an offer, the other side hears of it, and once both have confirmed the items
 * move and each gets a 2001 page of what he gave and got; 6804 leaves it, 6802 to both; a stale
 * exchange ends when its player asks or answers anew), the arena of the events list (the bag and a
 * 4203 invitation over it; 4216 signs up for a fee).
 */
final class Trade {
    static final int ARENA_FEE = 10;

    private Trade() {
    }

    static void handle(Accounts.Session s, int id, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        Accounts.Role me = s.role;
        switch (id) {
        case 6781: {                                          // UTF owner: look; i8 n, n x {i8 slot, i32 item, i16 count, i32 price}: set up
            m.mark(m.available());                            // a look is one UTF: its length is the rest
            boolean look = m.readUnsignedShort() == m.available();
            m.reset();
            if (look) {
                Accounts.Role owner = Accounts.roleNamed(m.readUTF());
                if (owner == null || owner.stall.isEmpty() || !Accounts.online(owner.name)) {
                    reply.add(Packets.Msg.error(6781, 1, (owner == me ? "你" : "对方") + "没有摆摊."));
                    break;
                }
                Packets.Msg goods = new Packets.Msg(6783).i32(owner.id).utf(owner.name).i8(0).i8(owner.stall.size());
                for (int[] lot : owner.stall) {
                    Items.record(goods, lot[0], lot[1], lot[2], lot[3]);
                }
                reply.add(goods);
                break;
            }
            List<int[]> lots = new ArrayList<int[]>();
            List<Integer> left = new ArrayList<Integer>(me.bag);
            for (int n = m.readByte(); n > 0; n--) {
                int[] lot = {m.readByte(), m.readInt(), Short.reverseBytes(m.readShort()), m.readInt()};
                if (lot[2] < 1 || lot[3] < 1 || !take(left, lot[1], lot[2])) {
                    reply.add(Packets.Msg.error(6781, 1, "背包里没有这些物品."));
                    return;
                }
                lots.add(lot);
            }
            me.stall.clear();
            me.stall.addAll(lots);
            reply.add(new Packets.Msg(6781).utf("摆摊成功,共" + lots.size() + "件商品."));
            break;
        }
        case 6782: {                                          // UTF seller, i8 kind, then {i32 item, i16 count} to the end
            Accounts.Role seller = Accounts.roleNamed(m.readUTF());
            m.readByte();
            List<int[]> bought = new ArrayList<int[]>();
            List<int[]> stall = seller == null ? new ArrayList<int[]>() : new ArrayList<int[]>(seller.stall);
            int price = 0;
            while (m.available() >= 6) {
                int item = m.readInt();
                int count = Short.reverseBytes(m.readShort());
                int[] lot = null;
                for (int[] l : stall) {
                    if (lot == null && l[1] == item && l[2] == count) {
                        lot = l;
                    }
                }
                if (lot == null) {
                    reply.add(Packets.Msg.error(6782, 1, "商品已经卖出."));
                    return;
                }
                stall.remove(lot);
                bought.add(lot);
                price += lot[3];
            }
            List<Integer> left = seller == null || seller == me || !Accounts.online(seller.name) ? null
                    : new ArrayList<Integer>(seller.bag);
            for (int[] lot : bought) {
                if (left == null || !take(left, lot[1], lot[2])) {
                    reply.add(Packets.Msg.error(6782, 1, "不能购买这些商品."));
                    return;
                }
            }
            if (me.coins < price) {
                reply.add(Packets.Msg.error(6782, 1, "游戏币不足."));
                return;
            }
            StringBuilder what = new StringBuilder();
            for (int[] lot : bought) {
                take(seller.bag, lot[1], lot[2]);
                for (int i = 0; i < lot[2]; i++) {
                    me.bag.add(lot[1]);
                }
                what.append(Items.item(lot[1]).name).append("x").append(lot[2]).append(" ");
            }
            seller.stall.removeAll(bought);
            me.coins -= price;
            seller.coins += price;
            reply.add(new Packets.Msg(6782).i32(Integer.reverseBytes(me.coins)));
            Accounts.push(seller, new Packets.Msg(6787).utf(me.name + "买走了" + what + "你得到" + price + "游戏币.")
                    .i32(Integer.reverseBytes(seller.coins)));
            break;
        }
        case 6784:                                            // i32: close the own stall
            m.readInt();
            me.stall.clear();
            reply.add(new Packets.Msg(6784).utf("收摊了."));
            break;
        case 6800: {                                          // UTF name: ask for an exchange
            String name = m.readUTF();
            Accounts.Role other = Accounts.roleNamed(name);
            end(me);                                          // asking from the map: any exchange of his is over
            String refused = other == null || other == me || !Accounts.online(name) ? name + "不在线."
                    : other.tradeWith != null && Accounts.online(other.tradeWith) ? name + "正在交换物品." : null;
            if (refused == null) {
                other.requests.put(me.name, 7);
            }
            reply.add(new Packets.Msg(6800).i8(0).utf(refused != null ? refused : "已向" + name + "发出交换请求."));
            break;
        }
        case 6801: {                                          // UTF asker, i8 choice (0 yes): the answer from the request list
            String name = m.readUTF();
            int choice = m.readByte();
            Accounts.Role asker = me.requests.remove(name) == null ? null : Accounts.roleNamed(name);
            end(me);
            if (asker == null || !Accounts.online(name) || asker.tradeWith != null && Accounts.online(asker.tradeWith)) {
                reply.add(new Packets.Msg(6801).i8(1));
            } else if (choice != 0) {
                reply.add(new Packets.Msg(6801).i8(1));
                Accounts.push(asker, new Packets.Msg(6800).i8(0).utf(me.name + "拒绝了你的交换请求."));
            } else {
                end(asker);
                asker.tradeWith = me.name;
                me.tradeWith = asker.name;
                asker.offer = me.offer = null;
                reply.add(new Packets.Msg(6801).i8(0).i32(asker.id));
                Accounts.push(asker, new Packets.Msg(6800).i8(2).i8(0).i32(asker.id));
            }
            break;
        }
        case 6803: {                                          // i8 op 0, i8 n, n x {i8 slot, i32 item, i16 amount}: confirm the offer
            m.readByte();
            List<Integer> offer = new ArrayList<Integer>();
            List<Integer> left = new ArrayList<Integer>(me.bag);
            boolean held = true;
            for (int n = m.readByte(); n > 0; n--) {
                m.readByte();
                int item = m.readInt();
                int amount = m.readShort();
                held &= take(left, item, amount);
                for (int i = 0; i < amount; i++) {
                    offer.add(item);
                }
            }
            Accounts.Role other = me.tradeWith == null ? null : Accounts.roleNamed(me.tradeWith);
            if (other == null || !held) {
                reply.add(new Packets.Msg(6803).i8(0).i8(0).utf(other == null ? "交换已经结束." : "背包里没有这些物品."));
                break;
            }
            me.offer = offer;
            if (other.offer == null) {
                Accounts.push(other, new Packets.Msg(6803).i8(0).i8(0).utf(me.name + "已确认交换,请你确认."));
                break;
            }
            for (int item : me.offer) {
                other.bag.add(item);
                me.bag.remove((Integer) item);
            }
            for (int item : other.offer) {
                me.bag.add(item);
                other.bag.remove((Integer) item);
            }
            reply.add(done(me.offer, other.offer));
            Accounts.push(other, done(other.offer, me.offer));
            me.tradeWith = other.tradeWith = null;
            me.offer = other.offer = null;
            break;
        }
        case 6804:                                            // leave the exchange
            end(me);
            reply.add(new Packets.Msg(6802).i8(0));
            break;
        case 4216: {                                          // i32 invitation: sign up for the arena
            int invite = m.readInt();
            String text;
            if (invite != me.invite || invite < 0) {
                text = "邀请已经失效.";
            } else if (me.coins < ARENA_FEE) {
                text = "游戏币不足.";
            } else {
                me.coins -= ARENA_FEE;
                me.invite = -1;
                me.arena = true;
                text = "报名成功,交了" + ARENA_FEE + "游戏币.";
            }
            reply.add(new Packets.Msg(4216).i8(0).utf(text));
            break;
        }
        default:
            break;
        }
    }

    /**
     * The events list (2009 code 101): its first page has the arena (code 1); choosing it sends the
     * bag (2007), which the client draws the invitation over and comes back to, and the invitation
     * 4203 (i8 10, UTF text, i32 id) that 4216 answers, or tells the one signed up so.
     */
    static void arena(Accounts.Role r, int key, List<Packets.Msg> reply) {
        if (key != 5) {
            Shop.page(reply, Shop.EVENTS, 0, "活动", "返回", "", "", -1).i16(1).utf("竞技场").i32(1);
            return;
        }
        reply.add(Items.bagPage(r, 0));
        if (r.arena) {
            reply.add(new Packets.Msg(4203).i8(0).utf("你已经报名了竞技场."));
        } else {
            r.invite = r.id;
            reply.add(new Packets.Msg(4203).i8(10).utf("竞技场报名费" + ARENA_FEE + "游戏币,你有" + r.coins + "游戏币. 报名吗?")
                    .i32(r.invite));
        }
    }

    /** Ends the role's exchange, if any; the other side, still in it, is told (6802 i8 1). */
    private static void end(Accounts.Role r) {
        Accounts.Role other = r.tradeWith == null ? null : Accounts.roleNamed(r.tradeWith);
        r.tradeWith = null;
        r.offer = null;
        if (other != null && r.name.equals(other.tradeWith)) {
            other.tradeWith = null;
            other.offer = null;
            Accounts.push(other, new Packets.Msg(6802).i8(1));
        }
    }

    /** The 2001 page after an exchange: the items given and got, no options, no rows. */
    private static Packets.Msg done(List<Integer> gave, List<Integer> got) {
        return new Packets.Msg(2001).utf("交换成功").utf("你交出: " + names(gave) + "\n你得到: " + names(got)).i8(0).i16(0);
    }

    private static String names(List<Integer> items) {
        StringBuilder s = new StringBuilder();
        for (int item : items) {
            s.append(Items.item(item).name).append(' ');
        }
        return items.isEmpty() ? "无" : s.toString().trim();
    }

    /** Takes count of the item out of the list; false (and the list may be short) when there are fewer. */
    private static boolean take(List<Integer> items, int item, int count) {
        for (int i = 0; i < count; i++) {
            if (!items.remove((Integer) item)) {
                return false;
            }
        }
        return true;
    }
}
