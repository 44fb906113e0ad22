import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on: the socket payload format and the account form's checks. */
public class RulesTest {

    @Test
    public void compressedPayloadDecodesLiteralsAndOverlappingCopies() {
        // "ab" as a literal run, then 6 bytes copied from 2 back: the copy reads what it writes
        byte[] packed = {0, 0, 0, 8, 1, 'a', 'b', (byte) 0x83, 0, 2};
        assertArrayEquals("abababab".getBytes(), PayloadCodec.decode(packed));
    }

    @Test
    public void accountFormChecksLengthsAndCharacters() {
        assertTrue(GameCanvas.isLoginValid("user_1", 4, 16));
        assertFalse(GameCanvas.isLoginValid("usr", 4, 16));
        assertFalse(GameCanvas.isLoginValid("user&a=1", 4, 16));
        assertFalse(GameCanvas.isPasswordValid("12345678901", 6, 10));
        assertTrue(GameCanvas.isNicknameValid("Вася"));
        assertFalse(GameCanvas.isNicknameValid("Ва"));
        assertFalse(GameCanvas.isNicknameValid("Василий"));
    }
}
