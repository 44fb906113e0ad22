package standin;

import java.util.List;

/**
 * Stands in for the game server's offline-experience offer: a character's time away runs from
 * its last frame in the world (its logout 1007, or before the 30 s silence of a client gone);
 * its next 1011 offers the whole hours away (the notice GameView builds, whose 确定 sends 1023),
 * and 1023 takes that offer once: paid in gold (free up to level 10), the experience added as
 * experience is (Field.gainExp). The operator moves a character's time away back
 * (/operator/away, GameHttp).
 */
final class Offline {
    static final long HOUR_MS = 3600000L;
    /** the offer is free up to this level */
    static final int FREE_LEVEL = 10;

    private Offline() {
    }

    /** The experience an hour away gives at the character's level. */
    static int perHour(Accounts.Role r) {
        return 10 * r.level;
    }

    /**
     * The offer of 1011, in the order GameMenu reads it: i32 experience an hour, i32 whole hours
     * away (0: no offer), i32 its price in gold, i32 the experience in all. The offer is kept for
     * 1023.
     */
    static void enter(Packets.Msg m, Accounts.Role r) {
        int hours = r.left == 0 ? 0 : (int) ((System.currentTimeMillis() - r.left) / HOUR_MS);
        r.left = System.currentTimeMillis();
        r.offlineExp = hours * perHour(r);
        r.offlinePrice = r.level <= FREE_LEVEL ? 0 : hours * r.level;
        m.i32(perHour(r)).i32(hours).i32(r.offlinePrice).i32(r.offlineExp);
    }

    /**
     * 1023 (its two ints are not read): the offer of the last entry, once. Enough gold: it is
     * paid, the experience comes (4207, or 1014 for each level it reaches), then 1023 type 0 (the
     * message the client shows last); too little:
     * 1023 type 2 with the price (the client offers the gold exchange); none: type 0 says so.
     */
    static void take(Accounts.Role r, List<Packets.Msg> reply) {
        int exp = r.offlineExp;
        if (exp == 0) {
            reply.add(new Packets.Msg(1023).i8(0).utf("没有可领取的离线经验."));
        } else if (r.gold < r.offlinePrice) {
            reply.add(new Packets.Msg(1023).i8(2).utf("金币不足,需要" + r.offlinePrice + "金币."));
        } else {
            r.gold -= r.offlinePrice;
            r.offlineExp = 0;
            for (int rest = exp; rest > 0; ) {
                int part = Math.min(rest, Math.max(1, World.expGoal(r) - r.exp));
                Field.gainExp(r, part, "离线经验 +" + part + ".", reply);
                rest -= part;
            }
            reply.add(new Packets.Msg(1023).i8(0).utf("获得了" + exp + "点离线经验."));
        }
    }

    /** /operator/away: the character's time away moved back by hours, unless it is in the world. */
    static String away(Accounts.Role r, int hours) {
        if (Accounts.online(r.name)) {
            return r.name + " is in the world: its time away starts when it leaves";
        }
        r.left = (r.left == 0 ? System.currentTimeMillis() : r.left) - hours * HOUR_MS;
        return r.name + " has been away " + (System.currentTimeMillis() - r.left) / HOUR_MS + " h: its next entry (1011) offers it";
    }
}
