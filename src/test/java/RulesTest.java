import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Servers;

/** The rules the jobs rest on: the socket payload format, the account form's checks, animations. */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @AfterClass
    public static void stop() {
        Servers.stop();
    }

    @Test
    public void loopingAnimationsRunOnAndOneShotsEnd() throws Exception {
        SpriteRenderer set = new SpriteRenderer(Game.game, "/anim/set2.txt");
        int[] ring = new int[5];
        int[] spark = new int[5];
        ring[1] = -1;
        spark[1] = -1;
        set.setAnimation(64, 0, ring);
        set.setAnimation(62, 0, spark);
        // 200 steps are enough for the one-shot (62) to end while the looping one (64) still runs.
        for (int i = 0; i < 200; i++) {
            set.advance(ring);
            set.advance(spark);
        }
        assertFalse(set.isFinished(ring));
        assertTrue(set.isFinished(spark));
        // Setting the same finished array up again with slot 1 back at -1 makes it count as
        // running again.
        spark[1] = -1;
        set.setAnimation(62, 0, spark);
        assertFalse(set.isFinished(spark));
    }

    @Test
    public void compressedPayloadDecodesLiteralsAndOverlappingCopies() {
        // "ab" as a literal run, then 6 bytes copied from 2 back: the copy reads what it writes
        byte[] packed = {0, 0, 0, 8, 1, 'a', 'b', (byte) 0x83, 0, 2};
        assertArrayEquals("abababab".getBytes(), PayloadCodec.decode(packed));
    }

    @Test
    public void accountFormChecksLengthsAndCharacters() {
        assertTrue(GameCanvas.isLoginValid("user_1", 4, 16));
        // The two numbers are the length limits: "usr" has 3 characters, one fewer than 4.
        assertFalse(GameCanvas.isLoginValid("usr", 4, 16));
        assertFalse(GameCanvas.isLoginValid("user&a=1", 4, 16));
        // 11 characters, one more than the limit of 10.
        assertFalse(GameCanvas.isPasswordValid("12345678901", 6, 10));
        // A nickname passes at 4 characters but fails at 2 and at 7.
        assertTrue(GameCanvas.isNicknameValid("Вася"));
        assertFalse(GameCanvas.isNicknameValid("Ва"));
        assertFalse(GameCanvas.isNicknameValid("Василий"));
    }
}
