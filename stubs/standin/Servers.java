package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.Properties;

/**
 * Starts and stops every stand-in on 127.0.0.1, for a run by hand or a JUnit test in the same JVM:
 * the game server's HTTP side (GameHttp) and socket (GameSocket), the account web service
 * (AccountService), the operator's WAP proxy (WapProxy) and sign-in (SignIn). It stands in for
 * no server of its own. Every request is logged to stdout. The game operator's actions by hand go
 * to GameHttp's /operator/ page (see the README).
 *
 * By hand: java -cp CLASSES standin.Servers [gameHttp account socket proxy signIn]
 * (ports; defaults 18180 18181 19000 18172 18139). It prints the client's settings as JAD lines,
 * e.g. Game-Server: 127.0.0.1:18180. In a test: Servers.start(0, 0, 0, 0, 0) (0 = any free port),
 * Servers.settings() as the MIDlet's application properties, ..., Servers.stop().
 */
public final class Servers {
    public static final int[] DEFAULT_PORTS = {18180, 18181, 19000, 18172, 18139};

    /**
     * What the server list (9950) says: the newest client version (above "20" the client offers its
     * update) and why. These and the notice are the operator's: GameHttp's /operator/ page sets them.
     */
    public static volatile String clientVersion = "20";
    public static volatile String updateText = "";
    /** A notice (9970) that goes out once, with the next server list. */
    public static volatile String notice;

    private static HttpServer gameHttp;
    private static HttpServer account;
    private static HttpServer proxy;
    private static HttpServer signIn;
    private static GameSocket socket;

    private Servers() {
    }

    public static void main(String[] args) throws IOException {
        int[] ports = DEFAULT_PORTS.clone();
        for (int i = 0; i < args.length && i < ports.length; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        start(ports[0], ports[1], ports[2], ports[3], ports[4]);
        for (String key : settings().stringPropertyNames()) {
            System.out.println(key + ": " + settings().getProperty(key));
        }
    }

    public static synchronized void start(int gameHttpPort, int accountPort, int socketPort, int proxyPort, int signInPort)
            throws IOException {
        if (socket != null) {
            throw new IllegalStateException("the stand-ins are running already");
        }
        try {
            socket = new GameSocket(socketPort);
            GameHttp game = new GameHttp();
            AccountService accounts = new AccountService();
            SignIn operator = new SignIn();
            gameHttp = Http.listen("game-http", gameHttpPort, Http.handler("game-http", game));
            account = Http.listen("account", accountPort, Http.handler("account", accounts));
            signIn = Http.listen("sign-in", signInPort, Http.handler("sign-in", operator));
            WapProxy wap = new WapProxy();
            wap.route("/ChaosUC/", "account", accounts);
            wap.route("/game/", "game-http", game);
            wap.route("/service/", "game-http", game);
            wap.route("/bizcontrol/", "sign-in", operator);
            proxy = Http.listen("proxy", proxyPort, wap);
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public static synchronized void stop() {
        for (HttpServer s : new HttpServer[] {gameHttp, account, proxy, signIn}) {
            if (s != null) {
                s.stop(0);
            }
        }
        if (socket != null) {
            socket.stop();
        }
        gameHttp = account = proxy = signIn = null;
        socket = null;
        Accounts.reset();
    }

    public static synchronized int gameHttpPort() {
        return gameHttp.getAddress().getPort();
    }

    public static synchronized int accountPort() {
        return account.getAddress().getPort();
    }

    public static synchronized int socketPort() {
        return socket.port();
    }

    public static synchronized int proxyPort() {
        return proxy.getAddress().getPort();
    }

    public static synchronized int signInPort() {
        return signIn.getAddress().getPort();
    }

    /** The game socket as 9950 and 1017 hand it to the client. */
    static String socketAddress() {
        return "127.0.0.1:" + socketPort();
    }

    /** The client's address settings (application properties read by NetworkClient.setting) for these servers. */
    public static synchronized Properties settings() {
        Properties p = new Properties();
        p.setProperty("Game-Server", "127.0.0.1:" + gameHttpPort());
        p.setProperty("Menu-Server", "127.0.0.1:" + accountPort());
        p.setProperty("Proxy-Host", "127.0.0.1:" + proxyPort());
        p.setProperty("SignIn-Host", "127.0.0.1:" + signInPort());
        return p;
    }

    static void log(String who, String text) {
        System.out.println("[standin " + who + "] " + text);
    }
}
