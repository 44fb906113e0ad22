package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stands in for the game server's HTTP side (the client's Game-Server setting, built in as
 * 203.0.113.10:8180): /game/list (server list 9950: the socket, a full and a closed entry),
 * /game/guest (guest account and character, 1017), /game/regist (new account, 1002), and the
 * route probes /game/a and /service/a.
 * Replies are PollThread's 'M' packet lists.
 * Also the operator's actions, taken by hand with curl (plain-text replies; values URL-encoded):
 * /operator/notice?world=TEXT (9960 to everyone in the world), /operator/notice?menu=TEXT (9970
 * with the next server list), /operator/version?v=21&text=TEXT (the version and text 9950 gives:
 * above 20 the client offers its update), /operator/link?title=TEXT&url=URL (3007 to everyone in
 * the world), /operator/rename?login=NAME (that account's next login gets 1003 error 100),
 * /operator/away?role=NAME&hours=N (the character's time away moved back: its next entry offers
 * offline experience, Offline), /operator/portal?text=TEXT&map=M&to=T&tile=N (2010 to everyone in
 * the world: the text, and a portal to map T on tile N of map M).
 */
final class GameHttp implements Http.Service {
    /** The list's other entries, which the client refuses: a full server and one in maintenance. */
    static final String FULL_SERVER = "Полный";
    static final String CLOSED_SERVER = "Ремонт";

    public Http.Reply answer(String method, String path, Map<String, String> q) {
        if (path.endsWith("/a")) {
            return Http.Reply.packets();                          // probe: any HTTP 200
        }
        if (path.equals("/game/list")) {
            // UTF version (at most 20 means no update), UTF update text, i8 n,
            // n x {UTF name, UTF "host:port", i8 state 0 normal / 4 full / 5 maintenance, i8 server type};
            // then a pending notice
            Packets.Msg list = new Packets.Msg(9950).utf(Servers.clientVersion).utf(Servers.updateText).i8(3)
                    .utf(GameSocket.SERVER_NAME).utf(Servers.socketAddress()).i8(0).i8(0)
                    .utf(FULL_SERVER).utf(Servers.socketAddress()).i8(4).i8(0)
                    .utf(CLOSED_SERVER).utf(Servers.socketAddress()).i8(5).i8(0);
            String notice = Servers.notice;
            Servers.notice = null;
            return notice == null ? Http.Reply.packets(list) : Http.Reply.packets(list, new Packets.Msg(9970).utf(notice));
        }
        if (path.equals("/game/guest")) {
            checkSum(q, "a", "b", "c", "e", "f");
            Accounts.Account account = Accounts.createGuest();
            String roleName = "Gost" + account.name.substring("guest".length());
            Accounts.addRole(account, roleName, Http.getInt(q, "c"), Http.getInt(q, "b"));
            Accounts.Session session = Accounts.open(account);
            return Http.Reply.packets(new Packets.Msg(1017).utf(roleName).utf(session.token)
                    .utf(Servers.socketAddress()).utf("Гостевой вход: " + account.name)
                    .utf(GameSocket.SERVER_NAME).utf(account.name).utf(account.password).i8(0));
        }
        if (path.equals("/game/regist")) {
            checkSum(q, "a", "b", "c", "m", "n", "r");
            String name = Http.get(q, "a").trim();
            if (name.length() == 0 || Accounts.find(name) != null) {
                // "text&prefill": the form opens again with prefill as the login
                return Http.Reply.packets(Packets.Msg.error(1002, 1, "Логин занят.&" + name));
            }
            Accounts.create(name, Http.get(q, "b").trim());
            return Http.Reply.packets(new Packets.Msg(1002).utf("Регистрация прошла успешно."));
        }
        if (path.startsWith("/operator/")) {
            return operator(path.substring("/operator/".length()), q);
        }
        return Http.Reply.notFound(path);
    }

    private static Http.Reply operator(String action, Map<String, String> q) {
        String done;
        if (action.equals("notice") && q.containsKey("world")) {
            done = push(new Packets.Msg(9960).utf(decode(q, "world")));
        } else if (action.equals("notice") && q.containsKey("menu")) {
            Servers.notice = decode(q, "menu");
            done = "9970 goes out with the next server list";
        } else if (action.equals("version")) {
            Servers.clientVersion = decode(q, "v");
            Servers.updateText = decode(q, "text");
            done = "9950 gives version " + Servers.clientVersion;
        } else if (action.equals("link")) {
            done = push(new Packets.Msg(3007).utf(decode(q, "title")).utf(decode(q, "url")).i8(1));
        } else if (action.equals("rename")) {
            Accounts.Account account = Accounts.find(decode(q, "login"));
            if (account == null) {
                return new Http.Reply(404, "text/plain; charset=utf-8", ("no account " + decode(q, "login") + "\n").getBytes(StandardCharsets.UTF_8));
            }
            account.mustRename = true;
            done = "the next login of " + account.name + " gets 1003 error 100";
        } else if (action.equals("away")) {
            Accounts.Role role = Accounts.roleNamed(decode(q, "role"));
            if (role == null) {
                return new Http.Reply(404, "text/plain; charset=utf-8", ("no character " + decode(q, "role") + "\n").getBytes(StandardCharsets.UTF_8));
            }
            done = Offline.away(role, Http.getInt(q, "hours"));
        } else if (action.equals("portal")) {
            done = push(new Packets.Msg(2010).i8(0).utf(decode(q, "text")).i16(Http.getInt(q, "map")).i8(1).i16(2).i32(Http.getInt(q, "to")).i32(Http.getInt(q, "tile")));
        } else {
            return Http.Reply.notFound("/operator/" + action);
        }
        Servers.log("operator", done);
        return new Http.Reply(200, "text/plain; charset=utf-8", (done + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Puts the message with the next socket reply of every session in the world. */
    private static String push(Packets.Msg message) {
        int n = 0;
        for (Accounts.Session s : Accounts.playing()) {
            synchronized (s) {
                s.pending.add(message);
            }
            n++;
        }
        return message.id + " to " + n + " in the world";
    }

    /** The query comes %-decoded already (Http.query); curl --data-urlencode writes a space as '+'. */
    private static String decode(Map<String, String> q, String key) {
        return Http.get(q, key).replace('+', ' ');
    }

    /**
     * Logs whether d= matches the client's checksum of the query before it: CRC-32 (reflected,
     * 0xEDB88320) started at 0xEFEFEFEF, inverted, as a signed decimal. Nothing is refused.
     */
    private static void checkSum(Map<String, String> q, String... keys) {
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(text.length() == 0 ? "" : "&").append(key).append('=').append(Http.get(q, key));
        }
        int crc = 0xEFEFEFEF;
        for (byte b : text.toString().getBytes(StandardCharsets.UTF_8)) {
            crc ^= b & 255;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xEDB88320 : crc >>> 1;
            }
        }
        String expected = String.valueOf(~crc);
        Servers.log("game-http", "d=" + Http.get(q, "d") + (expected.equals(Http.get(q, "d")) ? " matches" : " differs from " + expected));
    }
}
