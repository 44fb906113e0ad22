import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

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

    /** Job 1: a route whose probe is answered with another status than 200 (a redirect) is given up. */
    @Test
    public void aProbeAnsweredWithARedirectEnds() throws Exception {
        HttpServer redirect = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 1);
        redirect.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", "http://127.0.0.1/");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirect.start();
        PollThread probe = new PollThread(Game.game.network, (byte) 1, true, "127.0.0.1:" + redirect.getAddress().getPort() + "/ChaosUC/a");
        probe.start();
        probe.join(3000);
        boolean polling = probe.isAlive();
        redirect.stop(0);
        assertFalse(polling);
    }
}
