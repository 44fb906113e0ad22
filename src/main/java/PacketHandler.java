import java.io.DataInputStream;

/**
 * Base of the screens (GameMenu, GameView): GameCanvas attaches one as its current screen, paints
 * it every frame, hands it the keys and the server packets, and detaches it when another screen
 * takes over. kind is the screen's page or state; ticks counts GameMenu's frames on a page.
 */
abstract class PacketHandler {

    byte kind;
    int ticks;

    public abstract void attach(GameCanvas _game);

    public abstract void detach();

    public abstract void keyPressed(int _key);

    public abstract void keyReleased(int _key);

    public abstract void paint();

    public abstract void handlePacket(int _id, int _status, DataInputStream in);

    public PacketHandler() {
    }
}
