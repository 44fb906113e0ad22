import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Accounts;
import standin.Packets;
import standin.Servers;

/**
 * Jobs 17-22 in the world: shops, the stall and the exchange with a second player, the arena and the
 * gold exchange, a guest's registration,
 * the SMS invite, notices, the timeout and log out. In name order: job 19 needs the first session,
 * a guest's (later logins are quick logins of a saved account), and job 22 ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceTest {

    static GameView view;

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        view = Game.enterWorld();
    }

    @AfterClass
    public static void stop() {
        Servers.stop();
    }

    /** each job starts on the map: in the world again after a log out, any page closed */
    @Before
    public void onTheMap() throws Exception {
        if (Game.screen() != view) {                          // back in: "Вход" -> "Быс.вход" with the saved guest
            GameMenu menu = Game.game.menuScreen;
            Game.waitKind(menu, 0);
            Game.key(Game.FIRE);
            Game.waitKind(menu, 19);
            Game.key(Game.FIRE);
            Game.waitFor("the world again", new Callable<Boolean>() {
                public Boolean call() { return Game.onMap(); }
            });
            view = Game.game.view;
        }
        view.resetState();
        Game.waitKind(view, 0);
    }

    static void waitForm() throws Exception {
        Game.waitFor("a form", new Callable<Boolean>() {
            public Boolean call() { return Game.current() instanceof Form; }
        });
    }

    static void waitMainMenu() throws Exception {
        Game.waitFor("the main menu", new Callable<Boolean>() {
            public Boolean call() { return Game.screen() == Game.game.menuScreen; }
        });
    }

    /** the main menu of the right soft key (kind 18), its entry row run with fire */
    static void mainMenu(int row) throws Exception {
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 18);
        for (int i = 0; i < row; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    /** the player's character at the stand-in */
    static Accounts.Role me() {
        return Accounts.session(NetworkClient.sessionToken).role;
    }

    /** the last reply message of that id in a list */
    static DataInputStream in(java.util.List<Peer.Msg> reply, int id) {
        for (int i = reply.size() - 1; i >= 0; i--) {
            if (reply.get(i).id == id && reply.get(i).type == 0) {
                return reply.get(i).in();
            }
        }
        throw new AssertionError("no " + id + " in the reply");
    }

    @Test
    public void job17ShopsStallAndTradeBetweenTwoPlayers() throws Exception {
        final Accounts.Role me = me();
        final EffectTable player = Game.game.player;
        Emu.displayAccess().keyPressed(Game.RIGHT);           // to the merchant (map 1, entity 3)
        try {
            Game.waitFor("the merchant in reach", new Callable<Boolean>() {
                public Boolean call() { return player.posX > 80; }
            });
        } finally {
            Emu.displayAccess().keyReleased(Game.RIGHT);
            Emu.sync();
        }
        Game.key(Game.FIRE);                                  // 8302 callShop -> his 2009 list
        Game.waitKind(view, 26);
        assertEquals("杂货商人", Game.game.tracker.shopPanel.title);
        Game.key(Game.FIRE);                                  // 小红药: 2009(201, 0, 5, 500) -> its page
        Game.waitKind(view, -74);
        Game.key(Game.SOFT_LEFT);                             // 购买: 2009(201, -1, 6, 500)
        Game.waitFor("the item in the bag", new Callable<Boolean>() {
            public Boolean call() { return me.bag.contains(500) && me.coins == 990 && view.kind == -74; }
        });
        DataInputStream list = Game.sent(2009);
        assertEquals(201, list.readInt());                    // the merchant's list
        list.readByte();
        assertEquals(6, list.readByte());                     // key 6 on the item's page
        assertEquals(500, list.readInt());
        Game.key(Game.SOFT_RIGHT);                            // the list under the item's page, then the map
        Game.waitKind(view, 26);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 0);

        mainMenu(0);                                          // 商城: 2009 code 104 -> 6701 categories
        Game.waitKind(view, 71);
        Game.key(Game.FIRE);                                  // 6702 goods of 药品
        Game.waitKind(view, 82);
        assertEquals(1, Distance.decode(Game.game.tracker.groupPanel.itemCounts[0], 2));
        Game.key(Game.FIRE);                                  // amount 1, up to 2
        Game.waitKind(view, 72);
        Game.key(Game.UP);
        Game.key(Game.SOFT_LEFT);                             // "共需游戏币20,确定购买?"
        Game.waitKind(view, 83);
        assertEquals(20, Game.game.tracker.groupPanel.totalPrice());
        Game.key(Game.SOFT_LEFT);                             // 6703
        DataInputStream buy = Game.sent(6703);
        assertEquals(0, buy.readByte());
        assertEquals(500, buy.readInt());
        assertEquals(2, buy.readShort());
        Game.waitKind(view, 98);
        assertEquals("购买成功:小红药x2.", view.pendingContent);
        assertEquals(3, java.util.Collections.frequency(me.bag, 500));
        Game.key(Game.SOFT_RIGHT);                            // the goods, the categories, the map
        Game.waitKind(view, 82);
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 0);

        mainMenu(4);                                          // 排行榜: 2009 code 102 -> a list page
        Game.waitKind(view, 26);
        assertEquals("排行榜", Game.game.tracker.shopPanel.title);
        assertEquals("等级排行", Game.game.tracker.entries.elementAt(0));
        Game.key(Game.FIRE);                                  // the row -> its text page
        Game.waitKind(view, -74);
        assertEquals("等级排行", Game.game.tracker.shopPanel.title);
        onTheMap();

        mainMenu(2);                                          // 摆摊: the bag as the stall
        Game.waitKind(view, 6);
        Game.key(Game.FIRE);                                  // price the first slot one up
        Game.waitKind(view, 8);
        Game.key(Game.UP);
        Game.key(Game.SOFT_LEFT);
        Game.key(Game.SOFT_LEFT);                             // "确定摆摊?"
        Game.waitKind(view, 9);
        Game.key(Game.SOFT_LEFT);                             // 6781 -> set up
        Game.waitKind(view, 98);
        assertTrue(player.isStalling);
        int[] lot = me.stall.get(0);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 0);

        Peer other = new Peer(1, 0);                          // the other player looks at the stall and buys the lot
        DataInputStream stall = in(other.send(6781, Peer.body(me.name)), 6783);
        assertEquals(me.id, stall.readInt());
        assertEquals(me.name, stall.readUTF());
        DataInputStream paid = in(other.send(6782, Peer.body(me.name, (byte) 0, lot[1], Short.reverseBytes((short) lot[2]))), 6782);
        assertEquals(1000 - lot[3], Integer.reverseBytes(paid.readInt()));
        Game.waitKind(view, 87);                              // 6787: the seller is told and paid
        assertTrue(Game.game.tracker.currentName.startsWith(other.name + "买走了"));
        assertEquals(990 - 20 + lot[3], player.getAttr((byte) 0));
        assertTrue(Accounts.roleNamed(other.name).bag.contains(lot[1]));
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 0);
        Game.key(Game.FIRE);                                  // the stall's menu: 撤摊 -> 6784
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitKind(view, 98);
        assertTrue(!player.isStalling && me.stall.isEmpty());
        Game.key(Game.SOFT_RIGHT);

        other.send(6703, Peer.body((byte) 0, 501, (short) 1)); // he buys 小蓝药 and asks for an exchange
        other.send(6800, Peer.body(me.name));
        other.received.clear();
        Game.key(Game.SOFT_LEFT);                             // 社交 -> 请求列表
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        for (int i = 0; i < 5; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        Game.waitKind(view, 26);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);                                  // 同意: 6801 -> the exchange on both sides
        Game.waitKind(view, -76);
        assertEquals(2, other.await(6800).in().readByte());
        other.send(6803, Peer.body((byte) 0, (byte) 1, (byte) 1, 501, (short) 1));
        Game.waitKind(view, 98);                              // he has confirmed his offer
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, -76);
        Game.key(Game.FIRE);                                  // 放入物品: the first item, back, 确认交换
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitKind(view, 88);                              // 2001: what each gave and got
        assertEquals(java.util.Arrays.asList(501), goods(me.bag));        // the slot of two 小红药; the gear stays
        assertEquals(java.util.Arrays.asList(500, 500, 500), goods(Accounts.roleNamed(other.name).bag));
        assertEquals("交换成功", other.await(2001).in().readUTF());

        other.send(6781, Peer.body((byte) 1, (byte) 0, 500, (short) 0x0100, 7));   // his stall, which the phone browses
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 0);
        Game.key(Game.SOFT_LEFT);                             // 社交 -> 附近玩家 -> 操作 -> 交易: 6781 -> 6783
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        for (int i = 0; i < 4; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        Game.key(Game.SOFT_LEFT);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitKind(view, 10);
        for (int i = 0; i < 3; i++) {                         // he stands on: 2101 keeps his stall's flag, the page stays
            other.send(1005, Peer.body(48 << 21, 48 << 21, (byte) 1));
            Thread.sleep(200);
        }
        int coins = me.coins;
        Game.key(Game.FIRE);                                  // the lot: 购买, pick it, 6 asks, 6 buys: 6782
        Game.key(Game.FIRE);
        Game.key(Game.SOFT_LEFT);
        Game.key(Game.SOFT_LEFT);
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(view, 98);
        assertEquals(coins - 7, me.coins);
        assertEquals(java.util.Arrays.asList(501, 500), goods(me.bag));
        Game.waitFor("the map, out of picking mode", () -> {
            if (view.kind != 0 || Game.game.tracker.playerListMode) {
                Game.key(Game.SOFT_RIGHT);
            }
            return view.kind == 0 && !Game.game.tracker.playerListMode;
        });
        other.close();
    }

    @Test
    public void job17bTheSmithBuysSellsAndRepairsAndTheMallDescribesAnItem() throws Exception {
        final Accounts.Role me = me();
        final EffectTable player = Game.game.player;
        Emu.displayAccess().keyPressed(Game.RIGHT);           // past the merchant to the smith (map 1, entity 4)
        try {
            Game.waitFor("the smith in reach", () -> player.posX > 150);
        } finally {
            Emu.displayAccess().keyReleased(Game.RIGHT);
            Emu.sync();
        }
        GroupPanel panel = smith(0);                          // 买入物品: 2007 op 5 -> his goods
        assertEquals(5002, panel.itemIds[1]);
        int coins = me.coins;
        Game.key(Game.RIGHT);                                 // 铁剑 x1, 6 buys: 2007 op 8
        Game.key(Game.FIRE);
        Game.key(Game.SOFT_LEFT);
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(view, 98);
        assertEquals(coins - panel.itemPrices[1], me.coins);
        assertEquals(2, java.util.Collections.frequency(me.bag, 5002));
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 95);
        Game.key(Game.SOFT_RIGHT);

        panel = smith(1);                                     // 卖出物品: 2007 op 6 -> the bag; one of the first slot, confirmed: op 7
        int id = panel.itemIds[0], count = java.util.Collections.frequency(me.bag, id);
        coins = me.coins + panel.itemPrices[0];
        Game.key(Game.FIRE);
        Game.key(Game.SOFT_LEFT);
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(view, 99);
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(view, 98);
        assertEquals(coins, me.coins);
        assertEquals(count - 1, java.util.Collections.frequency(me.bag, id));
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 95);
        Game.key(Game.SOFT_RIGHT);

        smith(2);                                             // 修理装备 -> 修理单件装备: 2002(2) -> the bag as the pick
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitKind(view, 30);
        while (panel.itemIds[panel.selection] < 5000) {
            Game.key(Game.RIGHT);
        }
        id = panel.itemIds[panel.selection];
        final int price = panel.itemPrices[panel.selection] / 10, before = me.coins;
        Game.key(Game.FIRE);                                  // 4014 with the piece -> the price prompt
        Game.waitKind(view, 93);
        assertTrue(view.statusText, view.statusText.contains("需要" + price + "游戏币"));
        Game.key(Game.SOFT_LEFT);                             // 是: 4014 with the same piece -> paid
        Game.waitFor("the repair paid", () -> me.coins == before - price);
        assertEquals(id, Game.sent(4014).readInt());
        Game.waitKind(view, 87);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 0);

        mainMenu(0);                                          // 商城 -> 药品 -> 6 on 小红药: 6704 -> its lines
        Game.waitKind(view, 71);
        Game.key(Game.FIRE);
        Game.waitKind(view, 82);
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(view, 102);
        assertEquals("小红药", panel.options[0][0]);
        assertEquals("价格: 10游戏币", panel.options[2][0]);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 82);
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 0);
    }

    /** the smith's menu (kind 94) run at a row: the buy or sell list (kind 95), or the repair menu */
    static GroupPanel smith(int row) throws Exception {
        Game.waitKind(view, 0);
        Game.key(Game.FIRE);
        Game.waitKind(view, 94);
        for (int i = 0; i < row; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        if (row < 2) {
            Game.waitKind(view, 95);
        }
        return Game.game.tracker.groupPanel;
    }

    /** 帮助 (2009 code 100), 仓库: an item stored (2009 code 105) and taken back out, 其他 -> 更多: a player's portrait (2006). */
    @Test
    public void job17StorageHelpAndAPlayersPortrait() throws Exception {
        mainMenu(6);                                          // 帮助: the topics, a topic's text
        Game.waitKind(view, 26);
        assertEquals("帮助", Game.game.tracker.shopPanel.title);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitKind(view, -74);
        assertEquals("地图", Game.game.tracker.shopPanel.title);
        Game.key(Game.SOFT_RIGHT);                            // back: the topics under their own title, then the map
        Game.waitKind(view, 26);
        assertEquals("帮助", Game.game.tracker.shopPanel.title);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 0);

        final Accounts.Role me = me();
        mainMenu(3);                                          // 仓库: 2009 code 128 -> the pick over the bag
        Game.waitKind(view, -75);
        Game.key(Game.SOFT_RIGHT);                            // its text page, a first page: back closes it
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 0);
        mainMenu(3);
        Game.waitKind(view, -75);
        GroupPanel grid = Game.game.tracker.groupPanel;
        final int id = grid.itemIds[grid.selection];
        Game.key(Game.SOFT_LEFT);                             // 确定, 确定: 2009 code 105 -> the storage page
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(view, 26);
        assertFalse(me.bag.contains(id));
        assertEquals(java.util.Arrays.asList(id), Accounts.session(NetworkClient.sessionToken).account.storage);
        Game.key(Game.FIRE);                                  // its row takes it back out: "仓库里没有物品."
        Game.waitFor("the item back in the bag", new Callable<Boolean>() {
            public Boolean call() { return me.bag.contains(id) && view.kind == -74; }
        });
        onTheMap();

        Game.key(Game.SOFT_LEFT);                             // function menu, tab 其他 -> 更多: a name -> 2006
        Game.waitKind(view, 1);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.waitKind(view, -87);
        for (int i = 0; i < 3; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        waitForm();
        Emu.type(me.name);
        Emu.press("SOFT2");
        Game.waitKind(view, 110);
        assertEquals(64, view.portrait.getWidth());
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 0);
    }

    private static java.util.List<Integer> goods(java.util.List<Integer> bag) {
        return bag.stream().filter(id -> id < 5000).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void job18ArenaSignUpAndTheGoldExchangeRefusedByTheBillingSignIn() throws Exception {
        mainMenu(5);                                          // 活动: 2009 code 101 -> the arena
        Game.waitKind(view, 26);
        Game.key(Game.FIRE);                                  // 4203: the invitation over the bag
        Game.waitKind(view, -83);
        int coins = me().coins;
        Game.key(Game.SOFT_LEFT);                             // 4216 with its id -> signed up, the fee paid
        assertEquals(Game.game.inviteId, Game.sent(4216).readInt());
        Game.waitKind(view, 98);
        assertEquals("报名成功,交了10游戏币.", view.pendingContent);
        assertEquals(coins - 10, me().coins);
        Game.key(Game.SOFT_RIGHT);                            // to the bag, then the map
        Game.waitKind(view, 30);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 0);

        mainMenu(1);                                          // 兑换金币 -> the reward panel's start page
        Game.waitKind(view, -36);
        Game.key(Game.SOFT_LEFT);                             // sign in to the billing platform
        Game.waitKind(view, -39);                             // refused: the failure page, no form
        java.lang.reflect.Field text = RewardPanel.class.getDeclaredField("failText");
        text.setAccessible(true);
        assertEquals("计费平台拒绝了请求,请稍后再试.", text.get(Game.game.rewardPanel));
        assertEquals("", NetworkClient.userKey);
        assertTrue(Game.current() == Game.game);
        Game.key(Game.SOFT_RIGHT);                            // back to the start page, then the map
        Game.waitKind(view, -36);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 0);
        assertEquals(null, Game.game.rewardPanel);
        synchronized (standin.GameSocket.RECEIVED) {
            for (byte[] m : standin.GameSocket.RECEIVED) {
                assertTrue("8103 without a billing key", ((m[0] << 8) | (m[1] & 255)) != 8103);
            }
        }
    }

    @Test
    public void job19GuestRegistersInTheWorldAndChangesTheTakenNickname() throws Exception {
        Accounts.Account other = Accounts.create("other1", "secret1");
        Accounts.addRole(other, "Vasya", 0, 0);
        Accounts.addRole(other, "Vasya2", 0, 0);
        Game.key('0');                                        // "请点击数字键-0注册."
        waitForm();
        Emu.type("petr01");
        Emu.press("DOWN");
        Emu.type("secret9");
        Emu.press("DOWN");
        Emu.type("secret9");
        Emu.press("DOWN");
        Emu.type("Vasya");
        Emu.press("SOFT2");                                   // "Да" -> 1018 on the socket
        DataInputStream reg = Game.sent(1018);
        assertEquals("petr01", reg.readUTF());
        assertEquals("secret9", reg.readUTF());
        assertEquals("Vasya", reg.readUTF());
        Game.waitKind(view, 22);                              // registered, the nickname is taken
        assertEquals("注册成功!昵称Vasya已被使用,请按返回键修改昵称.", view.noticeText);
        assertEquals("petr01", Game.game.savedAccount);
        Game.key(Game.SOFT_RIGHT);                            // the nickname form, "Vasya" in it
        waitForm();
        Emu.type("2");
        Emu.press("SOFT2");                                   // "确定" -> 6708, taken too
        DataInputStream rename = Game.sent(6708);
        assertEquals(0, rename.readShort());
        assertEquals("Gost1", rename.readUTF());
        assertEquals("Vasya2", rename.readUTF());
        Game.waitKind(view, 98);
        assertEquals("昵称Vasya2已被使用.", view.pendingContent);
        Game.key(Game.SOFT_RIGHT);                            // back to the notice, and to the form
        Game.waitKind(view, 22);
        Game.key(Game.SOFT_RIGHT);
        waitForm();
        ((TextField) ((Form) Game.current()).get(0)).setString("Vasya3");
        Emu.press("SOFT2");
        Game.waitFor("the new nickname", new Callable<Boolean>() {
            public Boolean call() { return "昵称已改为Vasya3.".equals(view.pendingContent); }
        });
        assertEquals("Vasya3", Game.game.player.name);
        assertFalse("a guest no more: no \"press 0\" banner", Game.game.unregistered);
    }

    @Test
    public void job20FriendInviteGoesOutAsAnSms() throws Exception {
        Game.key(Game.SOFT_LEFT);                             // function menu, tab 其他 -> 好友推荐
        Game.waitKind(view, 1);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.waitKind(view, -87);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitKind(view, -89);                             // "是否继续进行{好友推荐}?"
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(view, -88);                             // the referral code text
        Game.key(Game.SOFT_LEFT);
        waitForm();
        Emu.type("5550123");                                  // (MicroEmulator's NUMERIC field takes an int only)
        Emu.press("SOFT2");                                   // "确定" -> sms://5550123
        Game.waitKind(view, -89);
        assertTrue(Game.current() == Game.game);
        assertEquals("sms://5550123|Яркая игруха :)" + Game.game.player.playerId + ")",
                org.microemu.cldc.sms.Connection.SENT.lastElement());
    }

    @Test
    public void job22NoticeTimeoutAndLogOutReturnToTheMainMenu() throws Exception {
        Game.key(Game.LEFT);                                  // (lets out the key releases a form kept back)
        MenuTest.operator("notice", "world", "服务器维护中.");    // 9960, as the README's curl command
        Game.waitKind(view, 113);
        assertEquals("服务器维护中.", view.noticeText);
        Emu.displayAccess().keyPressed(Game.DOWN);            // read to the end -> the main menu
        waitMainMenu();
        Emu.displayAccess().keyReleased(Game.DOWN);           // let go there
        assertNothingSent();                                  // leaving the world ends the sending

        inAgain();                                            // in again: it stands, and walks when told
        int x = Game.game.player.posX, y = Game.game.player.posY;
        Thread.sleep(1000);
        assertEquals(y, Game.game.player.posY);
        Emu.displayAccess().keyPressed(Game.RIGHT);
        Thread.sleep(500);
        Emu.displayAccess().keyReleased(Game.RIGHT);
        final Accounts.Role role = Accounts.session(NetworkClient.sessionToken).role;
        Game.waitFor("the new place at the server (1005)", new Callable<Boolean>() {
            public Boolean call() { return role.x == Game.game.player.posX; }
        });
        assertTrue(role.x > x);

        Accounts.Account account = Accounts.session(NetworkClient.sessionToken).account;
        int[] ports = {Servers.gameHttpPort(), Servers.accountPort(), Servers.socketPort(), Servers.proxyPort(), Servers.signInPort()};
        Servers.stop();                                       // the servers go down: the world's messages pile up
        Thread.sleep(1000);
        Game.waitFor("the timeout page", new Callable<Boolean>() {
            public Boolean call() {                           // nothing heard for 2000 frames
                view.idleTicks = Math.max(view.idleTicks, 2000);
                return view.kind == 41;                       // "网络超时!请重新登录."
            }
        });
        Game.key(Game.SOFT_LEFT);
        waitMainMenu();
        Servers.start(ports[0], ports[1], ports[2], ports[3], ports[4]);   // back, with the account (the stand-in forgets it)
        Accounts.create(account.name, account.password).roles.addAll(account.roles);

        inAgain();
        mainMenu(8);                                          // 退出游戏 -> "确定退出游戏?"
        Game.waitKind(view, 70);
        Game.key(Game.SOFT_LEFT);                             // 1007 -> the main menu
        DataInputStream logout = Game.sent(1007);
        logout.readUTF();
        logout.readByte();
        assertEquals(Game.game.currentMap, logout.readInt());
        waitMainMenu();
        assertNothingSent();                                  // no 1005, 2002, 3505 with the old token
    }

    /** logs in again: till its 1011 the menus send the stand-in's socket nothing of the world (1005, 2002, 3505) */
    void inAgain() throws Exception {
        int i = standin.GameSocket.RECEIVED.size(), id = 1020;
        onTheMap();
        while (id == 1020) {
            byte[] m = standin.GameSocket.RECEIVED.get(i++);
            id = (m[0] << 8) | (m[1] & 255);
        }
        assertEquals(1011, id);
    }

    /** nothing reaches the stand-in's socket for a while (a frame on its way may still land first) */
    static void assertNothingSent() throws Exception {
        Thread.sleep(300);
        int before = standin.GameSocket.RECEIVED.size();
        Thread.sleep(1500);
        assertEquals(before, standin.GameSocket.RECEIVED.size());
    }
}
