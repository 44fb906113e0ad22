package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Stands in for the game servers' message writer: one message of the client's packet list
 * (i16 id, i8 type 0 ok / 1 error, i16 length, body), the packet list itself (i16 count,
 * messages), the HTTP reply body ('M', i16 length, list) and the socket reply frame
 * ('M', u8 compressed, i16 length, list or Codec data). Bodies are built from fields.
 */
public final class Packets {
    /** Lists longer than this go out compressed (when that makes them shorter). */
    static final int COMPRESS_OVER = 200;

    private Packets() {
    }

    /** One message; the field writers return this so a body reads as a chain of its fields. */
    public static final class Msg {
        public final int id;
        public final int type;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        public Msg(int id) {
            this(id, 0);
        }

        private Msg(int id, int type) {
            this.id = id;
            this.type = type;
        }

        /** An error reply: type 1, body i8 code, UTF text (GameMenu/GameView read this header). */
        public static Msg error(int id, int code, String text) {
            return new Msg(id, 1).i8(code).utf(text);
        }

        public Msg i8(int v) {
            try { out.writeByte(v); } catch (IOException e) { throw new IllegalStateException(e); }
            return this;
        }

        public Msg i16(int v) {
            try { out.writeShort(v); } catch (IOException e) { throw new IllegalStateException(e); }
            return this;
        }

        public Msg i32(int v) {
            try { out.writeInt(v); } catch (IOException e) { throw new IllegalStateException(e); }
            return this;
        }

        public Msg i64(long v) {
            try { out.writeLong(v); } catch (IOException e) { throw new IllegalStateException(e); }
            return this;
        }

        public Msg utf(String v) {
            try { out.writeUTF(v); } catch (IOException e) { throw new IllegalStateException(e); }
            return this;
        }

        public Msg bytes(byte[] v) {
            bytes.write(v, 0, v.length);
            return this;
        }

        /** The client skips a message of length 0, so an empty body goes out as one 0 byte. */
        public byte[] body() {
            return bytes.size() == 0 ? new byte[1] : bytes.toByteArray();
        }

        public String toString() {
            return id + (type == 1 ? "(error)" : "") + "[" + body().length + "]";
        }
    }

    /** i16 count, then per message i16 id, i8 type, i16 length, body. */
    public static byte[] list(List<Msg> messages) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(messages.size());
            for (Msg m : messages) {
                byte[] body = m.body();
                out.writeShort(m.id);
                out.writeByte(m.type);
                out.writeShort(body.length);
                out.write(body);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** The body of an HTTP reply that PollThread reads: 'M', i16 length, packet list. */
    public static byte[] httpBody(List<Msg> messages) {
        byte[] list = list(messages);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write('M');
        bytes.write(list.length >>> 8);
        bytes.write(list.length);
        bytes.write(list, 0, list.length);
        return bytes.toByteArray();
    }

    /**
     * The socket reply frame NetworkClient.run reads: 'M', u8 compressed, i16 length, data. No
     * message gives the empty reply 4D 00 00 00. A list over COMPRESS_OVER bytes is sent in the
     * Codec format with the compressed byte 1.
     */
    public static byte[] frame(List<Msg> messages) {
        byte[] data = messages.isEmpty() ? new byte[0] : list(messages);
        int compressed = 0;
        if (data.length > COMPRESS_OVER) {
            byte[] packed = Codec.encode(data);
            if (packed.length < data.length) {
                data = packed;
                compressed = 1;
            }
        }
        if (data.length > 32767) {
            throw new IllegalStateException("reply of " + data.length + " bytes does not fit one frame");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write('M');
        bytes.write(compressed);
        bytes.write(data.length >>> 8);
        bytes.write(data.length);
        bytes.write(data, 0, data.length);
        return bytes.toByteArray();
    }
}
