import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one Canvas: SFMIDlet creates it and calls load() on every start; a frame thread
 * repaints it, and paint() draws the current screen.
 */
public class GameCanvas extends Canvas implements Runnable {

    SFMIDlet midlet;
    Graphics graphics;
    private Thread loop;

    public GameCanvas(SFMIDlet _midlet) {
        midlet = _midlet;
        setFullScreenMode(true);
    }

    public void load() {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        while (true) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
