package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the game server's storage (仓库, menu code 41) in 2009 pages of ShopPanel's layout
 * (list PICK): each account keeps the items it stored (Account.storage, one entry per item). Code
 * PICK answers with the pick page (a text page under the bag grid, view 1) and the bag (2007), which
 * the client, its grid in mode 5, opens as the item pick; code PUT with the picked slot (i16) moves
 * that slot's items from the bag into the storage and answers with the storage page. That page has
 * a row for each item stored, its code the item id (choosing it takes them back out into the bag),
 * and a last row to store more (code PICK); the pick page's action (code LIST) opens it too. An
 * empty bag or storage says so.
 */
final class Storage {
    static final int PICK = 128;
    static final int PUT = 105;
    static final int LIST = 129;

    private Storage() {
    }

    /** A 2009 request of list PICK, or of code PICK or PUT (then i16 slot follows). */
    static void handle(Accounts.Session s, int row, int key, int code, DataInputStream m, List<Packets.Msg> reply)
            throws IOException {
        Accounts.Role r = s.role;
        List<Integer> stored = s.account.storage;
        if (code == PICK) {
            List<int[]> slots = Items.slots(r);
            String text = slots.isEmpty() ? "背包里没有物品可以存入." : "选一件物品, 按确定存入仓库.";
            Packets.Msg page = new Packets.Msg(2009).i8(0).i32(PICK).i8(0).utf("仓库").utf("").utf("返回").utf("确定");
            page.i8(-1).utf(text + " 仓库里有" + stored.size() + "件物品, 按返回再按确定查看.").i32(LIST).i8(1).i16(0);
            reply.add(page);
            reply.add(Items.bagPage(r, 0));
            return;
        }
        if (code == PUT) {
            int slot = m.readShort();
            List<int[]> slots = Items.slots(r);
            if (slot < 0 || slot >= slots.size() || slots.get(slot) == null) {
                say(reply, "背包的这一格没有物品.");
                return;
            }
            int id = slots.get(slot)[0];
            while (r.bag.remove((Integer) id)) {
                stored.add(id);
            }
        } else if (key == 5 && row >= 0 && code != LIST) {
            if (!stored.contains(code)) {
                say(reply, "仓库里没有这件物品.");
                return;
            }
            while (stored.remove((Integer) code)) {
                r.bag.add(code);
            }
        }
        if (stored.isEmpty()) {
            say(reply, "仓库里没有物品.");
            return;
        }
        List<Integer> ids = new ArrayList<Integer>();
        for (int id : stored) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        Packets.Msg page = Shop.page(reply, PICK, 0, "仓库 (选择取出)", "返回", "取出", "", -1).i16(ids.size() + 1);
        for (int id : ids) {
            page.utf(Items.item(id).name + " x" + java.util.Collections.frequency(stored, id)).i32(id);
        }
        page.utf("存入物品").i32(PICK);
    }

    /** The storage's text page: what went wrong, or that it is empty; its action stores more (code PICK). */
    private static void say(List<Packets.Msg> reply, String text) {
        Shop.page(reply, PICK, 0, "仓库", "返回", "存入", text, PICK).i16(0);
    }
}
