/**
 * Decoder for the socket replies whose second header byte is 1 (NetworkClient.run).
 *
 * The format is a plain LZ77 of this project's own:
 * <pre>
 *   i32 size                decoded length, big-endian
 *   tokens, until size bytes are out:
 *     u8 c, c &lt; 0x80     literal run: the next c + 1 bytes (1..128) are copied as they are
 *     u8 c, c &gt;= 0x80    back-reference: (c &amp; 0x7F) + 3 bytes (3..130) are copied one by one
 *     u16 distance            from distance bytes (1..65535) back in the output. A distance below
 *                             the length repeats bytes, so a run of one byte is a literal and a
 *                             back-reference at distance 1.
 * </pre>
 * The stand-in game server (stubs/standin/Codec.java) compresses its large replies in this format.
 */
final class PayloadCodec {

    static byte[] decode(byte[] data) {
        int size = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
        byte[] out = new byte[size];
        int in = 4;
        int pos = 0;

        while (pos < size) {
            int c = data[in++] & 255;
            if (c < 128) {
                System.arraycopy(data, in, out, pos, c + 1);
                in += c + 1;
                pos += c + 1;
            } else {
                int length = (c & 127) + 3;
                int from = pos - ((data[in] & 255) << 8 | data[in + 1] & 255);
                in += 2;
                for (int index = 0; index < length; index++) {
                    out[pos++] = out[from++];
                }
            }
        }

        return out;
    }
}
