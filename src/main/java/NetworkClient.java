/*
 * Connects the game to its servers in two ways: short HTTP requests run on PollThread workers
 * (guest login, registration, server list, route probes), and a long-lived socket loop in run()
 * that sends queued messages and reads replies. Any thread adds a message with enqueue to the
 * shared static outQueue. On each pass, buildPacket drains up to 127 messages into one frame,
 * prefixed by a header byte, the server type and the session token. The loop then reads back a
 * marker, a compression flag and a length, and handlePackets splits the body into id, type and
 * body streams for GameCanvas.handleMessage. start() launches the loop once, and setAddress closes
 * any open socket so the next pass reopens it on the new host. login() is a separate blocking
 * sign-in over HTTP that fills userId and userKey.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class NetworkClient implements Runnable {
    private final GameCanvas canvas;
    Thread    socketThread;
    /**
     * Counts consecutive socket round trips that finished within 100 ms of the pass starting; any
     * slower one resets it to 0.
     */
    static int fastResponseCount;
    Thread    requestThread;
    Thread    proxyProbe;
    Thread    directProbe;
    /**
     * Set when opening the socket throws and never cleared here; buildPacket uses it to choose
     * fallbackHeader over normalHeader.
     */
    private  boolean  socketFailed;
    /**
     * Raw text of the last sign-in reply, held only while login() parses it and cleared after a
     * full parse.
     */
    private static String loginResponse;
    static String userId;
    static String userKey;
    private static String loginResult;
    /**
     * PollThread reads 0 as going through the proxy host and 1 as connecting straight to the
     * target.
     */
    private byte connectionMode;
    private String path;
    private  String  host;
    static int playerId;
    static String sessionToken;
    private SocketConnection socket;
    private DataOutputStream output;
    private DataInputStream  input;
    /**
     * Filled on the first crc32 call and reused afterwards.
     */
    private static int[]     crcTable;
    public byte serverType;
    private static byte[]    normalHeader;
    private static byte[]    fallbackHeader;
    /**
     * Milliseconds the socket loop waits between passes: 500 when GameCanvas.deviceType is 2 and
     * 100 otherwise, fixed at class load.
     */
    private static int pollInterval;
    /**
     * Shared between the game threads that call enqueue and the socket loop in buildPacket; both
     * lock on the Vector itself.
     */
    private static Vector    outQueue;

    public NetworkClient(GameCanvas canvas, String path, String address, byte mode) {
        this.canvas = canvas;
        this.path = path;
        this.connectionMode = mode;
        this.setAddress(address);
    }

    public final void setAddress(String address) {
        this.host = address;
        this.closeSocket();
    }

    public final void setConnectionMode(int mode) {
        this.connectionMode = (byte) mode;
    }

    public static void setPlayerId(int id) {
        playerId = id;
    }

    /**
     * Starts the socket loop at most once, and run() keeps looping only while socketThread still
     * refers to the running thread and the canvas is not exiting.
     */
    public final void start() {
        if (this.socketThread == null) {
            this.socketThread = new Thread(this);
            this.socketThread.start();
        }
    }

    /**
     * Values go into the query unescaped; with channel "x", gender 1 and role class 2 the query is
     * "a=x&b=1&c=2&e=20&f=3", and "&d=" plus the signed CRC of its UTF-8 bytes is appended after
     * it.
     */
    public final void guestLogin(String channel, int gender, int roleClass) {
        String url = setting("Game-Server", "203.0.113.10:8180") + "/game" + "/guest?";
        String query = "a=" + channel;
        query = query + "&b=" + gender;
        query = query + "&c=" + roleClass;
        query = query + "&e=" + 20;
        query = query + "&f=" + 3;
        // The checksum covers only the query parameters.
        byte[] bytes = encodeUtf8(query);
        int  checksum = crc32(bytes, 0, bytes.length);
        url = url + query + "&d=" + checksum;
        this.sendRequest(url);
    }

    public final void register(String account, String password, String phone, String deviceId, String referralCode) {
        String url = setting("Game-Server", "203.0.113.10:8180") + "/game" + "/regist?";
        String query = "a=" + account;
        query = query + "&b=" + password;
        query = query + "&c=" + deviceId;
        query = query + "&m=" + phone;
        query = query + "&n=" + 3;
        query = query + "&r=" + referralCode;
        // The checksum here is taken over the platform default encoding rather than encodeUtf8;
        // for ASCII values both give the same bytes and the same "&d=" value.
        byte[] bytes = query.getBytes();
        int  checksum = crc32(bytes, 0, bytes.length);
        url = url + query + "&d=" + checksum;
        this.sendRequest(url);
    }

    public final void requestServerList() {
        String url = setting("Game-Server", "203.0.113.10:8180") + "/game" + "/list?";
        url = url + "a=" + 20;
        this.sendRequest(url);
    }

    /**
     * Builds one queued message: the short 9550, the account name, the server id byte and the
     * text, the strings in writeUTF form. It is sent with the next socket frame, and an encoding
     * failure drops it without notice.
     */
    public final void sendMessage(String text) {
        try {
            ByteArrayOutputStream buffer;
            DataOutputStream out;
            (out = new DataOutputStream(buffer = new ByteArrayOutputStream()))
                    .writeShort(9550);
            out.writeUTF(GameCanvas.accountName);
            out.writeByte(this.canvas.serverId);
            out.writeUTF(text);
            enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Each call starts a new PollThread that retries until it gets a reply; requestThread only
     * remembers the most recent one.
     */
    public final void sendRequest(String url) {
        this.requestThread = new PollThread(this, this.connectionMode, false, url);
        this.requestThread.start();
    }

    /**
     * Both routes are probed at once, and each probe that gets HTTP 200 sets the menu screen's
     * connection mode, so when both succeed the one finishing last decides. The direct probe is
     * skipped when GameCanvas.proxyOnly is set.
     */
    final void probeRoutes() {
        this.proxyProbe = new PollThread(this, (byte) 0, true, this.host + this.path);
        this.proxyProbe.start();
        if (!GameCanvas.proxyOnly) {
            this.directProbe = new PollThread(this, (byte) 1, true, this.host + this.path);
            this.directProbe.start();
        }
    }

    /**
     * Does nothing while a socket is open. On a failed open it leaves socket null and sets
     * socketFailed, so run() skips that pass and tries again on the next.
     */
    private synchronized void openSocket() throws IOException {
        if (this.socket == null) {
            try {
                this.socket = (SocketConnection) Connector
                        .open("socket://" + this.host, Connector.READ_WRITE, false);
                this.socket.getAddress();
            } catch (Exception ex) {
                this.socket = null;
                this.socketFailed = true;
                return;
            }

            this.socket.setSocketOption(SocketConnection.KEEPALIVE, 0);
            this.socket.setSocketOption(SocketConnection.DELAY, 10);
            this.socket.setSocketOption(SocketConnection.LINGER, 5);
            this.output = this.socket.openDataOutputStream();
            this.input = this.socket.openDataInputStream();
        }
    }

    /**
     * Each reference is set to null after closing so that openSocket opens a fresh connection next
     * time.
     */
    private synchronized void closeSocket() {
        try {
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }

            if (this.input != null) {
                this.input.close();
                this.input = null;
            }

            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Each pass waits, drives the tracker, opens the socket if needed, sends one frame built from
     * the queue and reads exactly one reply frame. A pass with nothing queued sends and reads
     * nothing.
     */
    public final void run() {
        byte[] packet = null;
        int    tick = 0;

        while (Thread.currentThread() == this.socketThread && !this.canvas.exiting) {
            ++tick;
            // Wrapping to 0 keeps tick non-negative so the modulo checks below stay meaningful.
            if (tick == Integer.MAX_VALUE) {
                tick = 0;
            }

            try {
                synchronized (this) {
                    // A notify on this client ends the wait early.
                    this.wait(pollInterval);
                }

                Thread.yield();
                if (this.canvas.tracker != null) {
                    this.canvas.tracker.sendPath();
                    // The status takes precedence over the heartbeat: at tick 36, which both 12
                    // and 9 divide, only sendStatus runs, and the next heartbeat comes at tick 45.
                    if (tick % 12 == 0) {
                        this.canvas.tracker.sendStatus(false);
                    } else if (this.canvas.keepAlive && tick % 9 == 0) {
                        this.canvas.tracker.sendHeartbeat();
                    }
                }

                // The timer starts before openSocket, so time spent reconnecting counts against a
                // fast response.
                long    startTime = System.currentTimeMillis();
                this.openSocket();
                if (this.socket == null || (packet = this.buildPacket()) == null) {
                    continue;
                }

                synchronized (this.output) {
                    if (this.output == null) {
                        continue;
                    }
                    this.output.write(packet);
                    this.output.flush();
                }

                // A reply frame is the marker byte 77, a byte that is 1 when the body is
                // compressed, a short body length and the body. A wrong marker or a length below 1
                // ends the pass without reading the body.
                synchronized (this.input) {
                    if (this.input != null) {
                        byte marker = this.input.readByte();
                        if (marker != 77) {
                            continue;
                        }

                        boolean compressed = this.input.readByte() == 1;
                        short   length;
                        if ((length = this.input.readShort()) < 1)
                            continue;
                        byte[] data = new byte[length];

                        int  read;
                        // A single read may return fewer bytes than asked for, so reading repeats
                        // until the whole body is in.
                        for (int offset = 0; offset - data.length != 0; offset += read) {
                            read = this.input.read(data,
                                    offset, data.length - offset);
                        }

                        if (compressed) {
                            data = PayloadCodec.decode(data);
                        }

                        // A pass started at t and answered at t+60 ms raises the count by one,
                        // while an answer at t+150 ms sets it back to 0.
                        fastResponseCount = System.currentTimeMillis() - startTime < 100L ? fastResponseCount + 1
                                : 0;
                        this.handlePackets(data);
                        continue;
                    }
                }
            } catch (Exception ex) {
                // Any I/O error drops the socket so that the next pass reconnects.
                this.closeSocket();
            }
        }

    }

    /**
     * Parses a body shared by the socket loop and PollThread: a short message count, then for each
     * message a short id, a type byte, a short length and that many bytes. Messages with length 0
     * or less are not passed on, and an exception inside one message is swallowed so the loop goes
     * on to the next.
     */
    final void handlePackets(byte[] data) {
        try {
            DataInputStream stream;
            short count;
            if ((count = (stream = new DataInputStream(
                    new ByteArrayInputStream(data))).readShort()) > 0) {
                for (int index = 0; index < count; ++index) {
                    try {
                        short id = stream.readShort();
                        byte  type = stream.readByte();
                        short length;
                        if ((length = stream.readShort()) > 0) {
                            byte[] body = new byte[length];
                            stream.readFully(body);
                            DataInputStream bodyStream = new DataInputStream(
                                    new ByteArrayInputStream(body));
                            this.canvas.handleMessage(id, type, bodyStream);
                            bodyStream.close();
                        }
                    } catch (Exception ex) {

                    }
                }

                stream.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns null when nothing is queued or on an error, and run() then skips sending. The frame
     * is the header byte, the serverType byte, the session token with its short length, then a
     * short length and a body made of a count byte and each message with its own short length.
     */
    private byte[] buildPacket() {
        try {
            byte[][] pending = null;
            synchronized (outQueue) {
                if (outQueue.size() <= 0) {
                    return null;
                }

                // All queued messages are copied, but only the first 127 are removed; with 130
                // queued, 127 go out now and 3 stay for the next pass.
                pending = new byte[outQueue.size()][];
                outQueue.copyInto(pending);
                // A frame carries at most 127 messages; the rest wait for the next one.
                for (int index = Math.min(pending.length, 127); index > 0; --index) {
                    outQueue.removeElementAt(0);
                }
            }

            int count;
            // The cap matches the number removed above, so a message is never sent twice or lost.
            if ((count = pending.length) > 127) {
                count = 127;
            }

            ByteArrayOutputStream buffer;
            DataOutputStream      out;
            (out = new DataOutputStream(buffer = new ByteArrayOutputStream()))
                    .writeByte(count);

            for (int index = 0; index < count; ++index) {
                byte[] message;
                out.writeShort((message = pending[index]).length);
                out.write(message);
            }

            byte[] body = buffer.toByteArray();
            out.close();
            // The header byte tells whether the socket could be opened.
            (out = new DataOutputStream(buffer = new ByteArrayOutputStream()))
                    .write(!this.socketFailed ? normalHeader : fallbackHeader);
            byte[] token = encodeUtf8(sessionToken);
            out.writeByte(this.serverType);
            out.writeShort(token.length);
            out.write(token);
            out.writeShort(body.length);
            out.write(body);
            out.close();

            return buffer.toByteArray();
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Encodes each char on its own: codes 0 to 127 take one byte, 128 to 2047 two bytes and 2048
     * to 65535 three bytes. For example 'é' (233) becomes 195 (233>>>6 is 3, or 192) and 169
     * (233&63 is 41, or 128). Returns null only if writing fails.
     */
    private static byte[] encodeUtf8(String text) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            int length = text.length();

            for (int index = 0; index < length; ++index) {
                int code;
                char ch = text.charAt(index);
                if ((code = 0 | ch & '\uffff') >= 0 && code < 128) {
                    buffer.write((byte) code);
                } else if (code > 127 && code < 2048) {
                    buffer.write((byte) (code >>> 6 & 31 | 192));
                    buffer.write((byte) (code & 63 | 128));
                } else if (code > 2047 && code < 65536) {
                    buffer.write((byte) (code >>> 12 & 15 | 224));
                    buffer.write((byte) (code >>> 6 & 63 | 128));
                    buffer.write((byte) (code & 63 | 128));
                } else if (code > '\uffff' && code < 1048575) {
                    buffer.write((byte) (code >>> 18 & 7 | 240));
                    buffer.write((byte) (code >>> 12 & 63 | 128));
                    buffer.write((byte) (code >>> 6 & 63 | 128));
                    buffer.write((byte) (code & 63 | 128));
                }
            }

            buffer.flush();
            return buffer.toByteArray();
        } catch (Exception ex) {

        }
        return null;
    }

    // Percent-encodes a query value (its UTF-8 bytes), so that '&', '=', a space and the like stay in it.
    static String encodeUrl(String text) {
        byte[] bytes = encodeUtf8(text);
        StringBuffer buffer = new StringBuffer();

        for (int index = 0; index < bytes.length; ++index) {
            int code = bytes[index] & 255;
            // Only ASCII digits, letters and underscore are kept, and every other byte becomes %XX
            // in upper-case hex, so "a b&" becomes "a%20b%26".
            if (code >= 48 && code <= 57 || code >= 65 && code <= 90 || code >= 97 && code <= 122 || code == 95) {
                buffer.append((char) code);
            } else {
                buffer.append('%').append("0123456789ABCDEF".charAt(code >> 4)).append("0123456789ABCDEF".charAt(code & 15));
            }
        }

        return buffer.toString();
    }

    // CRC-32 table lookup with a custom initial value; the offset is not applied.
    private static int crc32(byte[] data, int offset, int length) {
        int  crc = -269488145;
        if (crcTable == null) {
            crcTable = new int[256];

            // Builds each of the 256 entries by shifting the byte right eight times and folding in
            // the constant whenever the bit shifted out is 1.
            for (int entry = 0; entry < 256; ++entry) {
                int  value = entry;

                for (int bit = 0; bit < 8; ++bit) {
                    if ((value & 1) == 1) {
                        value = -306674912 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }

                crcTable[entry] = value;
            }
        }

        // Bytes are read from index 0 through length-1.
        for (int index = 0; index < length; ++index) {
            crc = crcTable[(crc ^ data[index]) & 255] ^ crc >>> 8;
        }

        // The inverted result is a signed int, so the "&d=" value in a URL can be negative.
        return ~crc;
    }

    /**
     * Messages leave in the order they were added here.
     */
    public static void enqueue(byte[] message) {
        synchronized (outQueue) {
            outQueue.addElement(message);
        }
    }

    /** Drops what is queued and not sent yet (leaving the world). */
    static void dropQueue() {
        outQueue.removeAllElements();
    }

    /**
     * Returns 0 when the hRet field is "0" and 1 for any other hRet. It returns 2 after two
     * attempts in which the reply lacked one of its four fields or an exception occurred. Mode 0
     * goes through the proxy host with the sign-in address in a request header, and mode 1 opens
     * that address directly.
     */
    public static int login(byte mode) {
        loginResponse = null;
        HttpConnection connection = null;
        int            attempts = 0;

        while (attempts < 2) {
            try {
                String url;
                switch (mode) {
                case 0:
                    url = "http://" + setting("Proxy-Host", "10.0.0.172:80") + "/a";
                    (connection = (HttpConnection) Connector.open(url, 3, true))
                            .setRequestProperty("X-Online-Host",
                                    setting("SignIn-Host", "gmp.i139.cn") + "/bizcontrol/LoginOnlineGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_SERVICE_ID&channelId=YOUR_CHANNEL_ID");
                    break;
                case 1:
                    url = "http://" + setting("SignIn-Host", "gmp.i139.cn") + "/bizcontrol/LoginOnlineGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_SERVICE_ID&channelId=YOUR_CHANNEL_ID/a";
                    connection = (HttpConnection) Connector.open(url, 3, true);
                }

                connection.setRequestMethod("GET");
                DataOutputStream   requestStream;
                (requestStream = ((OutputConnection) connection).openDataOutputStream())
                        .write(0);
                requestStream.close();
                InputStream responseStream = ((InputConnection) connection).openInputStream();
                int         read = 0;
                byte[]      chunk = new byte[1024];

                ByteArrayOutputStream buffer;
                for (buffer = new ByteArrayOutputStream(); (read = responseStream
                        .read(chunk)) != -1; buffer.write(chunk, 0, read)) {

                }

                byte[] bytes = buffer.toByteArray();
                // The reply bytes are decoded as GB2312 before the field labels are searched.
                short  resultIndex = (short) (loginResponse = new String(bytes, "gb2312"))
                        .indexOf("hRet=");
                short statusIndex = (short) loginResponse.indexOf("status=");
                short userIdIndex = (short) loginResponse.indexOf("userId=");
                short keyIndex = (short) loginResponse.indexOf("key=");
                if (resultIndex == -1 || statusIndex == -1 || userIdIndex == -1 || keyIndex == -1) {
                    ++attempts;
                    continue;
                }

                // Each field runs from just after its label to two characters before the next
                // label, so the labels must appear in the order hRet, status, userId, key. In
                // "hRet=0; status=…" the hRet value is substring(5, 6), which is "0". The key runs
                // to two characters before the end of the reply.
                loginResult = loginResponse.substring(resultIndex + 5, statusIndex - 2);
                loginResponse.substring(statusIndex + 7, userIdIndex - 2);
                userId = loginResponse.substring(userIdIndex + 7, keyIndex - 2);
                userKey = loginResponse.substring(keyIndex + 4, loginResponse.length() - 2);
                loginResponse = null;
                if (loginResult.equals("0")) {
                    responseStream.close();
                    return 0;
                }

                return 1;
            } catch (Exception ex) {
                ++attempts;
            } finally {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception ex) {

                }

                // Clearing the reference lets the next attempt open a new connection.
                connection = null;
            }
        }

        return 2;
    }

    // Server addresses are settings: the application property named key (Game-Server,
    // Menu-Server, Proxy-Host, SignIn-Host, in the JAD), or else the built-in address.
    static String setting(String key, String fallback) {
        // Needs GameCanvas.current and its midlet to be set before any URL is built.
        String value = GameCanvas.current.midlet.getAppProperty(key);
        return value != null ? value : fallback;
    }

    /**
     * Lets PollThread reach the private canvas to update the menu screen.
     */
    static GameCanvas canvasOf(NetworkClient client) {
        return client.canvas;
    }

    static {
        playerId = 0;
        sessionToken = "";
        userId = "";
        userKey = "";
        normalHeader = new byte[] { 75 };
        fallbackHeader = new byte[] { 72 };
        // Read once when the class loads, so GameCanvas.deviceType must already be set by then.
        pollInterval = GameCanvas.deviceType == 2 ? 500 : 100;
        outQueue = new Vector();
    }
}
