import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Servers;

/** Job 1: start, loading, the first-run connection check, the main menu. */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @AfterClass
    public static void stop() {
        Servers.stop();
    }

    @Test
    public void firstStartChecksTheConnectionAndShowsTheMainMenu() throws Exception {
        Game.toMainMenu();
        assertTrue(Game.game.loadDone);
        assertTrue(Game.game.player != null);
        // the choice is kept: the next start skips the connection form
        assertEquals(1, RecordStore.openRecordStore("VOPTION", false).getNumRecords());
        Emu.screenshot("target/screens/main-menu.png");
    }
}
