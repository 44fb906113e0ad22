import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A server-driven actor that is not a player. Two pools hold them: the monsters of a battle map
 * (World.monsters, spawned by 2106/2107, removed by 2106/2108) and the NPCs and companions of
 * GameCanvas.npcs (added or updated by 2109, moved by 2110, removed by 2111). Each walks from
 * posX, posY towards destX, destY, reacts to hits (8301) and is drawn in one of the two depth
 * passes around the player: update() then draw() once per frame while visible.
 *
 * A slot is free for a new spawn while it is not alive or removed. A removed or no longer alive
 * actor blinks for DEATH_TICKS frames; a removed one is then hidden (visible false), one that only
 * died stays out of sight until 2109 makes it alive again.
 */
public final class Npc extends Distance {
    private static final int IDLE = 0;
    private static final int WALK = 1;
    private static final int HURT = 4;
    /**
     * Dying or gone: hits only show their number (8301 types 7 and 12).
     */
    private static final int DYING = 5;
    private static final int HURT_TICKS = 4;
    private static final int DEATH_TICKS = 10;
    /**
     * Walking speed in pixels per frame on each axis.
     */
    private static final int STEP = 4;
    /**
     * Attribute ids, as for the player: 14 level, 16 hit points, 20 maximum hit points.
     */
    private static final byte ATTR_LEVEL = 14;
    private static final byte ATTR_HP = 16;

    /**
     * Per map (GameView.attach makes a new array): [0] loading the creature frames
     * (/anim/npc.txt) was tried, [1] loading their image (/anim/npc.png) was tried. A load that
     * failed, e.g. for lack of memory, is tried again on the next map.
     */
    public static boolean[] loadTried = new boolean[2];
    /**
     * Creature frames: model m, facing f (0 up, 1 right, 2 down) is animation m * 3 + f, a walk
     * loop whose first step is the standing pose; facing 3 (left) draws facing 1 mirrored. A model
     * the set does not have shows its frame 0.
     */
    private static SpriteRenderer sprites;
    private static Image sheet;

    private GameCanvas game;
    public long uid = -1L;
    public String name = "";
    /**
     * Id of the player this NPC belongs to (a companion); GameView.pruneSprites keeps only the
     * local player's on a map change.
     */
    public int ownerSession;
    public int npcType;
    /**
     * Creature model: the monster type of 2106/2107 (2107 gives elites their own) or the NPC type
     * of 2109.
     */
    public int modelId;
    /**
     * Side the actor stands on; a companion on the player's team gets a name label.
     */
    public int camp;
    public int style;
    /**
     * Position the server last placed the actor at; a change moves it there at once.
     */
    public int x;
    public int y;
    /**
     * Walk target from 2106 / 2110.
     */
    public int destX;
    public int destY;
    /**
     * Reach around the actor (2107 elites, 2109).
     */
    public int rangeX;
    public int rangeY;
    public boolean alive;
    public boolean removed;
    public boolean visible;
    /**
     * Set by 2110 when the NPC was 50 or more pixels from the player: it then goes to its target
     * at once instead of walking there.
     */
    public boolean outOfRange;
    /**
     * True while the actor is the player's target; its label is then drawn in colour 4.
     */
    public boolean highlighted;
    public boolean stunned;
    public boolean frozen;
    public boolean poisoned;
    public boolean silenced;
    public boolean slowed;
    public boolean shielded;
    public boolean hasted;
    public boolean blinded;
    /**
     * IDLE, WALK, HURT or DYING.
     */
    public int state;
    /**
     * Added to posY for the depth test against the player's line.
     */
    public int depthOffset;
    /**
     * A skill hit waiting to be shown (8301 types 6 and 11): attack kind (2 = skill), skill id,
     * where it landed, facing and the caster's name. update() plays it and clears hasHit once the
     * effect is over.
     */
    public boolean hasHit;
    public int hitType;
    public int hitLevel;
    public int hitX;
    public int hitY;
    public int hitDir;
    public String hitSource = "";
    /**
     * Frames left for the line from this monster to the player after it attacked the player
     * (8301 type 4 sets 120).
     */
    public int hitTimer;
    /**
     * 0 up, 1 right, 2 down, 3 left.
     */
    private byte facing = 2;
    private int stateTicks;
    private int seenX;
    private int seenY;
    private int[] attrs = new int[50];
    private int[] anim = new int[5];
    /**
     * Hit spark of the effect set (GameCanvas.animators[2]), or null.
     */
    private int[] sparkAnim;
    private BattleEffect hitEffect;

    public Npc(GameCanvas game) {
        this.game = game;
    }

    /**
     * A monster appears (2106, 2107): every earlier state of the slot is dropped. 2107 then sets
     * an elite's model, name, level, hit points, camp, style and reach.
     */
    public final void spawn(long uid, byte type, short x, short y) {
        place(uid, x, y);
        this.modelId = type;
        this.npcType = type;
        this.name = "";
        this.camp = 0;
        this.style = 0;
        this.rangeX = 0;
        this.rangeY = 0;
        this.alive = true;
    }

    /**
     * An NPC or companion appears (2109). Only positive hit points make it alive, as in 2109's
     * update of a known NPC.
     */
    public final void init(int ownerSession, long uid, String name, byte level, byte npcType, int hp, int maxHp, short x, short y, byte rangeX, byte rangeY, byte camp, byte style) {
        place(uid, x, y);
        this.ownerSession = ownerSession;
        this.name = name;
        this.npcType = npcType;
        this.modelId = npcType;
        this.rangeX = rangeX;
        this.rangeY = rangeY;
        this.camp = camp;
        this.style = style;
        setAttr(ATTR_LEVEL, level);
        setAttr(ATTR_HP, hp);
        setAttr((byte) 20, maxHp);
        this.alive = hp > 0;
    }

    private void place(long uid, short x, short y) {
        this.uid = uid;
        this.posX = x;
        this.posY = y;
        this.x = x;
        this.y = y;
        this.seenX = x;
        this.seenY = y;
        this.destX = x;
        this.destY = y;
        this.level = 0;
        for (int i = 0; i < this.attrs.length; i++) {
            this.attrs[i] = 0;
        }
        this.removed = false;
        this.visible = true;
        this.outOfRange = false;
        this.highlighted = false;
        this.stunned = false;
        this.frozen = false;
        this.poisoned = false;
        this.silenced = false;
        this.slowed = false;
        this.shielded = false;
        this.hasted = false;
        this.blinded = false;
        this.state = IDLE;
        this.stateTicks = 0;
        this.facing = 2;
        this.hasHit = false;
        this.hitSource = "";
        this.hitTimer = 0;
        this.anim[1] = -1;
        this.sparkAnim = null;
        this.hitEffect = null;
    }

    public final int getAttr(byte id) {
        return this.attrs[id];
    }

    /**
     * Attribute 14 is also the level; hit points (16) dropping from above 0 to 0 or below end the
     * actor's life.
     */
    public final void setAttr(byte id, int value) {
        if (id == ATTR_HP && value <= 0 && this.attrs[ATTR_HP] > 0) {
            this.alive = false;
        }
        this.attrs[id] = value;
        if (id == ATTR_LEVEL) {
            this.level = (short) value;
        }
    }

    public final boolean isDead() {
        return !this.alive || this.state == DYING;
    }

    /**
     * Plays a hit on this actor: the damage number (shown with style numberStyle, not for 9999,
     * the hits of others), the spark animation spark of the effect set, a short hurt pause, the
     * skill's effect for a skill hit (hitType 2) and, for shake above 0, a view shake of that many
     * frames. An actor source turns it to face the attacker. The last argument is false at every
     * call and is not read.
     */
    public final void hurt(Object source, byte hitType, byte skillId, byte numberStyle, byte shake, byte spark, short amount, boolean flag) {
        if (Math.abs(amount) != 9999) {
            GameCanvas.showSkillEffect((short) -amount, this, this.posX, this.posY, numberStyle);
        }
        if (this.state != DYING) {
            if (source instanceof Distance) {
                faceTowards(((Distance) source).posX, ((Distance) source).posY);
            }
            this.state = HURT;
            this.stateTicks = 0;
        }
        if (this.sparkAnim == null || this.sparkAnim[1] != spark) {
            this.sparkAnim = new int[5];
            game.animators[2].setAnimation(spark, 0, this.sparkAnim);
        }
        if (hitType == 2 && this.hitEffect == null) {
            startEffect(skillId, this.posX, this.posY, this.facing);
        }
        if (shake > 0 && !game.view.isShaking) {
            game.view.shakeStartX = (short) game.player.cameraX;
            game.view.shakeStartY = (short) game.player.cameraY;
            game.view.shakeTicks = shake;
            game.view.isShaking = true;
        }
    }

    /**
     * The skill's effect at (atX, atY), placed like the player's own: half a sprite across, at
     * the sprite's feet.
     */
    private void startEffect(int skillId, int atX, int atY, int dir) {
        this.hitEffect = new BattleEffect(game);
        this.hitEffect.init((byte) dir, (short) atX, (short) atY, (short) 0, (short) 0, false, (byte) dir);
        this.hitEffect.start((byte) skillId, EffectTable.effectType((byte) skillId), atX + EffectTable.spriteWidth / 2, atY + EffectTable.spriteHeight, EffectTable.effectPalette((byte) skillId), (byte) 1);
    }

    /**
     * Same rule as other players use: horizontal first, and on a diagonal the vertical wins.
     */
    private void faceTowards(int toX, int toY) {
        if (toX > this.posX) {
            this.facing = 1;
        } else if (toX < this.posX) {
            this.facing = 3;
        }
        if (toY > this.posY) {
            this.facing = 2;
        } else if (toY < this.posY) {
            this.facing = 0;
        }
    }

    /**
     * One frame of logic: death and revival, a pending hit, the hurt pause and walking.
     */
    public final void update() {
        this.highlighted = game.player.target == this;
        if (this.state == DYING) {
            if (this.alive && !this.removed) {
                this.state = IDLE;
                this.anim[1] = -1;
            } else {
                if (++this.stateTicks == DEATH_TICKS && this.removed) {
                    this.visible = false;
                }
                return;
            }
        } else if (this.removed || !this.alive) {
            this.state = DYING;
            this.stateTicks = 0;
            this.hasHit = false;
            return;
        }
        if (this.hasHit && this.hitEffect == null) {
            if (this.hitType == 2) {
                startEffect(this.hitLevel, this.hitX, this.hitY, this.hitDir);
            } else {
                this.hasHit = false;
            }
        }
        if (this.state == HURT) {
            if (++this.stateTicks < HURT_TICKS) {
                return;
            }
            this.state = IDLE;
        }
        if (this.x != this.seenX || this.y != this.seenY) {
            this.seenX = this.x;
            this.seenY = this.y;
            this.posX = (short) this.x;
            this.posY = (short) this.y;
            this.destX = this.x;
            this.destY = this.y;
        }
        if (this.outOfRange) {
            this.posX = (short) this.destX;
            this.posY = (short) this.destY;
        }
        if (this.posX == this.destX && this.posY == this.destY) {
            if (this.state == WALK) {
                this.state = IDLE;
                this.anim[1] = -1;
            }
            return;
        }
        int step = this.stunned || this.frozen ? 0 : this.slowed ? STEP / 2 : this.hasted ? STEP * 3 / 2 : STEP;
        if (step == 0) {
            return;
        }
        faceTowards(this.destX, this.destY);
        this.state = WALK;
        this.posX = (short) (Math.abs(this.destX - this.posX) <= step ? this.destX : this.posX + (this.destX > this.posX ? step : -step));
        this.posY = (short) (Math.abs(this.destY - this.posY) <= step ? this.destY : this.posY + (this.destY > this.posY ? step : -step));
    }

    /**
     * Draws the actor (blinking while it dies), its hit spark, a running skill effect and the
     * line to the player it attacked. Positions are map pixels less the camera.
     */
    public final void draw() {
        if (!this.visible) {
            return;
        }
        int screenX = this.posX - game.player.cameraX;
        int screenY = this.posY - game.player.cameraY;
        if (screenX < GameCanvas.screenWidth && screenX + EffectTable.spriteWidth > 0 && screenY < GameCanvas.screenHeight && screenY + EffectTable.spriteHeight > 0
                && (this.state != DYING || this.stateTicks < DEATH_TICKS && this.stateTicks % 2 == 0)) {
            loadSprites();
            if (sprites != null && sheet != null) {
                sprites.setAnimation(this.modelId * 3 + (this.facing == 3 ? 1 : this.facing), 0, this.anim);
                sprites.draw(screenX, screenY, sheet, this.anim, this.facing == 3 ? 2 : 0);
                if (this.state == WALK) {
                    sprites.advance(this.anim);
                }
            }
        }
        if (this.sparkAnim != null) {
            game.animators[2].draw(screenX + 5, screenY + EffectTable.spriteHeight / 3, game.animationImages[2], this.sparkAnim, 0);
            game.animators[2].advance(this.sparkAnim);
            if (this.sparkAnim[4] == 0) {
                this.sparkAnim = null;
            }
        }
        if (this.hitEffect != null && this.hitEffect.update((short) 0, (short) 0, false, true)) {
            this.hitEffect = null;
            this.hasHit = false;
        }
        if (this.hitTimer > 0) {
            if (game.drawMode == 0) {
                game.graphics.setColor(12040119);
                game.graphics.drawLine(screenX + EffectTable.spriteWidth / 2, screenY + EffectTable.spriteHeight - 2, game.player.posX + EffectTable.spriteWidth / 2 - game.player.cameraX, game.player.posY + EffectTable.spriteHeight - 2 - game.player.cameraY);
            }
            this.hitTimer--;
        }
    }

    private void loadSprites() {
        if (sprites == null && !loadTried[0]) {
            loadTried[0] = true;
            try {
                sprites = new SpriteRenderer(game, "/anim/npc.txt");
            } catch (IOException e) {
            }
        }
        if (sheet == null && !loadTried[1]) {
            loadTried[1] = true;
            try {
                sheet = Image.createImage("/anim/npc.png");
            } catch (IOException e) {
            }
        }
    }
}
