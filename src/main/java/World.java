/**
 * The monsters of the current battle map. The map loader makes one (GameView.world) when it
 * enters a map where GameView.mapHostile is not 0; its slots are filled by 2106/2107 and freed by
 * 2106/2108. GameView.clearScene empties and drops the table when the map is left, after which
 * monster packets are ignored (World.monsters is null).
 */
public final class World {
    public static Npc[] monsters;
    private GameCanvas game;

    /**
     * Makes GameCanvas.npcCapacity free monster slots.
     */
    public World(GameCanvas game) {
        this.game = game;
        monsters = new Npc[GameCanvas.npcCapacity];
        for (int i = 0; i < monsters.length; i++) {
            monsters[i] = new Npc(game);
        }
    }

    /**
     * Frees every slot: no uid matches it any more and nothing of it is drawn.
     */
    public static void clear() {
        if (monsters == null) {
            return;
        }
        for (int i = 0; i < monsters.length; i++) {
            Npc monster = monsters[i];
            if (monster != null) {
                monster.uid = -1L;
                monster.alive = false;
                monster.removed = true;
                monster.visible = false;
                monster.hasHit = false;
                monster.hitTimer = 0;
            }
        }
    }

    public static void release() {
        monsters = null;
    }

    /**
     * Called twice a frame around the player: first with beforePlayer true, which also moves
     * every visible monster on by one frame, then with false. Each pass draws the monsters on
     * its side of the player's depth line (posY + depthOffset), those at or above it first, so
     * the player covers them; the second pass also labels named monsters (elites) 27 pixels
     * above them.
     */
    public final void draw(boolean beforePlayer) {
        Npc[] list = monsters;
        if (list == null) {
            return;
        }
        int line = game.player.posY + game.player.depthOffset;
        if (beforePlayer) {
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null && list[i].visible) {
                    list[i].update();
                }
            }
        }
        for (int i = 0; i < list.length; i++) {
            Npc monster = list[i];
            if (monster == null || !monster.visible) {
                continue;
            }
            if (monster.posY + monster.depthOffset <= line == beforePlayer) {
                monster.draw();
            }
            if (!beforePlayer && game.displayMode != 1 && !monster.isDead() && monster.name.length() > 0) {
                game.drawLabel(monster.name, monster.posX - game.player.cameraX + 1, monster.posY - game.player.cameraY - 27, 0, monster.highlighted ? 4 : 9);
            }
        }
    }
}
