package standin;

import java.util.Map;

/**
 * Stands in for the game's account web service (the client's Menu-Server setting, built in as
 * 203.0.113.61:8180): GET /ChaosUC/login and the route probe
 * /ChaosUC/a. Replies are PollThread's 'M' packet lists carrying message 1003.
 */
final class AccountService implements Http.Service {

    public Http.Reply answer(String method, String path, Map<String, String> q) {
        if (path.endsWith("/a")) {
            return Http.Reply.packets();                          // probe: any HTTP 200
        }
        if (!path.equals("/ChaosUC/login")) {
            return Http.Reply.notFound(path);
        }
        String name = Http.get(q, "a").trim();
        String password = Http.get(q, "c").trim();
        Accounts.Account account = Accounts.find(name);
        switch (Http.getInt(q, "b")) {
        case 0:                                                   // password login
            if (account == null) {
                // A stand-in convenience: an unknown account is signed up by its first login.
                account = Accounts.create(name, password);
                Servers.log("account", "new account " + name + " by its first login");
            } else if (!account.password.equals(password)) {
                return Http.Reply.packets(Packets.Msg.error(1003, 2, "Неверный пароль."));
            }
            if (account.mustRename) {
                return Http.Reply.packets(Packets.Msg.error(1003, 100, "Смените логин."));
            }
            return Http.Reply.packets(new Packets.Msg(1003).utf(Accounts.open(account).token));
        case 4:                                                   // rename the account to d
            if (account == null || !account.password.equals(password)) {
                return Http.Reply.packets(Packets.Msg.error(1003, 2, "Неверный логин или пароль."));
            }
            String newName = Http.get(q, "d").trim();
            if (!newName.matches("[0-9A-Za-z_]{4,16}")) {             // the phone's login rule (GameCanvas.isLoginValid)
                return Http.Reply.packets(Packets.Msg.error(1003, 3, "Логин: от 4 до 16 латинских букв, цифр или _."));
            }
            if (!Accounts.rename(account, newName)) {
                return Http.Reply.packets(Packets.Msg.error(1003, 3, "Логин " + newName + " занят."));
            }
            account.mustRename = false;
            return Http.Reply.packets(Packets.Msg.error(1003, 102, "Логин изменён на " + newName + "."));
        default:
            return Http.Reply.packets(Packets.Msg.error(1003, 3, "Неизвестный запрос."));
        }
    }
}
