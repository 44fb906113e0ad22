/**
 * The settings page of the world (view kind 20): graphics, name labels, effects, weather and the
 * HUD layout, one band per setting as the login menu's settings page draws them (OptionPanel).
 * Keys: 1/2 choose the setting, 3/4 change it, 5/6 keep the changes (saved with the options), 7
 * leaves them.
 */
public final class SettingsPanel {

    private static final String[] names = {
        "\u753b\u8d28", "\u540d\u5b57", "\u7279\u6548", "\u5929\u6c14", "\u754c\u9762"
    };
    /**
     * Row i holds the labels of setting i, and values[i] indexes into it, so each value stays
     * between 0 and choices[i].length - 1; only the layout row has three choices.
     */
    private static final String[][] choices = {
        {"\u9ad8", "\u4f4e"}, {"\u663e\u793a", "\u9690\u85cf"}, {"\u5168\u90e8", "\u7b80\u5355"}, {"\u5f00", "\u5173"},
        {"\u6807\u51c6", "\u7d27\u51d1", "\u5bbd\u5c4f"}
    };
    private GameCanvas game;
    private byte index;
    /**
     * Pending choices, one per setting; they reach the canvas only through apply.
     */
    private byte[] values = new byte[names.length];

    public SettingsPanel(GameCanvas _game) {
        game = _game;
        load();
    }

    /**
     * Takes the current settings from the canvas.
     */
    private void load() {
        values[0] = (byte) (GameCanvas.lowGraphics ? 1 : 0);
        values[1] = (byte) (game.displayMode == 1 ? 1 : 0);
        // Any non-zero effect or weather level reads as choice 1, so a level of 2 is shown as the
        // second choice.
        values[2] = (byte) (game.effectLevel == 0 ? 0 : 1);
        values[3] = (byte) (game.weatherMode == 0 ? 0 : 1);
        // Copied as is, so its choice index is the layout mode itself.
        values[4] = (byte) GameCanvas.layoutMode;
        index = 0;
    }

    private void apply() {
        GameCanvas.lowGraphics = values[0] == 1;
        // The choice index is written back as the mode, so displayMode ends up 0 or 1 whatever it
        // held before.
        game.displayMode = values[1];
        game.effectLevel = values[2];
        game.weatherMode = values[3];
        GameCanvas.layoutMode = values[4];
        // Runs after all five fields are set, so the saved options match the page.
        game.saveOptions();
    }

    final void handleKey(int key) {
        switch (key) {
            case 1:
                // Keys 1 and 2 wrap around, so key 1 on the first setting moves to the fifth.
                if (--index < 0) {
                    index = (byte) (names.length - 1);
                }
                break;
            case 2:
                if (++index >= names.length) {
                    index = 0;
                }
                break;
            case 3:
                // Wraps within the setting's own row: with two choices 0 goes to 1, and in the
                // layout row 0 goes to 2.
                if (--values[index] < 0) {
                    values[index] = (byte) (choices[index].length - 1);
                }
                break;
            case 4:
                if (++values[index] >= choices[index].length) {
                    values[index] = 0;
                }
                break;
            case 5:
            case 6:
                apply();
                // Reloading puts the cursor back on the first setting and shows the values as the
                // canvas now holds them.
                load();
                game.view.resetState();
                break;
            case 7:
                // Throws the pending changes away by reading the canvas again.
                load();
                game.view.resetState();
                break;
            default:
                break;
        }
    }

    final void draw() {
        if (game.optionPanel == null) {
            game.optionPanel = new OptionPanel(game);
        }
        game.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
        game.graphics.setColor(GameCanvas.palette[2][1]);
        // Each setting takes a 34-pixel band from y 16, so index 2 is highlighted from y 84, 17
        // pixels high.
        game.graphics.fillRect(3, index * 34 + 16, GameCanvas.screenWidth - 6, 17);
        game.optionPanel.draw((byte) names.length, names, choices, values, game.optionStyle);
        game.setSoftKeys("\u8fd4\u56de", "\u4fdd\u5b58");
    }
}
