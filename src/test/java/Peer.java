import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.Servers;

/**
 * A second player for the tests, where the one phone of a JVM can't be two: a guest that logs in
 * over the stand-ins' HTTP side (1017) and enters the world over their socket (1011), then sends
 * messages in the client's frames and keeps every message the stand-in answers.
 */
public final class Peer {
    /** one message of a reply: id, type (0 ok, 1 error) and body */
    public static final class Msg {
        public final int id, type;
        public final byte[] body;

        Msg(int id, int type, byte[] body) {
            this.id = id;
            this.type = type;
            this.body = body;
        }

        public DataInputStream in() {
            return new DataInputStream(new ByteArrayInputStream(body));
        }
    }

    public final String name, token;
    /** everything the stand-in has answered so far, in order */
    public final List<Msg> received = new ArrayList<Msg>();
    private final Socket socket;

    /** a guest of that class and gender, in the world */
    public Peer(int profession, int gender) throws IOException {
        URL url = new URL("http://127.0.0.1:" + Servers.gameHttpPort() + "/game/guest?a=1&b=" + gender + "&c=" + profession
                + "&e=20&f=3&d=0");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        DataInputStream in = new DataInputStream(c.getInputStream());
        in.readUnsignedByte();                                        // 'M'
        in.readUnsignedShort();
        List<Msg> login = new ArrayList<Msg>();
        read(in, login);
        DataInputStream r = login.get(0).in();
        name = r.readUTF();
        token = r.readUTF();
        String[] address = r.readUTF().split(":");
        r.readUTF();
        r.readUTF();
        String account = r.readUTF();
        socket = new Socket(address[0], Integer.parseInt(address[1]));
        ByteArrayOutputStream enter = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(enter);
        out.writeUTF(account);
        out.writeUTF(name);
        out.writeByte(profession);
        out.writeByte(gender);
        out.writeShort(176);
        out.writeShort(208);
        out.writeByte(0);
        send(1011, enter.toByteArray());
    }

    /** sends one message (id + body) in a frame and returns the reply's messages */
    public synchronized List<Msg> send(int id, byte[] body) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        byte[] t = token.getBytes("UTF-8");
        out.writeByte('K');
        out.writeByte(0);
        out.writeShort(t.length);
        out.write(t);
        out.writeShort(1 + 2 + 2 + body.length);
        out.writeByte(1);
        out.writeShort(2 + body.length);
        out.writeShort(id);
        out.write(body);
        socket.getOutputStream().write(frame.toByteArray());
        socket.getOutputStream().flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        in.readUnsignedByte();                                        // 'M'
        boolean compressed = in.readUnsignedByte() == 1;
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        if (compressed) {
            data = PayloadCodec.decode(data);
        }
        List<Msg> reply = new ArrayList<Msg>();
        if (data.length > 0) {
            read(new DataInputStream(new ByteArrayInputStream(data)), reply);
        }
        received.addAll(reply);
        return reply;
    }

    /** an empty frame (the status message 2002 with nothing in it): fetches what waits for this player */
    public List<Msg> poll() throws IOException {
        return send(2002, new byte[0]);
    }

    /** the last message of that id received, polling until it comes */
    public Msg await(int id) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (int j = received.size() - 1; j >= 0; j--) {
                if (received.get(j).id == id) {
                    return received.remove(j);
                }
            }
            poll();
            Thread.sleep(100);
        }
        throw new AssertionError("message " + id + " did not reach " + name);
    }

    public void close() throws IOException {
        socket.close();
    }

    private static void read(DataInputStream in, List<Msg> into) throws IOException {
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            int id = in.readShort();
            int type = in.readByte();
            byte[] body = new byte[in.readShort()];
            in.readFully(body);
            into.add(new Msg(id, type, body));
        }
    }

    /** a message body from fields: Integer as i32, Short as i16, Byte as i8, Long as i64, String as UTF */
    public static byte[] body(Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object f : fields) {
            if (f instanceof Integer) {
                out.writeInt((Integer) f);
            } else if (f instanceof Short) {
                out.writeShort((Short) f);
            } else if (f instanceof Byte) {
                out.writeByte((Byte) f);
            } else if (f instanceof Long) {
                out.writeLong((Long) f);
            } else {
                out.writeUTF((String) f);
            }
        }
        return bytes.toByteArray();
    }
}
