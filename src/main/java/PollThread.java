/*
 * Performs an HTTP GET over one route, either through the proxy host with the real target in a
 * request header (mode 0) or straight to the target (mode 1). A probe makes a single attempt and,
 * on HTTP 200, tells the menu screen to use that route; otherwise it ends quietly. A request
 * repeats the GET every 100 ms until a reply begins with the byte 77, then passes the
 * length-prefixed body after it to NetworkClient.handlePackets.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class PollThread extends Thread {
    private final NetworkClient client;
    private byte mode;
    /**
     * True for route probes, which never read a response body.
     */
    private boolean probe;
    private String target;

    public PollThread(NetworkClient client, byte mode, boolean probe, String target) {
        this.client = client;
        this.mode = mode;
        this.probe = probe;
        this.target = target;
    }

    public final void run() {
        HttpConnection connection = null;
        DataInputStream stream = null;
        int received = 0;

        do {
            try {
                switch (this.mode) {
                case 0:
                    (connection = (HttpConnection) Connector.open("http://" + NetworkClient.setting("Proxy-Host", "10.0.0.172:80"), Connector.READ_WRITE, true))
                            .setRequestProperty("X-Online-Host",
                                    this.target);
                    break;
                case 1:
                    connection = (HttpConnection) Connector
                            .open("http://" + this.target, Connector.READ_WRITE, true);
                }

                connection.setRequestMethod("GET");
                // A probe only reports that this route is reachable.
                if (this.probe && connection.getResponseCode() == HttpConnection.HTTP_OK) {
                    NetworkClient.canvasOf(this.client).menuScreen.setConnectionMode(this.mode);
                    return;
                }

                if (this.probe) {
                    return;
                }

                // A first byte other than 77, including -1 for an empty reply, counts as
                // unanswered and causes another attempt.
                if ((stream = connection
                        .openDataInputStream()).read() == 77) {
                    byte[] data = new byte[stream.readShort()];
                    stream.readFully(data);
                    this.client.handlePackets(data);
                    received = 1;
                } else {
                    received = 0;
                }

                Thread.yield();
            } catch (Exception ex) {
                // In request mode an error falls through to the retry below, while a probe stops
                // at its first failure.
                if (this.probe) {
                    return;
                }
            } finally {
                // The stream and connection are closed after every attempt, successful or not,
                // before any retry opens new ones.
                try {
                    if (stream != null) {
                        stream.close();
                        stream = null;
                    }

                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                } catch (Exception ex) {

                }

            }

            // An unanswered or failed request is sent again after a pause.
            if (received == 0) {
                try {
                    synchronized (this) {
                        this.wait(100L);
                    }
                } catch (InterruptedException ignored) {
                }
            }
        } while (received == 0);

    }
}
