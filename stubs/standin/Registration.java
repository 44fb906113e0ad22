package standin;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stands in for the game server's registration inside the world: a guest's account gets a login
 * and password (1018) and the character the nickname asked for, or, when another character has
 * that name, keeps its own and is asked for another (pendingKind 1, then 6708).
 */
final class Registration {
    private Registration() {
    }

    /** 1018: UTF login, UTF password, UTF nickname, UTF phone, UTF device, UTF code -> UTF notice, UTF name, i8 pendingKind. */
    static Packets.Msg register(Accounts.Session s, DataInputStream m) throws IOException {
        String login = m.readUTF().trim();
        String password = m.readUTF().trim();
        String nickname = m.readUTF().trim();
        if (s.role == null || !s.account.name.startsWith("guest")) {
            return Packets.Msg.error(1018, 1, "Аккаунт уже зарегистрирован.");
        }
        if (!Accounts.rename(s.account, login)) {
            return Packets.Msg.error(1018, 1, "Логин занят.&" + login);    // "text&prefill"
        }
        s.account.password = password;
        if (!nickname.equals(s.role.name) && Accounts.roleNameTaken(nickname)) {
            return new Packets.Msg(1018).utf("注册成功!昵称" + nickname + "已被使用,请按返回键修改昵称.").utf(s.role.name).i8(1);
        }
        s.role.name = nickname;
        return new Packets.Msg(1018).utf("注册成功!").utf(nickname).i8(2);
    }

    /** 6708: i16 server, UTF old name, UTF new name -> UTF message, UTF new name. */
    static Packets.Msg rename(Accounts.Session s, DataInputStream m) throws IOException {
        m.readShort();
        m.readUTF();
        String name = m.readUTF().trim();
        if (s.role == null || Accounts.roleNameTaken(name)) {
            return Packets.Msg.error(6708, 1, "昵称" + name + "已被使用.");
        }
        s.role.name = name;
        return new Packets.Msg(6708).utf("昵称已改为" + name + ".").utf(name);
    }
}
