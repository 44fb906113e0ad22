/**
 * What every actor that can be a target or an effect source shares: its place on the map in
 * pixels (posX, posY, the top-left corner of its sprite box) and its level. The local player
 * (EffectTable) and the monsters and NPCs (Npc) extend it; it is never made on its own. It also
 * holds the number helpers the packet code uses.
 */
public abstract class Distance {
    public short posX;
    public short posY;
    public short level;

    /**
     * Straight-line distance in pixels between the two actors' positions. For example, actors at
     * (0, 0) and (30, 40) are 50 apart.
     */
    public static int between(Distance a, Distance b) {
        return GameView.distance(a.posX, b.posX, a.posY, b.posY);
    }

    /**
     * Turns a number kept in the server's byte order into its value: the lowest width bytes of
     * value are taken in reverse order and the result is sign-extended from width bytes. Money
     * (6782, 6787), item counts, item codes (4209) and the offer key and value (1023) travel and
     * are kept this way. For example, decode(0x0100, 2) is 1, decode(0x0000FFFF, 2) is -1 and
     * decode(0x10270000, 4) is 10000. The conversion is its own inverse, so the same call also
     * turns a value into the stored form.
     */
    public static int decode(int value, int width) {
        int result = 0;
        for (int i = 0; i < width; i++) {
            result = (result << 8) | ((value >> (i << 3)) & 0xFF);
        }
        int shift = 32 - (width << 3);
        return shift > 0 ? (result << shift) >> shift : result;
    }
}
