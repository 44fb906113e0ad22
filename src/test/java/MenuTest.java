import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.Servers;

/**
 * Job 2 (settings, key setup, text pages), the main menu's "Выход", job 21 (the update offer and
 * web links) and job 22 in the menus (a notice); the stand-in takes these from the operator's
 * page (GameHttp /operator/). Each test starts the MIDlet anew.
 */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Servers.start(0, 0, 0, 0, 0);
    }

    @AfterClass
    public static void stop() {
        Servers.stop();
    }

    /** a new start of the MIDlet up to its main menu; a running one quits first */
    private static GameMenu freshMainMenu() throws Exception {
        if (Game.game != null && !Game.game.exiting) {
            Game.game.quitRequested = true;
            waitForQuit();
        }
        Game.launch();
        Game.toMainMenu();
        Emu.platformRequests.clear();
        return Game.game.menuScreen;
    }

    /** waits until the MIDlet has called notifyDestroyed and the emulator's launcher took over */
    private static void waitForQuit() throws Exception {
        Game.waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() { return Game.game.exiting && !(MIDletBridge.getCurrentMIDlet() instanceof SFMIDlet); }
        });
    }

    @Test
    public void settingsAndKeySetupAreSavedAndTheTextPagesComeBack() throws Exception {
        GameMenu menu = freshMainMenu();
        Game.key(Game.DOWN);                                  // "Настройки" -> "Настройки"
        Game.key(Game.FIRE);
        Game.waitKind(menu, 24);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitKind(menu, 5);
        int route = GameCanvas.connectionMode;                // as the first-run probe found it
        Game.key(Game.LEFT);                                  // connection: the other route
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.RIGHT);                                 // account type: Обычный -> Средний
        Game.key(Game.SOFT_LEFT);                             // "保存"
        Game.waitKind(menu, 0);
        DataInputStream options = options();
        assertEquals(1 - route, options.readByte());
        assertEquals(1, options.readByte());

        Game.key(Game.FIRE);                                  // "Настройки" -> key setup: up, down, left,
        Game.waitKind(menu, 24);                              // right, fire, soft keys
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitKind(menu, 25);
        for (int code : new int[] {'2', '8', '4', '6', '5', Game.SOFT_LEFT, Game.SOFT_RIGHT}) {
            Game.key(code);
        }
        Game.waitKind(menu, 0);                               // saved by itself after 179 frames
        options = options();
        options.skipBytes(4);
        assertEquals('2', options.readInt());
        assertEquals('8', options.readInt());

        Game.key('8');                                        // the new keys: "таблица оружия"
        Game.key('5');
        Game.waitKind(menu, 6);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(menu, 0);
        Game.key('8');                                        // "Со3датели"
        Game.key('5');
        Game.waitKind(menu, 22);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(menu, 0);
    }

    private static DataInputStream options() throws Exception {
        RecordStore store = RecordStore.openRecordStore("VOPTION", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameMenu menu = freshMainMenu();
        Game.key(Game.UP);                                    // "Выход"
        Game.key(Game.FIRE);
        Game.waitKind(menu, 28);
        Game.key(Game.UP);                                    // its last entry, "Выход"
        Game.key(Game.FIRE);
        waitForQuit();
        assertTrue(Emu.platformRequests.isEmpty());
    }

    /** "Вход" -> "Ввод пароля" -> the login form, filled in and sent (1003, then the server list 9950) */
    private static void logIn(GameMenu menu) throws Exception {
        Game.openLoginForm(menu);
        Emu.type("menutest");
        Emu.press("DOWN");
        Emu.type("secret1");
        Game.submit("SOFT2");
    }

    @Test
    public void updateOfferOpensTheDownloadAndQuits() throws Exception {
        operator("version", "v", "21", "text", "Вышла новая версия.");
        try {
            GameMenu menu = freshMainMenu();
            logIn(menu);
            Game.waitKind(menu, 14);
            Game.key(Game.SOFT_LEFT);                         // "更新"
            waitForQuit();
            assertEquals(Arrays.asList("sf-client.jar"), Emu.platformRequests);
        } finally {
            operator("version", "v", "20");
        }
    }

    @Test
    public void fanSiteLinkOpensAndQuits() throws Exception {
        GameMenu menu = freshMainMenu();
        Game.key(Game.FIRE);                                  // "Вход" -> "Фан сайт" -> its first entry
        Game.waitKind(menu, 19);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.waitKind(menu, 20);
        Game.key(Game.FIRE);
        Game.waitKind(menu, 29);
        Game.key(Game.SOFT_LEFT);
        waitForQuit();
        assertEquals(Arrays.asList("http://online.fansite.example"), Emu.platformRequests);
    }

    @Test
    public void linkInTheWorldOpensAndANoticeQuits() throws Exception {
        freshMainMenu();
        GameView view = Game.enterWorld();
        operator("link", "title", "Новости на сайте", "url", "http://online.fansite.example/news");   // 3007
        Game.waitKind(view, 47);
        Game.key(Game.SOFT_LEFT);                             // "查看"; the emulator's platformRequest
        assertEquals(Arrays.asList("http://online.fansite.example/news"), Emu.platformRequests);
        assertTrue(Game.screen() == view && view.kind != 47); // needs no quit: the world goes on

        operator("notice", "world", "Сервер перезапускается.");   // 9960; its "退出" quits from the world
        Game.waitKind(view, 113);
        Game.key(Game.SOFT_RIGHT);
        waitForQuit();
        ServiceTest.assertNothingSent();                      // and the sending ends with the MIDlet
    }

    @Test
    public void noticeInTheMenusIsShownThenTheMainMenu() throws Exception {
        operator("notice", "menu", "Сервер закрывается на профилактику.");
        GameMenu menu = freshMainMenu();
        logIn(menu);
        Game.waitKind(menu, 11);                              // instead of the server list
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(menu, 0);
    }

    /** the operator's action as the README's curl command sends it: GET /operator/ACTION?key=value&... */
    static void operator(String action, String... keysAndValues) throws Exception {
        StringBuilder url = new StringBuilder("http://127.0.0.1:" + Servers.gameHttpPort() + "/operator/" + action);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            url.append(i == 0 ? "?" : "&").append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }
}
