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
 * Jobs 17-22 in the world: the mall and function lists, the gold exchange, a guest's registration,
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
                public Boolean call() { return Game.screen() == Game.game.view && Game.game.view.kind == 0; }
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

    @Test
    public void job17MallPurchaseAndFunctionList() throws Exception {
        mainMenu(0);                                          // 商城: 2009 code 104 -> 6701 categories
        Game.waitKind(view, 71);
        Game.key(Game.FIRE);                                  // 6702 goods of 药品
        Game.waitKind(view, 82);
        Game.key(Game.FIRE);                                  // amount 1, up to 2
        Game.waitKind(view, 72);
        Game.key(Game.UP);
        Game.key(Game.SOFT_LEFT);                             // "共需游戏币20,确定购买?"
        Game.waitKind(view, 83);
        assertEquals(20, Game.game.menuPanel.battleHandler.totalPrice());
        Game.key(Game.SOFT_LEFT);                             // 6703
        DataInputStream buy = Game.sent(6703);
        assertEquals(0, buy.readByte());
        assertEquals(500, buy.readInt());
        assertEquals(2, buy.readShort());
        Game.waitKind(view, 98);
        assertEquals("购买成功:小红药x2.", view.pendingContent);
        Game.key(Game.SOFT_RIGHT);                            // the goods, the categories, the map
        Game.waitKind(view, 82);
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 0);

        mainMenu(4);                                          // 排行榜: 2009 code 102 -> a list page
        Game.waitKind(view, 26);
        assertEquals("排行榜", Game.game.menuPanel.shopPanel.title);
        assertEquals("等级排行", Game.game.menuPanel.entries.elementAt(0));
        Game.key(Game.FIRE);                                  // the row -> its text page
        Game.waitKind(view, -74);
        assertEquals("等级排行", Game.game.menuPanel.shopPanel.title);
    }

    @Test
    public void job18GoldExchangeIsRefusedByTheBillingSignIn() throws Exception {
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
        assertFalse("a guest no more: no \"press 0\" banner", Game.game.busy);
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

        onTheMap();                                           // in again: it stands, and walks when told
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

        Game.waitFor("the timeout page", new Callable<Boolean>() {
            public Boolean call() {                           // nothing heard for 2000 frames
                view.idleTicks = Math.max(view.idleTicks, 2000);
                return view.kind == 41;                       // "网络超时!请重新登录."
            }
        });
        Game.key(Game.SOFT_LEFT);
        waitMainMenu();

        onTheMap();
        mainMenu(8);                                          // 退出游戏 -> "确定退出游戏?"
        Game.waitKind(view, 70);
        Game.key(Game.SOFT_LEFT);                             // 1007 -> the main menu
        DataInputStream logout = Game.sent(1007);
        logout.readUTF();
        logout.readByte();
        assertEquals(Game.game.currentId, logout.readInt());
        waitMainMenu();
        assertNothingSent();                                  // no 1005, 2002, 3505 with the old token
    }

    /** nothing reaches the stand-in's socket for a while (a frame on its way may still land first) */
    static void assertNothingSent() throws Exception {
        Thread.sleep(300);
        int before = standin.GameSocket.RECEIVED.size();
        Thread.sleep(1500);
        assertEquals(before, standin.GameSocket.RECEIVED.size());
    }
}
