import java.io.DataInputStream;

/**
 * Base for screens that receive server packets. Other classes cast game.currentScreen to this type to set
 * kind.
 */
abstract class PacketHandler {

    byte kind;
    int size;

    public abstract void attach(GameCanvas _game);

    public abstract void refresh();

    public abstract void select(int _index);

    public abstract void remove(int _index);

    public abstract void reset();

    public abstract void handlePacket(int _type, int _index, DataInputStream in);

    public PacketHandler() {
    }
}
