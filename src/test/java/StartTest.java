import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsAndPaintsTheGameCanvas() throws Exception {
        final MIDlet midlet = Emu.start("SFMIDlet", null);
        Emu.waitFor("GameCanvas current", 5000, new Callable<Boolean>() {
            public Boolean call() { return Emu.current() instanceof GameCanvas; }
        });
        final GameCanvas game = (GameCanvas) Emu.current();
        assertTrue(game.midlet == midlet);
        Emu.waitFor("painted", 5000, new Callable<Boolean>() {
            public Boolean call() { return game.graphics != null; }
        });
        assertNotNull(Emu.screenshot("target/screens/start.png"));
    }
}
