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
        Map<String, String> props = new HashMap<String, String>();
        for (String key : Servers.settings().stringPropertyNames()) {
            props.put(key, Servers.settings().getProperty(key));
        }
        props.put("MIDlet-Version", "1.0.0");
        Emu.start("SFMIDlet", props);
        waitFor("the game canvas", new Callable<Boolean>() {
            public Boolean call() { return Emu.current() instanceof GameCanvas; }
        });
        game = (GameCanvas) Emu.current();
        return game;
    }

    /** from a first start to the main menu: loading, the connection form, the probe, its "Да" (key 7) */
    public static void toMainMenu() throws Exception {
        waitFor("the connection form", new Callable<Boolean>() {
            public Boolean call() { return Emu.current() instanceof Form; }
        });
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

    public static PacketHandler screen() {
        return game.loginHandler;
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
}
