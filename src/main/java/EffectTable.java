import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * The local player: stats, equipment, shortcuts, status effects, party, guild and trade state,
 * walking, the camera that follows it, its attacks and skills, and its drawing. GameMenu.run makes
 * the one instance (game.player). The statics are the tables every actor shares: sprite size,
 * class names, animation ids, combo and idle poses, projectile offsets, and the skill table that
 * the enter-world packet (1011) carries.
 *
 * Attributes are kept by id, and an id is the byte offset of the value in the 50-byte stat block
 * of 1011, 1014/1015 and 4207 (big-endian, signed): 0 money (4 bytes), 4 the amount the top bar
 * fills out of experience (4), 8 (4), 12 (2), 14 level (2), 16 hit points (4), 20 maximum hit
 * points (4), 24 mana (2), 26 maximum mana (2), then 2-byte values from 28 to 48: 28 attack, 30
 * defence, 32 magic, 34 speed, 36 magic defence, 38 luck.
 *
 * State: 0 idle or walking, 5 a short hit pause, 8 the special state (1016 status bit 2), 9 an
 * attack or skill in progress (actionTime counts its frames up to actionLength). Keys are ignored
 * in states 5 and 112; no code here enters 112.
 *
 * Animation ids follow the character sets (/anim/set0-2.txt): gender * 31 + n, n 1..30 for action
 * (n - 1) / 3 seen from facing column (n - 1) % 3 (0 up, 1 side, 2 down; left is the side column
 * mirrored). A pose code is the up-facing n of an action, 1 + 3 * action: 1 hit, 4 stand, 7 walk,
 * 10, 13 and 16 the melee combo, 22 and 25 the mage's strikes and casts.
 */
public final class EffectTable extends Distance {

    public static final int spriteWidth = 24;
    public static final int spriteHeight = 32;

    /**
     * Added to posY, with 3 more, for the primary cooldown marker above the player's head.
     */
    public static int iconOffset = -10;

    /**
     * Indexed by profession: 0 warrior, 1 archer, 2 mage (the class whose preview casts).
     */
    public static String[] classNames = { "Воин", "Лучник", "Маг" };

    /**
     * Melee combo per class: pose code << 8 | frames the step lasts. A combo of n steps (the
     * second int of an 8301 attack) plays entries 0 to n.
     */
    public static int[][] comboFrames = {
        { 10 << 8 | 6, 13 << 8 | 6, 16 << 8 | 6 },
        { 10 << 8 | 6, 13 << 8 | 6, 16 << 8 | 6 },
        { 22 << 8 | 6, 25 << 8 | 6, 22 << 8 | 6 }
    };

    /**
     * Standing pose code per facing.
     */
    public static byte[] idleFrames = { 4, 4, 4, 4 };

    /**
     * [set][gender][facing] {x, y}: where a projectile leaves the sprite box, taken from its
     * top-left corner.
     */
    public static int[][][][] weaponOffsets = {
        {
            { { 12, 0 }, { 12, 16 }, { 12, 28 }, { 12, 16 } },
            { { 12, 0 }, { 12, 16 }, { 12, 28 }, { 12, 16 } }
        }
    };

    /**
     * One row per skill id (id & 255), filled by readSkills: skill type, effect id, effect palette,
     * effect offset (two values), cast pose code, level step, hit frame, hit offset x, hit offset y,
     * hit width, hit height. A skill without a row has type 0, effect 0, palette 0, no offset,
     * pose 22, level step 1 and no hit area.
     */
    private static byte[][] skillTable = new byte[256][];
    private static final int SKILL_COLUMNS = 12;

    private static final int IDLE = 0;
    private static final int HURT = 5;
    private static final int SPECIAL = 8;
    private static final int ACTION = 9;
    private static final int HURT_TICKS = 4;
    private static final int CAST_TICKS = 6;
    /**
     * Pixels per frame while a direction key is held, on one axis.
     */
    private static final int STEP = 4;
    /**
     * Height of the HUD band over the top of the screen; the camera may rise this far above the
     * map.
     */
    private static final int HUD_HEIGHT = 37;
    /**
     * A monster this close (in pixels) becomes the target of an attack or skill.
     */
    private static final int ATTACK_RANGE = 60;
    private static final int ITEM_COOLDOWN = 40;
    private static final int ICON_SIZE = 15;
    private static final int POSE_HIT = 1;
    private static final int POSE_WALK = 7;
    private static final int POSE_CAST = 22;

    private GameCanvas game;

    public String name = "";
    public String title = "";
    /**
     * Title number of 1016, next to rank and grade.
     */
    public byte titleId;
    public int titleIndex;
    public int playerId;
    public byte gender;
    public byte profession;
    public byte faction;
    /**
     * [0] the style byte drawn with the character (as a role's style in the role list).
     */
    public byte[] parts = new byte[1];
    public int statPoints;
    /**
     * Experience the top bar fills towards (attribute 4 is drawn against it).
     */
    public int experience;
    public int honor;
    public int points;
    public int rank;
    public int grade;
    public int reputation;
    public int merit;
    public int loginStamp;
    /**
     * Attribute values by id (see the class comment).
     */
    public int[] attributes = new int[50];
    /**
     * The own profile (装备 page): the eight stats another player sees of him through 1006, in its
     * order, kept from the attributes of PROFILE_IDS.
     */
    public int[] profileStats = new int[8];
    /**
     * Hit points, mana, attack, defence, magic, magic defence, speed, luck.
     */
    private static final byte[] PROFILE_IDS = {16, 24, 28, 30, 32, 36, 34, 38};
    public int extraHp;
    public int extraMp;
    public int lives;
    public int maxLives;
    public int statusCount;

    public int[] equipIds = new int[8];
    public byte[] equipLevels = new byte[8];
    public byte[] equipGrades = new byte[8];
    public byte[] equipColors = new byte[8];
    public byte[] equipHoles = new byte[8];
    public byte[] equipStars = new byte[8];
    /**
     * Look of each of the eight equipment parts, as drawn.
     */
    public int[] equipment = new int[8];
    public byte[] equipStates = new byte[8];

    /**
     * Eight shortcuts, two pages of four: {id (negative = empty), type (0 skill, 1 item), level,
     * item type}.
     */
    public short[][] shortcuts = new short[8][4];
    public short[] shortcutCounts = new short[8];

    /**
     * Status effects the player has, ids 1 to ActorTracker.baseCount, the first skillCount in use;
     * skillMask has bit id set for each.
     */
    public byte[] skills = new byte[ActorTracker.baseCount];
    public int skillCount;
    public int skillMask;
    /**
     * Marker animations over the head for a status effect gained: primary (effect set animation
     * 8) and secondary (7). ActorTracker starts and draws them.
     */
    public final AnimPair cooldowns = new AnimPair();

    public int partyId = -1;
    public boolean inTeam;
    public boolean partyLeader;
    public boolean partyIconHidden;
    public int guildId = -1;
    public String guildName = "";
    public boolean guildLeader;
    public boolean guildLeaveFree;
    public int[] friendIds;
    public int[] unlockedIds;
    public boolean inTransaction;
    public int transactionId = -1;
    public boolean transactionReady;
    public boolean isStalling;
    public boolean hasIcon;
    public boolean iconMenu;
    public boolean pvpEnabled;
    public boolean silenced;
    public boolean escorting;
    public boolean cartAlive;
    public boolean hasCart;
    public int cartHp;

    /**
     * Item waiting for "use?" confirmation and whether it stays on screen.
     */
    public int pendingItem;
    public boolean pendingStays;
    /**
     * The last request sendRequest sent (4014: -1 all equipment, -2 the bag, or an item); the
     * yes of the server's prompt (kind 93) answers it with its magnitude.
     */
    public int pendingRequestId;
    public boolean promptPending;
    public boolean promptShown;
    public int promptTarget;
    public boolean active;
    public boolean waiting;
    public int step;
    public boolean locked;
    public boolean actionAvailable;
    public boolean needsRedraw;

    public int state;
    public int actionTime;
    public int actionLength;
    /**
     * 0 walking, 2 standing (sent with the path, 1005).
     */
    public int moveState = 2;
    public boolean moving;
    /**
     * 0 up, 1 right, 2 down, 3 left.
     */
    public byte facing = 2;
    public int depthOffset;
    public short cameraX;
    public short cameraY;
    /**
     * Position the server forces (2102/2103 for this player), taken once game.forcePosition is
     * set; 0, 0 is none.
     */
    public int targetX;
    public int targetY;
    public Distance target;
    public Distance focus;
    public Object spot;
    public Object path;
    /**
     * The skill effect running on the player (a skill hit, or its own cast) while effectActive.
     */
    public BattleEffect effect;
    public boolean effectActive;

    private int[] anim = new int[5];
    private int[] extraAnim = new int[5];
    private int[] bubble;
    private int stateTicks;
    private int comboStep = -1;
    private boolean comboQueued;
    private boolean fireHeld;
    private short cooldownItem = -1;
    private int itemCooldown;

    /**
     * Two animation states of one effect set.
     */
    public static final class AnimPair {
        public int[] primary;
        public int[] secondary;
    }

    public EffectTable(GameCanvas game) {
        this.game = game;
        this.effect = new BattleEffect(game);
        for (int i = 0; i < this.shortcuts.length; i++) {
            this.shortcuts[i][0] = -1;
        }
        for (int i = 0; i < this.equipIds.length; i++) {
            this.equipIds[i] = -1;
        }
        this.anim[1] = -1;
    }

    /**
     * Animation id of pose code (see the class comment) seen from facing, for gender 0 or 1.
     */
    public static int animationId(int code, int facing, int gender) {
        return (gender == 1 ? 31 : 0) + code + (facing == 0 ? 0 : facing == 2 ? 2 : 1);
    }

    /**
     * Animation id of action emote in the player's facing and gender.
     */
    public final int emoteAnim(byte emote) {
        return animationId(1 + 3 * emote, this.facing, this.gender);
    }

    private static byte skill(byte id, int column, int otherwise) {
        byte[] row = skillTable[id & 255];
        return row == null ? (byte) otherwise : row[column];
    }

    public static int skillType(byte id) {
        return skill(id, 0, 0);
    }

    public static byte effectType(byte id) {
        return skill(id, 1, 0);
    }

    /**
     * Palette row (0 to 8) of the skill's effect.
     */
    public static byte effectPalette(byte id) {
        return skill(id, 2, 0);
    }

    /**
     * Offset {along, across} of the effect from a caster facing right; other facings turn it.
     */
    public static byte[] effectOffset(byte id) {
        return new byte[] { skill(id, 3, 0), skill(id, 4, 0) };
    }

    public static byte castAnimation(byte id) {
        return skill(id, 5, POSE_CAST);
    }

    /**
     * Skill levels per effect level, at least 1.
     */
    public static int levelStep(byte id) {
        return Math.max(1, skill(id, 6, 1));
    }

    /**
     * Frame of the skill's effect on which it hits; -1 for a skill without a hit area.
     */
    public static int hitFrame(byte id) {
        return skill(id, 7, -1);
    }

    public static int hitOffsetX(byte id) {
        return skill(id, 8, 0);
    }

    public static int hitOffsetY(byte id) {
        return skill(id, 9, 0);
    }

    public static int hitWidth(byte id) {
        return skill(id, 10, 0);
    }

    public static int hitHeight(byte id) {
        return skill(id, 11, 0);
    }

    /**
     * Reads the skill table of 1011 over the previous one: i16 count, then count times i8 skill
     * id and the twelve i8 columns of skillTable in order.
     */
    public static void readSkills(DataInputStream stream) throws IOException {
        skillTable = new byte[256][];
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            byte id = stream.readByte();
            byte[] row = new byte[SKILL_COLUMNS];
            stream.readFully(row);
            skillTable[id & 255] = row;
        }
    }

    public final int getAttr(byte id) {
        return this.attributes[id];
    }

    /**
     * Attribute 14 is also the level.
     */
    public final void setAttr(byte id, int value) {
        this.attributes[id] = value;
        for (int k = 0; k < PROFILE_IDS.length; k++) {
            if (PROFILE_IDS[k] == id) {
                this.profileStats[k] = value;
            }
        }
        if (id == 14) {
            this.level = (short) value;
        }
    }

    /**
     * Takes every attribute from a 50-byte stat block (layout in the class comment).
     */
    public final void loadStats(byte[] block) {
        int id = 0;
        while (id < 50) {
            int width = id < 12 || id == 16 || id == 20 ? 4 : 2;
            int value = 0;
            for (int i = 0; i < width; i++) {
                value = (value << 8) | (block[id + i] & 0xFF);
            }
            setAttr((byte) id, width == 2 ? (short) value : value);
            id += width;
        }
    }

    /**
     * Stats update (4207): the 50-byte stat block, i16 stat points, i32 experience, as in 1011.
     */
    public final void readStats(DataInputStream stream) throws IOException {
        byte[] block = new byte[50];
        stream.readFully(block);
        loadStats(block);
        this.statPoints = stream.readShort();
        this.experience = stream.readInt();
    }

    /**
     * Bag of 1011: i16 count, then count times i32 item id, i16 type, i16 count, i32 price, i8
     * flags, i8 level. The item panel loads its own copy (2007), so these are only consumed.
     */
    public final void readBag(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        stream.skipBytes(count * 14);
    }

    /**
     * Before a new stat block (1014/1015): attributes, status effects and any action are dropped.
     */
    public final void resetStats() {
        for (int i = 0; i < this.attributes.length; i++) {
            this.attributes[i] = 0;
        }
        this.profileStats = new int[PROFILE_IDS.length];
        for (int i = 0; i < this.skills.length; i++) {
            this.skills[i] = 0;
        }
        this.skillCount = 0;
        this.skillMask = 0;
        this.extraHp = 0;
        this.extraMp = 0;
        this.state = IDLE;
        this.target = null;
        this.bubble = null;
        this.needsRedraw = true;
    }

    public final int baseAttack() {
        return getAttr((byte) 28);
    }

    public final int baseDefense() {
        return getAttr((byte) 30);
    }

    public final int baseMagic() {
        return getAttr((byte) 32);
    }

    public final int baseSpeed() {
        return getAttr((byte) 34);
    }

    public final void setGender(byte gender) {
        this.gender = gender;
        this.anim[1] = -1;
    }

    /**
     * The class also picks the animation set (GameCanvas.animators[profession]).
     */
    public final void setProfession(byte profession) {
        this.profession = profession;
        this.anim[1] = -1;
    }

    public final void setEquipment(int[] looks) {
        this.equipment = looks;
    }

    public final void setEquipStates(byte[] states) {
        this.equipStates = states;
    }

    /**
     * Fills shortcut slot; with send the server is told as well (4204: i8 slot, i16 id, i8 type,
     * then type 0: i8 level, type 1: i8 item type, i8 count, i8 level, as the server lists them).
     */
    public final void setSkillSlot(byte slot, short id, byte type, byte skillLevel, byte itemType, byte count, boolean send) {
        this.shortcuts[slot][0] = id;
        this.shortcuts[slot][1] = type;
        this.shortcuts[slot][2] = skillLevel;
        this.shortcuts[slot][3] = itemType;
        this.shortcutCounts[slot] = count;
        if (send) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeShort(4204);
                out.writeByte(slot);
                out.writeShort(id);
                out.writeByte(type);
                if (type == 0) {
                    out.writeByte(skillLevel);
                } else if (type == 1) {
                    out.writeByte(itemType);
                    out.writeByte(count);
                    out.writeByte(skillLevel);
                }
                NetworkClient.enqueue(bytes.toByteArray());
                out.close();
            } catch (Exception e) {
            }
        }
    }

    public final boolean isDead() {
        return getAttr((byte) 16) <= 0;
    }

    /**
     * True while the player cannot pick anything up: dead, in a hit pause, attacking or casting,
     * or in state 112.
     */
    public final boolean isBusy() {
        return isDead() || this.state == HURT || this.state == ACTION || this.state == 112;
    }

    /**
     * Stops walking and cancels an attack or cast in progress.
     */
    public final void reset() {
        this.moving = false;
        this.moveState = 2;
        if (this.state == ACTION) {
            this.state = IDLE;
        }
        this.comboStep = -1;
        this.comboQueued = false;
        this.fireHeld = false;
    }

    /**
     * The server ended whatever the player was doing (8303): targets and prompts go too.
     */
    public final void clearState() {
        reset();
        this.target = null;
        this.focus = null;
        this.spot = null;
        this.path = null;
        this.actionAvailable = false;
        this.promptPending = false;
        this.promptShown = false;
    }

    public final void clearPendingRequest() {
        this.pendingRequestId = 0;
    }

    /**
     * Answers a server prompt, or asks for a repair (-1 all equipment, -2 the bag): 4014, i32 id.
     */
    public final void sendRequest(int id) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(4014);
            out.writeInt(id);
            this.pendingRequestId = id;
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * One frame of walking in direction dir (0 up, 1 right, 2 down, 3 left) while its key is
     * held, kept inside the map.
     */
    public final void move(byte dir) {
        if (this.locked || isDead() || this.state == HURT || this.state == ACTION || this.state == 112 || this.game.forcePosition || !this.game.view.canMove()) {
            return;
        }
        this.facing = dir;
        int x = this.posX;
        int y = this.posY;
        switch (dir) {
            case 0:
                y -= STEP;
                break;
            case 1:
                x += STEP;
                break;
            case 2:
                y += STEP;
                break;
            case 3:
                x -= STEP;
                break;
            default:
                return;
        }
        this.posX = (short) Math.max(0, Math.min(x, this.game.view.mapWidth - spriteWidth));
        this.posY = (short) Math.max(0, Math.min(y, this.game.view.mapHeight - spriteHeight));
        this.moving = true;
        this.moveState = 0;
    }

    /**
     * A direction key was released.
     */
    public final void onDirectionKey() {
        this.moving = false;
        this.moveState = 2;
    }

    /**
     * The fire key was released: the next press may queue another combo step.
     */
    public final void onFireKey() {
        this.fireHeld = false;
    }

    /**
     * Fire key: starts a melee combo on the nearest monster, or queues the next step of the
     * combo running.
     */
    public final void attack() {
        if (this.fireHeld) {
            return;
        }
        this.fireHeld = true;
        if (isDead() || this.state == HURT || this.state == 112) {
            return;
        }
        if (this.state == ACTION) {
            if (this.comboStep >= 0 && this.comboStep + 1 < comboFrames[this.profession].length) {
                this.comboQueued = true;
            }
            return;
        }
        pickTarget();
        this.comboStep = -1;
        nextCombo();
    }

    /**
     * Plays the next combo step and tells the others (8301 action 2: attack kind 1, the step,
     * no target).
     */
    private void nextCombo() {
        int entry = comboFrames[this.profession][++this.comboStep];
        this.comboQueued = false;
        this.state = ACTION;
        this.actionTime = 0;
        this.actionLength = entry & 255;
        play(entry >> 8, true, false);
        this.game.view.sendPosition((byte) 2, 1, this.comboStep, -1, System.currentTimeMillis());
    }

    /**
     * Digit keys 1, 3, 7, 9: the shortcut in that cell of the page shown casts its skill or uses
     * its item.
     */
    public final void handleShortcut(int key) {
        int cell;
        switch (key) {
            case 49:
                cell = 0;
                break;
            case 51:
                cell = 1;
                break;
            case 55:
                cell = 2;
                break;
            case 57:
                cell = 3;
                break;
            default:
                return;
        }
        int slot = cell + this.game.tabOffset;
        short id = this.shortcuts[slot][0];
        if (id < 0 || isDead()) {
            return;
        }
        if (this.shortcuts[slot][1] == 0) {
            cast((byte) id, this.shortcuts[slot][2]);
        } else if (this.shortcuts[slot][1] == 1 && this.shortcutCounts[slot] > 0 && !(this.itemCooldown > 0 && this.cooldownItem == id)) {
            this.game.view.sendAction(id, (byte) 0, (byte) 30, (byte) 0, true);
            this.cooldownItem = id;
            this.itemCooldown = ITEM_COOLDOWN;
        }
    }

    /**
     * Casts skill at its level: the cast pose, its effect (turned to the facing, as other
     * players' casts are), and 8301 action 3 (attack kind 2, the skill, its level).
     */
    private void cast(byte skill, int skillLevel) {
        if (this.silenced || this.state == HURT || this.state == ACTION || this.state == 112) {
            return;
        }
        pickTarget();
        this.state = ACTION;
        this.comboStep = -1;
        this.comboQueued = false;
        this.actionTime = 0;
        this.actionLength = CAST_TICKS;
        play(castAnimation(skill), true, false);
        if (!this.effectActive) {
            this.effectActive = true;
            byte[] offset = effectOffset(skill);
            int dx = 0;
            int dy = 0;
            switch (this.facing) {
                case 0:
                    dx = offset[1];
                    dy = -offset[0];
                    break;
                case 1:
                    dx = offset[0];
                    dy = offset[1];
                    break;
                case 2:
                    dx = offset[1];
                    dy = offset[0];
                    break;
                case 3:
                    dx = -offset[0];
                    dy = offset[1];
                    break;
                default:
                    break;
            }
            this.effect.init(this.facing, this.posX, this.posY, (short) 0, (short) 0, false, this.facing);
            this.effect.start(skill, effectType(skill), this.posX + spriteWidth / 2 + dx, this.posY + spriteHeight + dy, effectPalette(skill),
                    (byte) Math.min(3, 1 + (skillLevel - 1) / levelStep(skill)));
        }
        this.game.view.sendPosition((byte) 3, 2, skill, skillLevel, System.currentTimeMillis());
    }

    /**
     * The nearest living monster within ATTACK_RANGE becomes the target, and the player turns to
     * it: horizontally first, and on a diagonal the vertical wins.
     */
    private void pickTarget() {
        Npc[] monsters = World.monsters;
        if (monsters == null) {
            return;
        }
        Npc nearest = null;
        int best = ATTACK_RANGE;
        for (int i = 0; i < monsters.length; i++) {
            Npc npc = monsters[i];
            if (npc != null && npc.visible && !npc.isDead()) {
                int d = Distance.between(this, npc);
                if (d < best) {
                    best = d;
                    nearest = npc;
                }
            }
        }
        if (nearest == null) {
            return;
        }
        this.target = nearest;
        if (nearest.posX > this.posX) {
            this.facing = 1;
        } else if (nearest.posX < this.posX) {
            this.facing = 3;
        }
        if (nearest.posY > this.posY) {
            this.facing = 2;
        } else if (nearest.posY < this.posY) {
            this.facing = 0;
        }
    }

    /**
     * Plays a hit on the player, as on any actor: the damage number (style numberStyle, none for
     * 9999), the spark animation of the effect set, a short hit pause and, for shake above 0, a
     * view shake of that many frames. The caller starts the skill's effect; source, hitType,
     * skillId and flag are not read here.
     */
    public final void hurt(Object source, byte hitType, byte skillId, byte numberStyle, byte shake, byte spark, short amount, boolean flag) {
        if (Math.abs(amount) != 9999) {
            GameCanvas.showSkillEffect((short) -amount, this, this.posX, this.posY, numberStyle);
        }
        if (!isDead() && this.state != SPECIAL) {
            this.state = HURT;
            this.stateTicks = 0;
            this.moving = false;
            this.moveState = 2;
            this.comboQueued = false;
            play(POSE_HIT, true, false);
        }
        if (this.bubble == null || this.bubble[1] != spark) {
            this.bubble = new int[5];
            this.game.animators[2].setAnimation(spark, 0, this.bubble);
        }
        if (shake > 0 && !this.game.view.isShaking) {
            this.game.view.shakeStartX = this.cameraX;
            this.game.view.shakeStartY = this.cameraY;
            this.game.view.shakeTicks = shake;
            this.game.view.isShaking = true;
        }
    }

    /**
     * Back to life with full hit points and mana (the server sends the real values).
     */
    public final void revive() {
        setAttr((byte) 16, getAttr((byte) 20));
        setAttr((byte) 24, getAttr((byte) 26));
        this.state = IDLE;
        reset();
        this.target = null;
        this.needsRedraw = true;
    }

    public final void enterSpecialState() {
        reset();
        this.state = SPECIAL;
    }

    public final void leaveSpecialState() {
        this.state = IDLE;
    }

    /**
     * Starts pose code unless it is already showing. restart plays it again from its first step,
     * loop starts it again once it has ended (standing and walking); otherwise it stays on its
     * last step.
     */
    private void play(int code, boolean restart, boolean loop) {
        int id = animationId(code, this.facing, this.gender);
        if (restart || this.anim[1] != id || loop && this.anim[4] == 0) {
            this.anim[1] = -1;
            this.game.animators[this.profession].setAnimation(id, 0, this.anim);
        }
    }

    /**
     * One frame of logic before the scene is drawn: a forced position, the hit pause, the action
     * and combo, the pose and the camera.
     */
    public final void prepareFrame() {
        if (this.needsRedraw) {
            this.needsRedraw = false;
            this.anim[1] = -1;
            this.bubble = null;
            this.effect = new BattleEffect(this.game);
            this.effectActive = false;
        }
        if (this.itemCooldown > 0) {
            this.itemCooldown--;
        }
        if (this.target instanceof Npc && ((Npc) this.target).isDead()) {
            this.target = null;
        }
        if (this.game.forcePosition) {
            this.game.forcePosition = false;
            if (this.targetX != 0 || this.targetY != 0) {
                this.posX = (short) this.targetX;
                this.posY = (short) this.targetY;
                this.targetX = 0;
                this.targetY = 0;
                reset();
            }
        }
        if (this.state == HURT) {
            if (++this.stateTicks >= HURT_TICKS) {
                this.state = IDLE;
            }
        } else if (this.state == ACTION) {
            if (++this.actionTime >= this.actionLength) {
                if (this.comboQueued && this.comboStep >= 0 && this.comboStep + 1 < comboFrames[this.profession].length) {
                    nextCombo();
                } else {
                    this.state = IDLE;
                    this.comboStep = -1;
                    this.fireHeld = false;
                }
            }
        }
        if (isDead()) {
            play(POSE_HIT, false, false);
        } else if (this.state != HURT && this.state != ACTION) {
            if (this.moving) {
                play(POSE_WALK, false, true);
            } else {
                play(idleFrames[this.facing], false, true);
            }
        }
        followCamera();
    }

    /**
     * Centres the camera on the player within the map, below the HUD band; a shaking view keeps
     * its own camera.
     */
    private void followCamera() {
        GameView view = this.game.view;
        if (view == null || view.isShaking) {
            return;
        }
        int x = this.posX + spriteWidth / 2 - GameCanvas.screenWidth / 2;
        int y = this.posY + spriteHeight / 2 - (GameCanvas.screenHeight + HUD_HEIGHT) / 2;
        if (x + GameCanvas.screenWidth >= view.mapWidth) {
            x = view.mapWidth - GameCanvas.screenWidth;
        }
        if (x < 0) {
            x = 0;
        }
        if (y + GameCanvas.screenHeight > view.mapHeight) {
            y = view.mapHeight - GameCanvas.screenHeight;
        }
        if (y < -HUD_HEIGHT) {
            y = -HUD_HEIGHT;
        }
        this.cameraX = (short) x;
        this.cameraY = (short) y;
    }

    /**
     * Draws the character, its hit spark and the skill effect running on it.
     */
    public final void draw() {
        int screenX = this.posX - this.cameraX;
        int screenY = this.posY - this.cameraY;
        this.game.drawActor(screenX, screenY, this.profession, this.parts[0], this.facing, this.anim, GameView.frameCounter, this.gender, this.profession,
                this.equipment, this.equipStates, true, this.extraAnim, false);
        if (this.bubble != null) {
            this.game.animators[2].draw(screenX + 5, screenY + spriteHeight / 3, this.game.animationImages[2], this.bubble, 0);
            this.game.animators[2].advance(this.bubble);
            if (this.bubble[4] == 0) {
                this.bubble = null;
            }
        }
        if (this.effectActive && this.effect.update((short) 0, (short) 0, false, true)) {
            this.effectActive = false;
        }
    }

    /**
     * The player's name over its head, and its title above that, unless labels are off
     * (displayMode 1).
     */
    public final void drawOverlay(GameCanvas canvas) {
        if (canvas.displayMode == 1) {
            return;
        }
        int x = this.posX + spriteWidth / 2 - this.cameraX;
        int y = this.posY - 24 - this.cameraY;
        canvas.drawLabel(this.name, x, y, Graphics.HCENTER | Graphics.TOP, 8);
        if (this.title.length() > 0) {
            canvas.drawLabel(this.title, x, y - GameCanvas.fontHeight - 4, Graphics.HCENTER | Graphics.TOP, 12);
        }
    }

    /**
     * Shades an item shortcut cell at (x, y) from below while that item cannot be used again.
     */
    public final void drawCooldown(int x, int y, short itemId) {
        if (this.itemCooldown <= 0 || itemId != this.cooldownItem) {
            return;
        }
        int covered = ICON_SIZE * this.itemCooldown / ITEM_COOLDOWN;
        this.game.graphics.setColor(0);
        for (int row = ICON_SIZE - covered; row < ICON_SIZE; row += 2) {
            this.game.graphics.drawLine(x, y + row, x + ICON_SIZE - 1, y + row);
        }
    }
}
