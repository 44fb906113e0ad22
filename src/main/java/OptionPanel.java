import javax.microedition.lcdui.Graphics;

/**
 * Draws the settings list of the login menu (GameMenu state 5). Each setting takes a band of 34
 * pixels: its name on the upper half and its current choice between two arrows on the lower half,
 * which GameMenu highlights for the selected setting before calling draw. Keys 3/4 there change the
 * choice, so the arrows point left and right.
 */
public final class OptionPanel {

    GameCanvas game;

    public OptionPanel(GameCanvas _game) {
        game = _game;
    }

    /**
     * rows settings are drawn: names[i], then choices[i][values[i]]. style is the palette row of the
     * setting names.
     */
    final void draw(byte rows, String[] names, String[][] choices, byte[] values, int style) {
        for (byte i = 0; i < rows; i++) {
            int top = i * 34;
            game.graphics.setColor(GameCanvas.palette[style][0]);
            game.graphics.drawString(names[i], 8, top + 2, Graphics.TOP | Graphics.LEFT);
            game.graphics.setColor(GameCanvas.palette[2][0]);
            game.graphics.drawString(choices[i][values[i]], GameCanvas.screenWidth / 2, top + 17, Graphics.HCENTER | Graphics.TOP);
            int middle = top + 24;
            game.graphics.fillTriangle(10, middle, 16, middle - 5, 16, middle + 5);
            game.graphics.fillTriangle(GameCanvas.screenWidth - 10, middle, GameCanvas.screenWidth - 16, middle - 5, GameCanvas.screenWidth - 16, middle + 5);
        }
    }
}
