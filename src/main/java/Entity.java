/**
 * An interactive object placed on the map (GameView.entities): an NPC to talk to, a quest giver
 * or finisher, a sign. The map loader fills it; packet 5443 changes type, script and data by id.
 * GameView.handleEntityTouch draws it and tests whether the player stands within 40 pixels.
 */
public final class Entity {
    /**
     * Id that packet 5443 names.
     */
    public int id;
    /**
     * 0 and 2 show their icon only while the player is near (touch gives actionMode 2); 1 (quest
     * giver, actionMode 6) and 3 (quest finisher, actionMode 7) always bob their icon. Types 1
     * and 3 blink on the minimap.
     */
    public int type;
    /**
     * Map position in pixels: the top-left corner of the sprite box.
     */
    public int x;
    public int y;
    /**
     * Half the size of the box that must overlap the camera view for the entity to be drawn.
     */
    public int halfWidth;
    public int halfHeight;
    public boolean visible = true;
    /**
     * Animation state for GameView.spriteRenderer (an int[5], see SpriteRenderer).
     */
    public int[] frame = new int[5];
    /**
     * Label drawn 25 pixels above the entity.
     */
    public String name = "";
    /**
     * Text run on touch: "call..." goes to the server as 8302, "shop" opens the shop, anything
     * else is shown as text.
     */
    public String script = "";
    /**
     * Value handed to GameView.pendingKey when the player reaches a type 1 or 3 entity.
     */
    public short data;
}
