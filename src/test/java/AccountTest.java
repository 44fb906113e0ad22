import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Accounts;
import standin.Servers;

/**
 * Jobs 3-7: register, log in, guest login, choose a server, characters and entering the world;
 * then, with the character of job 7, the offline-experience offer and the second page of shortcuts.
 * Every test starts and ends on the main menu (a test that enters the world logs out through the
 * world menu); the order matters only for the login menu, which offers quick login (and no guest
 * login) once a server has been entered.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMainMenu();
    }

    @AfterClass
    public static void stop() {
        Servers.stop();
    }

    /** Job 4: the password form → 1003 token → 9950 server list. */
    @Test
    public void a_logInWithPassword() throws Exception {
        GameMenu menu = loginToList("user4", "pass44");
        Accounts.Session session = Accounts.session(NetworkClient.sessionToken);
        assertEquals("user4", session.account.name);
        assertEquals("user4", Game.game.savedAccount);
        assertArrayEquals(new String[] {"Тест", "Полный", "Ремонт"}, (String[]) get(menu, "serverNames"));
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(menu, 0);
    }

    /** Job 4, 1003 error 100: the rename page → the rename form → b=4 → 102 → a quick login as the new name. */
    @Test
    public void a_renameAccount() throws Exception {
        GameMenu menu = Game.game.menuScreen;
        Game.openLoginForm(menu);
        if (((TextField) ((Form) Game.current()).get(0)).getString().length() == 0) {
            Accounts.create("user5", "pass55");
            Emu.type("user5");
            Emu.press("DOWN");
            Emu.type("pass55");
        }
        Accounts.Account account = Accounts.find(((TextField) ((Form) Game.current()).get(0)).getString());
        MenuTest.operator("rename", "login", account.name);  // as the README's curl command
        Game.submit("SOFT2");
        Game.waitKind(menu, 30);
        assertEquals("Смените логин.", get(menu, "message"));
        Game.key(Game.SOFT_LEFT);
        Game.waitForm();
        Emu.press("DOWN");
        Emu.press("DOWN");
        Emu.type("renamed");                                 // the new login
        Game.submit("SOFT2");
        Game.waitKind(menu, 11);
        assertEquals("Логин изменён на renamed.", get(menu, "message"));
        assertEquals("renamed", account.name);
        assertEquals("renamed", Game.game.savedAccount);
        Game.key(Game.SOFT_LEFT);                            // logs in as "renamed"; no server saved yet
        Game.waitFor("快速进入失败!", new Callable<Boolean>() {
            public Boolean call() throws Exception { return "快速进入失败!".equals(get(Game.game.menuScreen, "message")); }
        });
        assertEquals("renamed", Accounts.session(NetworkClient.sessionToken).account.name);
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(menu, 0);
    }

    /** Job 4, the rename form: a new login with '&' reaches the service whole, whose rule refuses it. */
    @Test
    public void a_renameToALoginWithAnAmpersand() throws Exception {
        GameMenu menu = Game.game.menuScreen;
        Game.openLoginForm(menu);                            // a_renameAccount's "renamed"
        Accounts.Account account = Accounts.find(((TextField) ((Form) Game.current()).get(0)).getString());
        MenuTest.operator("rename", "login", account.name);
        Game.submit("SOFT2");
        Game.waitKind(menu, 30);
        Game.key(Game.SOFT_LEFT);
        Game.waitForm();
        ((TextField) ((Form) Game.current()).get(2)).setString("newname&1");
        Game.submit("SOFT2");
        Game.waitKind(menu, 11);
        assertEquals("Логин: от 4 до 16 латинских букв, цифр или _.", get(menu, "message"));
        assertEquals("renamed", account.name);
        account.mustRename = false;
        Game.key(Game.SOFT_LEFT);
        Game.waitForm();
        Game.submit("SOFT1");
        Game.waitKind(menu, 0);
    }

    /** Job 3: the registration form → /game/regist → its message; key 6 then logs in with the new account. */
    @Test
    public void b_register() throws Exception {
        GameMenu menu = Game.game.menuScreen;
        Game.key(Game.FIRE);
        Game.waitKind(menu, 19);
        Game.key(Game.FIRE);                                 // "Регистрация"
        Game.waitForm();
        Emu.type("user3");
        Emu.press("DOWN");
        Emu.type("secret3");
        Emu.press("DOWN");
        Emu.type("secret3");
        Emu.press("DOWN");
        Emu.type("12345678");
        Game.submit("SOFT2");
        Game.waitKind(menu, 11);
        assertEquals("Регистрация прошла успешно.", get(menu, "message"));
        assertEquals("secret3", Accounts.find("user3").password);
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(menu, 16);
        assertEquals("user3", Accounts.session(NetworkClient.sessionToken).account.name);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(menu, 0);
    }

    /** Job 5: guest login: preview, /game/guest → 1017 → socket 1011 → the world. */
    @Test
    public void c_guestLogin() throws Exception {
        Game.enterWorld();
        assertTrue(Game.game.guestMode);
        Accounts.Session session = Accounts.session(NetworkClient.sessionToken);
        assertTrue(session.inWorld);
        assertEquals(session.role.name, Game.game.player.name);
        assertEquals(session.role.id, NetworkClient.playerId);
        logOut();
    }

    /** Job 6: the list; a full and a closed entry are refused; the open one gives the character list. */
    @Test
    public void d_chooseServer() throws Exception {
        GameMenu menu = loginToList("user6", "pass66");
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);                                 // "Полный"
        Game.waitKind(menu, 17);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(menu, 0);

        loginToList("user6", "pass66");
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);                                 // "Ремонт"
        Game.waitKind(menu, 11);
        assertEquals("[Ремонт]正在维护中,暂停使用.", get(menu, "message"));
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(menu, 0);

        loginToList("user6", "pass66");
        Accounts.addRole(Accounts.find(Game.game.inputAccount), "Hero6", 1, 0);
        Game.key(Game.FIRE);                                 // "Тест"
        Game.waitKind(menu, 7);
        assertEquals("Тест", Game.game.savedServer);
        assertEquals("Hero6", ((String[]) get(menu, "roleNames"))[0]);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(menu, 0);
    }

    /** Job 6: a server list whose reply reaches the phone in two pieces is read whole. */
    @Test
    public void d_serverListInTwoPieces() throws Exception {
        GameMenu menu = Game.game.menuScreen;
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Servers.gameHttpPort() + "/game/list?a=20").openConnection();
        byte[] list = new byte[c.getContentLength()];
        new DataInputStream(c.getInputStream()).readFully(list);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 1);
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list, 0, 4);    // 'M', the length and one byte
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            exchange.getResponseBody().write(list, 4, list.length - 4);
            exchange.close();
        });
        slow.start();
        try {
            new PollThread(Game.game.network, (byte) 1, false, "127.0.0.1:" + slow.getAddress().getPort() + "/game/list?a=20").start();
            Game.waitKind(menu, 16);
        } finally {
            slow.stop(0);
        }
        assertArrayEquals(new String[] {"Тест", "Полный", "Ремонт"}, (String[]) get(menu, "serverNames"));
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(menu, 0);
    }

    /** Job 6: a request answered 503 (a server in maintenance) is sent again every 100 ms or so, not at once. */
    @Test
    public void d_serverListAnswered503IsAskedAgainAfterAPause() throws Exception {
        final int[] requests = new int[1];
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 1);
        down.createContext("/", exchange -> {
            requests[0]++;
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        new PollThread(Game.game.network, (byte) 1, false, "127.0.0.1:" + down.getAddress().getPort() + "/game/list?a=20").start();
        Thread.sleep(1000);
        down.stop(0);
        assertTrue(requests[0] + " requests in a second", requests[0] <= 15);
    }

    /** Job 7: create → 1012, delete → 1013, undelete → 1024, choose → 1011 → the world with its map. */
    @Test
    public void e_characters() throws Exception {
        GameMenu menu = loginToList("user7", "pass77");
        Accounts.Account account = Accounts.find(Game.game.inputAccount);
        account.roles.clear();
        Accounts.addRole(account, "Hero7", 0, 0);
        Game.key(Game.FIRE);
        Game.waitKind(menu, 7);
        Game.key(Game.RIGHT);                                // the empty slot, "Создать"
        Game.key(Game.FIRE);
        Game.waitKind(menu, 10);
        Game.key(Game.FIRE);
        Game.waitKind(menu, 18);
        Game.key(Game.SOFT_LEFT);
        Game.waitForm();
        Emu.type("Nova");
        Game.submit("SOFT2");
        Game.waitKind(menu, 3);
        assertEquals("Nova", account.roles.get(1).name);
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(menu, 7);
        String[] names = (String[]) get(menu, "roleNames");
        assertEquals("Nova", names[1]);

        Game.key(Game.DOWN);                                 // the button under Nova: delete
        Game.key(Game.FIRE);
        Game.waitKind(menu, 8);
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(menu, 3);
        assertEquals("Персонаж будет удалён через 3 дня.", get(menu, "message"));
        assertEquals(3, account.roles.get(1).deleteDays);
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(menu, 7);
        assertEquals(3, ((byte[]) get(menu, "roleDeleteDays"))[1]);

        Game.key(Game.DOWN);                                 // the button now reads "取消": undelete
        Game.key(Game.FIRE);
        Game.waitKind(menu, 31);
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(menu, 3);
        assertEquals("Удаление отменено.", get(menu, "message"));
        assertEquals(-1, account.roles.get(1).deleteDays);
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(menu, 7);
        assertEquals(-1, ((byte[]) get(menu, "roleDeleteDays"))[1]);

        Game.key(Game.FIRE);                                 // Nova's figure: enter the world
        Game.waitFor("the world map", new Callable<Boolean>() {
            public Boolean call() { return Game.onMap(); }
        });
        assertEquals("Nova", Game.game.player.name);
        assertEquals(account.roles.get(1).map, Game.game.currentMap);
        assertEquals(Game.game.view.mapCols * Game.game.view.mapRows, Game.game.view.tileMap.length);
        assertTrue(Game.game.view.tileMap.length > 0);
        logOut();
    }

    /** Job 4, quick login: the saved account, server and character go straight into the world. */
    @Test
    public void f_quickLogin() throws Exception {
        quickLogin();
        assertEquals("Nova", Game.game.player.name);
        logOut();
    }

    /** Job 4, 1003 error 2 (wrong password): its text, then the login form again. */
    @Test
    public void g_wrongPassword() throws Exception {
        GameMenu menu = Game.game.menuScreen;
        Game.openLoginForm(menu);
        Emu.press("DOWN");
        Emu.type("x");                                       // the saved password, and one more letter
        Game.submit("SOFT2");
        Game.waitKind(menu, 11);
        assertEquals("Неверный пароль.", get(menu, "message"));
        Game.key(Game.SOFT_LEFT);
        Game.waitForm();
        Game.submit("SOFT1");
        Game.waitKind(menu, 0);
    }

    /** Job 3, 1002 error "text&login": the text alone, then the registration form again. */
    @Test
    public void h_registerTakenLogin() throws Exception {
        GameMenu menu = Game.game.menuScreen;
        Game.key(Game.FIRE);
        Game.waitKind(menu, 19);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);                                 // "Регистрация", third now that quick login is offered
        Game.waitForm();                                          // filled in with b_register's login and password
        Game.submit("SOFT2");
        Game.waitKind(menu, 11);
        assertEquals("Логин занят.", get(menu, "message"));
        Game.key(Game.SOFT_LEFT);
        Game.waitForm();
        Game.submit("SOFT1");
        Game.waitKind(menu, 0);
    }

    /**
     * The offline-experience offer: the operator moves Nova's time away back 3 hours; her next entry
     * (1011) opens the offer, free up to level 10, whose 确定 (1023) adds its experience; the entry
     * after offers nothing. At level 11 its price is more gold than she has: 1023 type 2, then the
     * gold exchange (kind -36).
     */
    @Test
    public void i_offlineExperienceOffer() throws Exception {
        Accounts.Role nova = Accounts.roleNamed("Nova");
        MenuTest.operator("away", "role", "Nova", "hours", "3");
        GameView view = quickLogin();
        Game.waitKind(view, -81);
        assertEquals("每小时可获10点离线经验.您已离线超过3小时,共需0金币即可获得30点离线经验(10级以内免费获得).", Game.game.offerPrompt);
        Game.key(Game.SOFT_LEFT);                            // 确定: 1023
        Game.waitFor("the experience", () -> "获得了30点离线经验.".equals(view.pendingContent) && view.kind == 98);
        assertEquals(30, nova.exp);
        assertEquals(30, Game.game.player.getAttr((byte) 4));
        Game.key(Game.SOFT_RIGHT);
        logOut();
        nova.level = 11;
        quickLogin();
        assertEquals(0, Game.game.offlineHours);             // the time away was taken
        logOut();
        MenuTest.operator("away", "role", "Nova", "hours", "2");
        GameView again = quickLogin();
        Game.waitKind(again, -81);
        assertTrue(Game.game.offerPrompt.contains("共需22金币"));
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(again, 98);
        assertEquals("金币不足,需要22金币.", again.pendingContent);
        Game.key(Game.SOFT_RIGHT);                           // the gold exchange's start page
        Game.waitKind(again, -36);
        assertEquals(30, nova.exp);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(again, 0);
        logOut();
    }

    /** Key 0 in the world: the second page of shortcuts, whose first (1011: the bag's potion) key 1 uses and 4204 counts down; key 0 again, the first page. */
    @Test
    public void j_secondShortcutPage() throws Exception {
        Accounts.Role nova = Accounts.roleNamed("Nova");
        nova.bag.add(standin.Field.ITEM_ID);
        nova.bag.add(standin.Field.ITEM_ID);
        GameView view = quickLogin();
        Game.key('0');
        assertEquals(4, Game.game.tabOffset);
        Game.key('1');
        DataInputStream use = Game.sent(4202);
        assertEquals(0, use.readByte());
        assertEquals(standin.Field.ITEM_ID, use.readInt());
        Game.waitFor("the potion counted down", () -> Game.game.player.shortcutCounts[4] == 1 && view.kind == 98);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(view, 0);
        Game.key('0');
        assertEquals(0, Game.game.tabOffset);
        logOut();
    }

    /** "Вход" → "Быс.вход": the saved account, server and character into the world. */
    private static GameView quickLogin() throws Exception {
        GameMenu menu = Game.game.menuScreen;
        Game.key(Game.FIRE);
        Game.waitKind(menu, 19);
        Game.key(Game.FIRE);
        Game.waitFor("the world map (or the offer over it)", () -> Game.onMap() || Game.screen() == Game.game.view && Game.game.view.kind == -81);
        return Game.game.view;
    }

    /** The login form from the main menu: the saved login is filled in, else name and password are typed. */
    private static GameMenu loginToList(String name, String password) throws Exception {
        GameMenu menu = Game.game.menuScreen;
        Game.openLoginForm(menu);
        if (((TextField) ((Form) Game.current()).get(0)).getString().length() == 0) {
            Emu.type(name);
            Emu.press("DOWN");
            Emu.type(password);
        }
        Game.submit("SOFT2");                                     // "Да": kind 12 sends the login by itself
        Game.waitKind(menu, 16);
        return menu;
    }

    /** The world menu (key 7), its last entry "退出游戏", "是" → 1007 → the main menu. */
    private static void logOut() throws Exception {
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("the main menu", new Callable<Boolean>() {
            public Boolean call() {
                return Game.game.menuScreen != null && Game.screen() == Game.game.menuScreen && Game.game.menuScreen.kind == 0;
            }
        });
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
