package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stands in for the game server's reply compressor: it writes the format that the client's
 * PayloadCodec.decode reads (a plain LZ77 of the project's own, described there):
 * i32 size, then tokens: u8 c &lt; 0x80 = c + 1 literal bytes follow; u8 c &gt;= 0x80 = copy
 * (c &amp; 0x7F) + 3 bytes from u16 distance bytes back in the output.
 */
public final class Codec {
    private static final int MIN = 3, MAX = 130, WINDOW = 65535, CHAIN = 64;

    private Codec() {
    }

    /** Greedy encoder with hash chains over 3-byte prefixes. */
    public static byte[] encode(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length / 2 + 16);
        int n = in.length;
        out.write(n >>> 24);
        out.write(n >>> 16);
        out.write(n >>> 8);
        out.write(n);
        int[] head = new int[1 << 14];
        Arrays.fill(head, -1);
        int[] prev = new int[Math.max(n, 1)];
        int literalStart = 0;
        int pos = 0;
        while (pos < n) {
            int bestLength = 0;
            int bestDistance = 0;
            if (pos + MIN <= n) {
                int candidate = head[hash(in, pos)];
                for (int tries = 0; candidate >= 0 && pos - candidate <= WINDOW && tries < CHAIN; tries++) {
                    int length = 0;
                    while (length < MAX && pos + length < n && in[candidate + length] == in[pos + length]) {
                        length++;
                    }
                    if (length > bestLength) {
                        bestLength = length;
                        bestDistance = pos - candidate;
                    }
                    candidate = prev[candidate];
                }
            }
            if (bestLength >= MIN) {
                literals(out, in, literalStart, pos);
                out.write(0x80 | (bestLength - MIN));
                out.write(bestDistance >>> 8);
                out.write(bestDistance);
                for (int end = pos + bestLength; pos < end; pos++) {
                    insert(in, pos, head, prev);
                }
                literalStart = pos;
            } else {
                insert(in, pos, head, prev);
                pos++;
            }
        }
        literals(out, in, literalStart, n);
        return out.toByteArray();
    }

    private static int hash(byte[] in, int pos) {
        return ((in[pos] & 255) << 6 ^ (in[pos + 1] & 255) << 3 ^ (in[pos + 2] & 255)) & ((1 << 14) - 1);
    }

    private static void insert(byte[] in, int pos, int[] head, int[] prev) {
        if (pos + MIN <= in.length) {
            int h = hash(in, pos);
            prev[pos] = head[h];
            head[h] = pos;
        }
    }

    private static void literals(ByteArrayOutputStream out, byte[] in, int from, int to) {
        while (from < to) {
            int count = Math.min(128, to - from);
            out.write(count - 1);
            out.write(in, from, count);
            from += count;
        }
    }
}
