import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import standin.Servers;

/**
 * The game as a user meets it: the stand-in servers on 127.0.0.1, the MIDlet started in
 * MicroEmulator with their addresses as application properties, and the phone's keys.
 */
public final class Game {

    /** the phone's key codes as GameCanvas maps them: arrows, fire and the soft keys */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static GameCanvas game;

    /** starts the servers and the MIDlet and waits for the GameCanvas */
    public static GameCanvas start() throws Exception {
        Servers.start(0, 0, 0, 0, 0);
        return launch();
    }

    /** starts the MIDlet (again, once it has ended: fresh record stores) and waits for the GameCanvas */
    public static GameCanvas launch() throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        for (String key : Servers.settings().stringPropertyNames()) {
            props.put(key, Servers.settings().getProperty(key));
        }
        props.put("MIDlet-Version", "1.0.0");
        props.put("MIDlet-Jar-URL", "sf-client.jar");
        Emu.start("SFMIDlet", props);
        waitFor("the game canvas", new Callable<Boolean>() {
            public Boolean call() { return Emu.current() instanceof GameCanvas && Emu.current() != game; }
        });
        game = (GameCanvas) Emu.current();
        return game;
    }

    /** from a first start to the main menu: loading, the connection form, the probe, its "Да" (key 7) */
    public static void toMainMenu() throws Exception {
        waitForm();
        Emu.press("SOFT2");
        waitFor("the main menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (screen() == game.menuScreen && game.menuScreen.kind == 23) {
                    key(SOFT_RIGHT);
                }
                return screen() == game.menuScreen && game.menuScreen.kind == 0;
            }
        });
    }

    /**
     * From a fresh start (or the main menu) into the world as a guest: "Вход" → the login menu's
     * third entry → key 6 → the character preview → 5 → 6 → /game/guest (1017) → socket 1011.
     * Returns when game.view is the current screen in its map kind 0.
     */
    public static GameView enterWorld() throws Exception {
        if (!(screen() == game.menuScreen && game.menuScreen.kind == 0)) {
            toMainMenu();
        }
        GameMenu menu = game.menuScreen;
        key(FIRE);
        waitKind(menu, 19);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitKind(menu, 12);
        key(SOFT_LEFT);
        waitKind(menu, 10);
        key(FIRE);
        waitKind(menu, 18);
        key(SOFT_LEFT);
        waitFor("the world map", new Callable<Boolean>() {
            public Boolean call() { return onMap(); }
        });
        return game.view;
    }

    /** the world screen on its loaded map (a new world screen shows kind 0 a moment before it attaches) */
    public static boolean onMap() {
        return game.view != null && screen() == game.view && game.view.kind == 0 && game.view.tileMap != null;
    }

    /** waits for a message id to reach the stand-in's socket; the last one, read past its id */
    public static java.io.DataInputStream sent(final int id) throws Exception {
        final byte[][] found = new byte[1][];
        waitFor("message " + id + " at the server", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (standin.GameSocket.RECEIVED) {
                    for (byte[] m : standin.GameSocket.RECEIVED) {
                        if (((m[0] << 8) | (m[1] & 255)) == id) {
                            found[0] = m;
                        }
                    }
                }
                return found[0] != null;
            }
        });
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(found[0], 2, found[0].length - 2));
    }

    public static PacketHandler screen() {
        return game.currentScreen;
    }

    /** waits until the current screen is screen, showing kind */
    public static void waitKind(final PacketHandler screen, final int kind) throws Exception {
        waitFor(screen.getClass().getName() + " kind " + kind, new Callable<Boolean>() {
            public Boolean call() { return screen() == screen && screen.kind == kind; }
        });
    }

    public static void key(int code) throws Exception {
        Emu.key(code);
        Thread.sleep(120);
    }

    public static Displayable current() {
        return Emu.current();
    }

    public static void waitFor(String what, Callable<Boolean> c) throws Exception {
        Emu.waitFor(what, 15000, c);
    }

    /** "Вход" -> "Ввод пароля": the login form */
    public static void openLoginForm(GameMenu menu) throws Exception {
        key(Game.FIRE);
        waitKind(menu, 19);
        key(Game.DOWN);
        key(Game.FIRE);                                 // "Ввод пароля"
        waitForm();
    }

    /** a soft key on a form, then waits until the form has given the screen back to the game */
    public static void submit(String softKey) throws Exception {
        Emu.press(softKey);
        waitFor("the game screen", new Callable<Boolean>() {
            public Boolean call() { return Emu.current() == game; }
        });
    }

    public static void waitForm() throws Exception {
        waitFor("a form", new Callable<Boolean>() {
            public Boolean call() { return Emu.current() instanceof Form; }
        });
    }
}
