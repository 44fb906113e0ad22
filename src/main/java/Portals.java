/**
 * The portals the server opened (packet 2010) and that packet 5446 closes again. They stand on
 * map activeId; portal b leads to targetIds[b] and takes the map tiles listed in points[b] (tile
 * indices, row * mapCols + column, like GameView.mapSpotPositions). GameView.drawMap draws them
 * over the tiles each frame.
 */
public final class Portals {
    /**
     * Map the portals stand on; -1 while there are none.
     */
    public static int activeId = -1;
    public static int[] targetIds;
    public static short[][] points;
    /**
     * Ring colours; the rings step through them every three frames.
     */
    private static final int[] colors = {3381759, 6737151, 16777215};
    private GameCanvas game;

    public Portals(GameCanvas game) {
        this.game = game;
    }

    /**
     * Draws every portal tile of map portalMapId while the player is on it (mapId): three nested
     * rings 20 by 10 pixels, centred on the bottom half of the tile, whose colours rotate. Tiles
     * outside the camera view are skipped.
     */
    public final void draw(int portalMapId, int mapId) {
        if (portalMapId != mapId || points == null) {
            return;
        }
        GameView view = game.view;
        int phase = GameView.frameCounter / 3;
        for (int b = 0; b < points.length; b++) {
            for (int i = 0; i < points[b].length; i++) {
                int tile = points[b][i];
                int left = GameView.tileWidth * (tile % view.mapCols) - game.player.cameraX;
                int top = GameView.tileHeight * (tile / view.mapCols) - game.player.cameraY;
                if (left + GameView.tileWidth <= 0 || left >= GameCanvas.screenWidth || top + GameView.tileHeight <= 0 || top >= GameCanvas.screenHeight) {
                    continue;
                }
                int centreX = left + GameView.tileWidth / 2;
                int centreY = top + GameView.tileHeight * 3 / 4;
                for (int ring = 0; ring < 3; ring++) {
                    game.graphics.setColor(colors[(phase + ring) % 3]);
                    int width = 20 - ring * 6;
                    int height = 10 - ring * 3;
                    game.graphics.drawArc(centreX - width / 2, centreY - height / 2, width, height, 0, 360);
                }
            }
        }
    }
}
