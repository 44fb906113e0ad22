package standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the game server's socket (the "host:port" that 9950 and 1017 hand out): the
 * framing of NetworkClient for real, in lock-step (one reply frame per client frame), and a
 * small conversation: role list 1020, create 1012, delete 1013 / undelete 1024, enter the world
 * 1011 with a plain player on map startMap, then in the world: moves 1005 (kept as the role's
 * position, shown to the others on the map), chat between the players, logout 1007, NPC script
 * 8302, the social side (Social), the field (Field: the map entered, the ground item, battle,
 * revive, quests), the items (Items: bag, use, equip, status page), shops (Shop), trade between
 * players (Trade), and a keep-alive so the client's idle timeout never fires. Other ids are logged and left unanswered,
 * and so is a world message from a session with no character in the world.
 *
 * Client frame: u8 'K' (or 'H'), u8 flag, i16 n, token[n] (UTF-8), i16 m, body[m]:
 * u8 count, count x {i16 length, message}; a message is i16 id + fields.
 * Reply frame: see Packets.frame.
 */
public final class GameSocket {
    public static final String SERVER_NAME = "Тест";
    /** Where a new character stands: the map id of 1011 and its position. */
    public static int startMap = 1;
    public static int startX = 48;
    public static int startY = 48;
    /** A keep-alive message goes out when the world has heard nothing for this long. */
    static final long KEEP_ALIVE_MS = 20000;
    /** Every message that reached the socket (i16 id + fields), in order, for tests in this JVM. */
    public static final List<byte[]> RECEIVED = java.util.Collections.synchronizedList(new ArrayList<byte[]>());

    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    GameSocket(int port) throws IOException {
        server = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        Servers.log("socket", "listening on 127.0.0.1:" + server.getLocalPort());
        Thread accept = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "standin-socket-accept");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                }, "standin-socket-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        Servers.log("socket", "connected from port " + s.getPort());
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int header;
                try {
                    header = in.readUnsignedByte();
                } catch (EOFException e) {
                    break;
                }
                int flag = in.readUnsignedByte();
                byte[] token = new byte[in.readUnsignedShort()];
                in.readFully(token);
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                List<Packets.Msg> reply = answer((char) header, flag, new String(token, StandardCharsets.UTF_8), body);
                out.write(Packets.frame(reply));
                out.flush();
            }
        } catch (IOException e) {
            if (!server.isClosed()) {
                Servers.log("socket", "connection from port " + s.getPort() + ": " + e);
            }
        } finally {
            clients.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
            Servers.log("socket", "closed port " + s.getPort());
        }
    }

    private List<Packets.Msg> answer(char header, int flag, String token, byte[] body) throws IOException {
        List<Packets.Msg> reply = new ArrayList<Packets.Msg>();
        Accounts.Session session = Accounts.session(token);
        DataInputStream frame = new DataInputStream(new ByteArrayInputStream(body));
        int count = frame.readUnsignedByte();
        boolean wasInWorld = session != null && session.inWorld;
        if (session != null) {
            session.lastFrame = System.currentTimeMillis();
            if (session.inWorld && session.role != null) {
                session.role.left = session.lastFrame;       // its time away runs from its last frame in the world (Offline)
            }
        }
        for (int i = 0; i < count; i++) {
            byte[] message = new byte[frame.readUnsignedShort()];
            frame.readFully(message);
            DataInputStream m = new DataInputStream(new ByteArrayInputStream(message));
            int id = m.readShort();
            RECEIVED.add(message);
            Servers.log("socket", header + " flag " + flag + " token " + token + ": " + id + " (" + message.length + " bytes)");
            try {
                handle(session, id, m, reply);
            } catch (IOException e) {
                Servers.log("socket", "message " + id + " too short: " + e);
            }
        }
        if (session != null && session.inWorld && wasInWorld) {
            // pushes ride on the replies of frames sent in the world, never on the 1011 reply
            synchronized (session) {
                reply.addAll(session.pending);
                Social.announce(session, reply);
                Field.tick(session, reply);
                session.pending.clear();
                long now = System.currentTimeMillis();
                if (reply.isEmpty() && now - session.lastSent > KEEP_ALIVE_MS) {
                    reply.add(new Packets.Msg(2104).i32(-1));             // "player -1 left": no effect
                }
                if (!reply.isEmpty()) {
                    session.lastSent = now;
                }
            }
        }
        Servers.log("socket", "reply " + reply);
        return reply;
    }

    private void handle(Accounts.Session s, int id, DataInputStream m, List<Packets.Msg> reply) throws IOException {
        if (s == null) {
            Servers.log("socket", "no session for this token; " + id + " left unanswered");
            if (id == 1020 || id == 1011 || id == 1012) {
                reply.add(Packets.Msg.error(id, 1, "Сессия не найдена, войдите снова."));
            }
            return;
        }
        if (!s.inWorld && id != 1020 && id != 1012 && id != 1013 && id != 1024 && id != 1011) {
            Servers.log("socket", "no character in the world; " + id + " left unanswered");
            return;
        }
        switch (id) {
        case 1020: {                                          // u8 platform -> role list
            m.readUnsignedByte();
            Packets.Msg list = new Packets.Msg(1020).i8(s.account.roles.size());
            for (Accounts.Role r : s.account.roles) {
                list.utf(r.name).i8(r.level).i8(r.gender).i8(0).i8(r.profession).i8(0);
                list.i8(r.profession).i8(0).i8(0).i8(0).i8(0).i8(0).i8(0).i8(0);   // 8 equipment looks
                list.i8(0).i8(0).i8(0).i8(0).i8(0).i8(0).i8(0).i8(0);              // 8 item looks
                list.i8(r.deleteDays);
            }
            reply.add(list);
            break;
        }
        case 1012: {                                          // UTF nick, i8 class, i8 gender, i8 0
            String name = m.readUTF().trim();
            int profession = m.readByte();
            int gender = m.readByte();
            if (s.account.roles.size() >= 2) {
                reply.add(Packets.Msg.error(1012, 1, "Нет свободного места."));
            } else if (name.length() == 0 || Accounts.roleNameTaken(name)) {
                reply.add(Packets.Msg.error(1012, 1, "Имя " + name + " занято."));
            } else {
                Accounts.addRole(s.account, name, profession, gender);
                reply.add(new Packets.Msg(1012));
            }
            break;
        }
        case 1013: {                                          // UTF "", UTF role -> deleted in 3 days
            m.readUTF();
            Accounts.Role r = Accounts.role(s.account, m.readUTF());
            if (r == null) {
                reply.add(Packets.Msg.error(1013, 1, "Персонаж не найден."));
            } else {
                r.deleteDays = 3;
                reply.add(new Packets.Msg(1013).utf("Персонаж будет удалён через 3 дня."));
            }
            break;
        }
        case 1024: {                                          // UTF role -> deletion cancelled
            Accounts.Role r = Accounts.role(s.account, m.readUTF());
            if (r == null) {
                reply.add(Packets.Msg.error(1024, 1, "Персонаж не найден."));
            } else {
                r.deleteDays = -1;
                reply.add(new Packets.Msg(1024).utf("Удаление отменено."));
            }
            break;
        }
        case 1011: {                                          // UTF account, UTF role, i8, i8, i16 w, i16 h, i8
            m.readUTF();
            Accounts.Role r = Accounts.role(s.account, m.readUTF());
            if (r == null) {
                reply.add(Packets.Msg.error(1011, 1, "Персонаж не найден."));
                break;
            }
            reply.add(World.enter(s, r));
            r.stall.clear();                                  // the client enters without a stall
            synchronized (s) {
                s.role = r;
                s.inWorld = true;
                s.pending.clear();
                s.pending.addAll(World.arrival(s));
                s.lastSent = System.currentTimeMillis();
            }
            break;
        }
        case 1005: {                                          // i32 packedX, i32 packedY, u8 state
            if (s.role != null) {
                int packedX = m.readInt();
                int packedY = m.readInt();
                int state = m.readUnsignedByte();
                s.role.x = World.pathEnd(packedX);
                s.role.y = World.pathEnd(packedY);
                Servers.log("socket", s.role.name + " at " + s.role.x + "," + s.role.y + " state " + state);
                Field.moved(s, packedX, packedY, state);
            }
            break;
        }
        case 1007: {                                          // logout: UTF names, i8, i32 map, i16 x, i16 y, ...
            m.readUTF();
            m.readByte();
            if (s.role != null) {
                s.role.map = m.readInt();
                s.role.x = m.readShort();
                s.role.y = m.readShort();
            }
            synchronized (s) {
                s.inWorld = false;
                s.pending.clear();
            }
            reply.add(new Packets.Msg(1007));
            break;
        }
        case 3002:                                            // chat line -> to the others on its channel (Social)
            Social.chat(s, m, reply);
            break;
        case 8302: {                                          // UTF script -> the merchant's shop, else nothing to run, done
            String script = m.readUTF();
            Servers.log("socket", "script " + script);
            if (script.trim().equals(Shop.MERCHANT_SCRIPT)) {
                Shop.merchant(s.role, -1, -1, -1, reply);
            } else {
                reply.add(new Packets.Msg(8303));
            }
            break;
        }
        case 5441:                                            // the field (Field): quest, items, battle
            Field.acceptQuest(s.role, m, reply);
            break;
        case 5442:
            Field.handIn(s.role, m, reply);
            break;
        case 2008:                                            // text pages (Field): the state, the quests
            reply.add(Field.page(s.role, m));
            break;
        case 4005:
            Field.pickUp(s.role, m, reply);
            break;
        case 2007:                                            // the smith's lists (Shop), else the bag (Items)
            if (!Shop.smith(s.role, m, reply)) {
                Items.bag(s.role, m, reply);
            }
            break;
        case 4014:                                            // the smith's repair (Shop)
            Shop.repair(s.role, m, reply);
            break;
        case 4202:                                            // kind 41 accepts a guild invitation (Social), else an item (Items)
            if (!Social.invitationAccepted(s, m, reply)) {
                Items.act(s.role, m, reply);
            }
            break;
        case 1015:
            reply.add(Items.status(s.role));
            break;
        case 4215:                                            // a bag slot moved (Items)
            reply.add(Items.move(s.role, m));
            break;
        case 2006:                                            // a character's portrait (Portrait)
            reply.add(Portrait.answer(m));
            break;
        case 8301:
            Field.act(s, m, reply);
            break;
        case 4013:
            reply.add(Field.revive(s.role, m));
            break;
        case 2004:                                            // friends / blocked, requests, team, guild
        case 3003:
        case 1006:
        case 3005:
        case 3502:
        case 3505:
        case 3702:
        case 3706:
        case 3716:
        case 2013:
        case 3006:
        case 3707:
        case 8402:
        case 8401:
        case 2012:
        case 3500:
        case 3503:
        case 3507:
        case 3703:
        case 3709:
        case 3710:
            Social.handle(s, id, m, reply);
            break;
        case 1018:                                            // a guest registers in the world
            reply.add(Registration.register(s, m));
            break;
        case 6708:                                            // nickname change
            reply.add(Registration.rename(s, m));
            break;
        case 2009:                                            // function list / the mall (Shop)
            Shop.list(s, m, reply);
            break;
        case 6702:                                            // mall goods of a category
            reply.add(Shop.goods(m));
            break;
        case 6703:                                            // mall purchase
            reply.add(Shop.buy(s, m));
            break;
        case 6704:                                            // mall item description
            reply.add(Shop.describe(m));
            break;
        case 6781:                                            // stall, exchange, arena, offer (Trade)
        case 6782:
        case 6784:
        case 6800:
        case 6801:
        case 6803:
        case 6804:
        case 4216:
            Trade.handle(s, id, m, reply);
            break;
        case 1023:                                            // the offline-experience offer taken (Offline)
            Offline.take(s.role, reply);
            break;
        case 2002:                                            // status: nothing to answer, but the repair's pick (Shop)
            Shop.repairPick(s.role, m, reply);
            break;
        default:
            Servers.log("socket", "id " + id + " is not handled by the stand-in");
        }
    }
}
