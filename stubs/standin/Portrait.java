package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stands in for the game server's portraits (2006, read by GameView.readPortrait): UTF name ->
 * i8 0, i16 length and a PNG it draws for that character (a head and shoulders on a ground of the
 * name's colour, the name under them); i8 1 when no character has the name.
 */
final class Portrait {
    static final int WIDTH = 64;
    static final int HEIGHT = 72;

    private Portrait() {
    }

    static Packets.Msg answer(DataInputStream m) throws IOException {
        Accounts.Role r = Accounts.roleNamed(m.readUTF());
        if (r == null) {
            return new Packets.Msg(2006).i8(1);
        }
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((r.name.hashCode() & 255) / 255f, 0.4f, 0.9f));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(new Color(0x305090));
        g.fillRoundRect(14, 38, 36, 22, 12, 12);
        g.setColor(new Color(0xf0c8a0));
        g.fillOval(20, 8, 24, 28);
        g.setColor(Color.BLACK);
        g.drawString(r.name, (WIDTH - g.getFontMetrics().stringWidth(r.name)) / 2, HEIGHT - 2);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Packets.Msg(2006).i8(0).i16(png.size()).bytes(png.toByteArray());
    }
}
