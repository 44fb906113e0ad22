import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Form;

/**
 * This table holds the nearby actors as parallel arrays. Slot i of every per-actor array describes
 * the same actor, and only slots 0 to count-1 are in use, up to GameCanvas.maxActors.
 */
public final class ActorTracker {
    private GameCanvas game;
    GameView display2;
    protected MenuPanel listMenu;
    protected GroupPanel battleHandler;
    protected Inventory avatar;
    private FriendManager friendManager;
    protected ChatPanel chatPanel;
    protected FriendPanel accountHandler;
    protected ShopPanel shopPanel;
    public CursorPanel cursor2;
    private ParticleSystem particleSystem;
    static final int[] colorPalette = new int[]{16777214, 7864183, 7864319, 16759637, 16776960, 16777214, 16777214, 16777214, 16777214, 6356736, 6356736, 16711680, 16711680, 16711680, 16711680};
    /**
     * entries and entryValues are parallel lists, so index i in one matches index i in the other.
     * Packets 3500 and 3006 always change both together.
     */
    Vector entries = new Vector();
    Vector entryValues = new Vector();
    String selectedName = null;
    short mode;
    int counter;
    String[] options2 = null;
    short index = 0;
    byte flags2 = 0;
    private short cameraStep;
    byte lastCode;
    private byte arrowDirection;
    private boolean arrowActive;
    private String pendingText = null;
    private int pendingCount = 0;
    private int cursor = 0;
    private int blockHeight = GameCanvas.lineHeight << 1;
    private int blockTop = 0;
    private String[] options = null;
    private int info;
    private boolean confirmFlag;
    private byte iconLine;
    private short iconWidth;
    private int lastClick = 0;
    private int frameCount = 0;
    boolean dirty2 = false;
    private boolean dirty = false;
    private short hitCount;
    public byte dirtyFlag = 0;
    /**
     * This is a ring of at most four positions, and dirtyFlag is the index written next.
     */
    private short[][] positionHistory = new short[4][2];
    public int[] ids = new int[GameCanvas.maxActors];
    public String[] names = new String[GameCanvas.maxActors];
    public short[] choiceCodes = new short[GameCanvas.maxActors];
    public short[] choiceLevels = new short[GameCanvas.maxActors];
    private int[] coordX = new int[GameCanvas.maxActors];
    private byte[] coordFlags = new byte[GameCanvas.maxActors];
    private short[][] frameSetX = new short[GameCanvas.maxActors][4];
    private short[][] frameSetY = new short[GameCanvas.maxActors][4];
    private byte[] flags = new byte[GameCanvas.maxActors];
    private byte[] groupB = new byte[GameCanvas.maxActors];
    private int[] armor = new int[GameCanvas.maxActors];
    private int[][] buffIds = new int[GameCanvas.maxActors][8];
    private byte[][] buffLevels = new byte[GameCanvas.maxActors][8];
    public short[] costs = new short[GameCanvas.maxActors];
    private long[] expires = new long[GameCanvas.maxActors];
    private byte[] actionCodes = new byte[GameCanvas.maxActors];
    private byte[] damage = new byte[GameCanvas.maxActors];
    private boolean[] enabledFlags = new boolean[GameCanvas.maxActors];
    public byte[] attackTypes = new byte[GameCanvas.maxActors];
    private byte[] guildIds = new byte[GameCanvas.maxActors];
    private int[][] memberStats = new int[GameCanvas.maxActors][5];
    private int[][] memberPrevStats = new int[GameCanvas.maxActors][5];
    private byte[] attackTimer = new byte[GameCanvas.maxActors];
    private byte[] kind = new byte[GameCanvas.maxActors];
    private int[] hpValues = new int[GameCanvas.maxActors];
    private int[] mpValues = new int[GameCanvas.maxActors];
    private byte[] grades = new byte[GameCanvas.maxActors];
    public boolean[] activeFlags = new boolean[GameCanvas.maxActors];
    private BattleEffect[] items = new BattleEffect[GameCanvas.maxActors];
    private BattleEffect[] bubbles = new BattleEffect[GameCanvas.maxActors];
    public int[] bits = new int[GameCanvas.maxActors];
    private byte[] ammo = new byte[GameCanvas.maxActors];
    private boolean[] hasExtraZ = new boolean[GameCanvas.maxActors];
    private short[] extraX = new short[GameCanvas.maxActors];
    private short[] deaths = new short[GameCanvas.maxActors];
    public short count = 0;
    /**
     * byNameTable maps an actor id to its name. byIdTable maps the s8 code to a name, and the
     * first name stored for a code wins.
     */
    private Hashtable byNameTable = new Hashtable();
    private Hashtable byIdTable = new Hashtable();
    public int[][][][][] cursorGrid = new int[3][2][9][2][5];
    Vector[] groups = null;
    private int balance;
    private byte actions;
    Vector chatMessages = new Vector();
    public Form form;
    private byte bannerOffset = -10;
    private static String[] keyLabels = new String[]{"\u653b", "*", "#", "##", "0"};
    private String extraText;
    private String pendingKey;
    public int cursorColumn = 0;
    boolean canAccept;
    private boolean askingName;
    private boolean askingText;
    boolean waiting;
    byte stage;
    private byte cooldownCounter;
    static final byte baseCount = (byte) bases.length;
    private short[] scratch = new short[baseCount];

    /**
     * This dispatches one server packet by type. Any exception, including a stream that ends
     * early, is caught and printed, so the fields written before it keep their new values.
     */
    public final void handlePacket(int packetType, int status, DataInputStream stream, String message) {
        try {
            switch (packetType) {
                case 1006:
                    if (stream.readByte() == 0) {
                        this.accountHandler.load(stream);
                    } else {
                        this.display2.queueMessage("\u64cd\u4f5c\u5931\u8d25.\u8be5\u73a9\u5bb6\u5df2\u4e0b\u7ebf", (byte) 0);
                    }
                    break;
                case 1014:
                case 1015:
                    this.display2.refreshPending = false;
                    // Status 1 carries only a message, and nothing is read from the stream.
                    if (status == 1) {
                        this.display2.queueMessage(message, (byte) 0);
                    } else {
                        this.game.cameraStep.resetStats();
                        this.extraText = stream.readUTF();
                        byte[] buf = new byte[50];
                        stream.readFully(buf);
                        this.game.cameraStep.loadStats(buf);
                        this.pendingKey = stream.readUTF();
                        // An empty extra text opens the menu. Its stat ranges are read as two int
                        // offsets on each of four base stats.
                        if (this.extraText.equals("")) {
                            int i;
                            if (this.listMenu == null) {
                                this.listMenu = new MenuPanel(this.game);
                            }
                            int readInt = stream.readInt();
                            int readInt1 = stream.readInt();
                            int[] ints = new int[]{this.game.cameraStep.baseAttack(), this.game.cameraStep.baseDefense(), this.game.cameraStep.baseMagic(), this.game.cameraStep.baseSpeed()};
                            int[][] rects = new int[4][2];
                            for (i = 0; i < 4; ++i) {
                                // Each range is the base plus the offset read from the stream. For
                                // example, base 30 with offsets 5 and 12 gives 35 to 42.
                                rects[i][0] = ints[i] + stream.readInt();
                                rects[i][1] = ints[i] + stream.readInt();
                            }
                            int[] values = new int[4];
                            for (i = 0; i < 4; ++i) {
                                values[i] = stream.readInt();
                            }
                            this.listMenu.open(true, this.game.cameraStep.name, this.game.cameraStep.getAttr((byte) 14), this.game.cameraStep.profession, this.game.cameraStep.gender, this.game.cameraStep.faction, this.game.cameraStep.getAttr((byte) 0), readInt, readInt1, rects, values, this.game.cameraStep.getAttr((byte) 16), this.game.cameraStep.getAttr((byte) 24), this.game.cameraStep.getAttr((byte) 20), this.game.cameraStep.getAttr((byte) 26), this.pendingKey);
                        } else {
                            // Only packet 1014 carries the login stamp, and its position in the
                            // stream is fixed here.
                            if (packetType == 1014) {
                                this.game.cameraStep.loginStamp = stream.readInt();
                            }
                            this.game.soundState = new int[5];
                            this.game.soundChannels[2].play(65, 0, this.game.soundState);
                            ((PacketHandler) this.display2).kind = 115;
                            if (this.extraText.length() > 0) {
                                this.game.view.showNotice(this.extraText);
                            }
                            // On a new login, an attribute 14 below 6 shows the notice and returns
                            // before the register screen opens.
                            if (packetType == 1014 && this.game.newLogin) {
                                if (this.game.cameraStep.getAttr((byte) 14) < 6) {
                                    this.game.view.showNotice("\u6e38\u5ba2\u65e0\u6cd5\u4fdd\u5b58\u89d2\u8272\u7684\u6570\u636e!\u8bf7\u60a8\u5728\u6f2b\u6e38\u72b6\u6001\u4e0b\u4f7f\u7528\u6570\u5b57\u952e-0\u8fdb\u884c\u6ce8\u518c,\u6ce8\u518c\u540e\u60a8\u53ef\u4ee5\u4eab\u53d7\u5b8c\u5168\u7684\u670d\u52a1.");
                                    return;
                                }
                                if (this.game.registerScreen == null) {
                                    this.game.registerScreen = new RegisterScreen(this.game);
                                }
                                this.game.registerScreen.show(false, "");
                                if (this.game.gameMenu == null) {
                                    this.game.gameMenu = new GameMenu();
                                }
                            }
                        }
                    }
                    break;
                case 1016: {
                    int oldMask = this.game.cameraStep.skillMask;
                    int mask = stream.readInt();
                    // Mask -1 asks for a name only, and mask -2 asks for a name and a text. Both
                    // clear the skill mask, so the rebuild below empties the skill list.
                    if (mask == -1) {
                        this.askingName = true;
                        this.askingText = false;
                        this.game.cameraStep.skillMask = 0;
                    } else if (mask == -2) {
                        this.askingName = true;
                        this.askingText = true;
                        this.game.cameraStep.skillMask = 0;
                    } else {
                        this.askingName = false;
                        this.game.cameraStep.skillMask = mask;
                    }
                    short s = stream.readShort();
                    this.game.cameraStep.setAttr((byte) 16, s);
                    this.game.cameraStep.setAttr((byte) 24, stream.readShort());
                    // Bits 0 to 4 of stateBits set, in order: pvp, the special state, silenced,
                    // title index -1, and forced position. A clear bit 1 leaves the special state
                    // only while state is 8.
                    byte stateBits = stream.readByte();
                    if ((stateBits & 1) > 0) {
                        this.game.cameraStep.pvpEnabled = true;
                    } else {
                        this.game.cameraStep.pvpEnabled = false;
                    }
                    if ((stateBits & 2) > 0) {
                        this.game.cameraStep.enterSpecialState();
                    } else if (this.game.cameraStep.state == 8) {
                        this.game.cameraStep.leaveSpecialState();
                    }
                    if ((stateBits & 4) > 0) {
                        this.game.cameraStep.silenced = true;
                    } else {
                        this.game.cameraStep.silenced = false;
                    }
                    if ((stateBits & 8) > 0) {
                        this.game.cameraStep.titleIndex = -1;
                    } else {
                        this.game.cameraStep.titleIndex = 0;
                    }
                    if ((stateBits & 16) > 0) {
                        this.game.forcePosition = true;
                    } else {
                        this.game.forcePosition = false;
                    }
                    if (oldMask != this.game.cameraStep.skillMask) {
                        // rebuild the skill list so that it holds exactly the skills of the new mask
                        byte[] byArray = new byte[baseCount];
                        this.game.cameraStep.skillCount = 0;
                        for (byte i2 = 0; i2 < baseCount; ++i2) {
                            // Zero marks an empty slot. Empty slots are neither kept nor counted.
                            if (this.game.cameraStep.skills[i2] <= 0) continue;
                            // When a skill has lost its mask bit, its slot is cleared and the
                            // count drops. If the next slot holds a skill, that skill moves down
                            // and the same index is checked again.
                            if (!isBitSet(this.game.cameraStep.skillMask, this.game.cameraStep.skills[i2])) {
                                this.game.cameraStep.skills[i2] = 0;
                                this.game.cameraStep.skillCount--;
                                if (i2 < baseCount - 1 && this.game.cameraStep.skills[i2 + 1] > 0) {
                                    this.game.cameraStep.skills[i2] = this.game.cameraStep.skills[i2 + 1];
                                    this.game.cameraStep.skills[i2 + 1] = 0;
                                    --i2;
                                    continue;
                                }
                            }
                            if (!isBitSet(this.game.cameraStep.skillMask, this.game.cameraStep.skills[i2])) continue;
                            // skillCount can fall below zero while removals are counted, so it is
                            // clamped before being used as an index.
                            if (this.game.cameraStep.skillCount < 0) {
                                this.game.cameraStep.skillCount = 0;
                            }
                            byArray[this.game.cameraStep.skillCount] = this.game.cameraStep.skills[i2];
                            this.game.cameraStep.skillCount++;
                        }
                        // Skill ids 1 to baseCount that are set in the mask but missing from
                        // byArray are appended at skillCount. Each new slot's scratch entry starts
                        // at screenWidth.
                        byte n4 = 1;
                        while (n4 < baseCount + 1) {
                            int i = 0;
                            while (i < this.game.cameraStep.skillCount) {
                                if (n4 == byArray[i]) break;
                                ++i;
                            }
                            if (i >= this.game.cameraStep.skillCount && isBitSet(this.game.cameraStep.skillMask, n4)) {
                                if (this.game.cameraStep.skillCount < 0) {
                                    this.game.cameraStep.skillCount = 0;
                                }
                                this.game.cameraStep.skills[this.game.cameraStep.skillCount] = n4;
                                this.scratch[this.game.cameraStep.skillCount] = GameCanvas.screenWidth;
                                // Ids 10 to 18 and 20 to 27 are left out. Of the rest, 9 uses the
                                // primary cooldown array and counts 1. Ids 1 to 8, 19 and those
                                // above 27 use the secondary array and count 10.
                                if (n4 != 17 && n4 != 11 && n4 != 10 && n4 != 12 && n4 != 13 && n4 != 18 && n4 != 16 && n4 != 20 && n4 != 21 && n4 != 14 && n4 != 15 && n4 != 22 && n4 != 23 && n4 != 24 && n4 != 25 && n4 != 26 && n4 != 27) {
                                    if (n4 > 8 && n4 < 18) {
                                        this.cooldownCounter++;
                                        if (this.game.cameraStep.cooldowns.primary == null) {
                                            this.game.cameraStep.cooldowns.primary = new int[5];
                                        }
                                        // Element 4 is set to -1 before play receives the array.
                                        this.game.cameraStep.cooldowns.primary[4] = -1;
                                        this.game.effectChannel.play(8, 0, this.game.cameraStep.cooldowns.primary);
                                    } else {
                                        this.cooldownCounter += 10;
                                        if (this.game.cameraStep.cooldowns.secondary == null) {
                                            this.game.cameraStep.cooldowns.secondary = new int[5];
                                        }
                                        this.game.cameraStep.cooldowns.secondary[4] = -1;
                                        this.game.effectChannel.play(7, 0, this.game.cameraStep.cooldowns.secondary);
                                    }
                                }
                                this.game.cameraStep.skillCount++;
                            }
                            ++n4;
                        }
                    }
                    // These trailing fields are always read, whether or not the skill list was
                    // rebuilt.
                    this.game.cameraStep.rank = stream.readByte();
                    this.game.cameraStep.grade = stream.readByte();
                    this.game.cameraStep.title = stream.readByte();
                    this.game.cameraStep.reputation = stream.readShort();
                    this.game.cameraStep.merit = stream.readShort();
                    break;
                }
                case 1021: {
                    byte b3 = stream.readByte();
                    if (this.particleSystem == null) {
                        this.particleSystem = new ParticleSystem(this.game);
                    }
                    ParticleSystem effect = this.particleSystem;
                    // The tens digit selects the effect kind and the units digit its level. For
                    // example, 21 gives kind 2, level 1. Because the effect object is reused,
                    // levels other than 0 to 2 keep the size fields from the previous effect.
                    effect.kind = (byte) (b3 / 10);
                    effect.level = (byte) (b3 % 10);
                    switch (effect.kind) {
                        case 1: {
                            effect.style = 5;
                            switch (effect.level) {
                                case 0: {
                                    effect.width = 60;
                                    effect.height = 60;
                                    effect.count = 50;
                                    effect.speed = 2;
                                    break;
                                }
                                case 1: {
                                    effect.width = 45;
                                    effect.height = 45;
                                    effect.count = 40;
                                    effect.speed = 2;
                                    break;
                                }
                                case 2: {
                                    effect.width = 35;
                                    effect.height = 30;
                                    effect.count = 30;
                                    effect.speed = 3;
                                }
                            }
                            effect.frames = null;
                            effect.start();
                            break;
                        }
                        case 2: {
                            effect.style = 4;
                            switch (effect.level) {
                                case 0: {
                                    effect.width = 100;
                                    effect.height = 100;
                                    effect.count = 14;
                                    break;
                                }
                                case 1: {
                                    effect.width = 80;
                                    effect.height = 80;
                                    effect.count = 16;
                                    break;
                                }
                                case 2: {
                                    effect.width = 60;
                                    effect.height = 60;
                                    effect.count = 18;
                                }
                            }
                            effect.frames = null;
                            effect.start();
                            break;
                        }
                        case 3: {
                            effect.style = 3;
                            // For kind 3, speed equals the level. The width shrinks to 5/5, 3/5
                            // and 2/5 of the screen: with a screen width of 240, that gives 240,
                            // 144 and 96.
                            effect.speed = effect.level;
                            effect.height = GameCanvas.screenHeight;
                            switch (effect.level) {
                                case 0: {
                                    effect.width = GameCanvas.screenWidth;
                                    effect.count = 20;
                                    break;
                                }
                                case 1: {
                                    effect.width = GameCanvas.screenWidth * 3 / 5;
                                    effect.count = 22;
                                    break;
                                }
                                case 2: {
                                    effect.width = (GameCanvas.screenWidth << 1) / 5;
                                    effect.count = 24;
                                }
                            }
                            effect.frames = null;
                            effect.start();
                        }
                    }
                    break;
                }
                case 1022: {
                    int[] equipment = new int[8];
                    // The eight equipment bytes are signed and widened to int.
                    for (byte b = 0; b < equipment.length; ++b) {
                        equipment[b] = stream.readByte();
                    }
                    this.game.cameraStep.setEquipment(equipment);
                    break;
                }
                case 2004: {
                    if (this.friendManager == null) {
                        this.friendManager = new FriendManager(this.game);
                    }
                    this.friendManager.handleList(message, status, stream);
                    break;
                }
                case 2006: {
                    this.display2.refreshPending = false;
                    this.display2.readList(stream);
                    break;
                }
                case 6701:
                case 6702:
                case 6703:
                case 6704:
                case 6705:
                case 6706:
                case 6708:
                case 6711:
                case 6712:
                case 6713:
                case 6781:
                case 6783:
                case 6784:
                case 4202:
                case 2007: {
                    if (this.battleHandler == null) {
                        this.battleHandler = new GroupPanel(this.game);
                    }
                    this.battleHandler.handlePacket(packetType, status, stream, message);
                    break;
                }
                case 2008: {
                    this.display2.refreshPending = false;
                    this.cursor2.load(stream);
                    break;
                }
                case 2009: {
                    this.game.view.refreshPending = false;
                    if (this.shopPanel == null) {
                        this.shopPanel = new ShopPanel(this.game);
                    }
                    // If loading fails, the view goes back. Otherwise any earlier selection is
                    // selected again.
                    if (this.shopPanel.load(stream)) {
                        if (this.shopPanel.selected != -1) {
                            this.shopPanel.select(this.shopPanel.selected);
                        }
                        break;
                    }
                    this.display2.goBack();
                    break;
                }
                case 2011: {
                    this.display2.refreshPending = false;
                    if (this.avatar == null) {
                        this.avatar = new Inventory(this.game);
                    }
                    this.avatar.load(stream);
                    break;
                }
                case 2101: {
                    if (!this.display2.isInScene()) break;
                    byte b = stream.readByte();
                    // An empty or negative count ends the packet. In map mode 1 it also empties
                    // the table by zeroing count, without calling removeAt on any slot.
                    if (b <= 0) {
                        if (this.game.mapMode == 1) {
                            this.count = 0;
                        }
                        break;
                    }
                    for (byte i = 0; i < b; ++i) {
                        int n13 = stream.readInt();
                        short n14 = (short) stream.readByte();
                        // The low 24 bits of the word are the actor id. For example, 0x05ABCDEF
                        // gives id 0xABCDEF, and its top byte 0x05 becomes the low byte of state.
                        int n15 = n13 & 0xFFFFFF;
                        // the state spans the top byte of the id word and one extra byte
                        short state = (short) (n14 << 8 | n13 >>> 24);
                        byte b9 = stream.readByte();
                        // The top two bits of b9 are the attack type (0 to 3) and the low six bits
                        // are the damage value (0 to 63). For example, 0xC5 gives type 3 and
                        // damage 5. The mask after the arithmetic shift removes the sign bits.
                        byte b10 = (byte) (b9 >> 6 & 3);
                        byte b11 = (byte) (b9 & 0x3F);
                        int n17 = stream.readInt();
                        int n18 = stream.readInt();
                        short[] sArray = unpackCoords(n17);
                        short[] sArray2 = unpackCoords(n18);
                        if (n15 == NetworkClient.playerId) continue;
                        // If the group panel targets this actor, hasFlag8(state) is false and the
                        // view kind is 10, 46 or 51, the panel closes and the view goes back.
                        if (this.battleHandler != null && n15 == this.battleHandler.targetId && !hasFlag8(state) && (((PacketHandler) this.display2).kind == 10 || ((PacketHandler) this.display2).kind == 46 || ((PacketHandler) this.display2).kind == 51)) {
                            this.battleHandler.close();
                            this.game.view.goBack();
                        }
                        // There is no break here, so every slot holding this id gets the update.
                        for (byte j = 0; j < this.count; ++j) {
                            if (n15 != this.ids[j]) continue;
                            this.damage[j] = b11;
                            // When the low three bits of state equal 1, the last point (index 3)
                            // of each coordinate set becomes the current position. Frames restart
                            // at index 3 only when the packed pair changed.
                            if ((byte) (state & 7) == 1) {
                                this.choiceCodes[j] = sArray[3];
                                this.choiceLevels[j] = sArray2[3];
                                // The int sum of the two packed coordinate words is the change
                                // key. Frames are replaced only when this sum differs from the
                                // stored one.
                                if (this.expires[j] != n17 + n18) {
                                    this.expires[j] = n17 + n18;
                                    this.coordFlags[j] = 3;
                                    this.frameSetX[j] = sArray;
                                    this.frameSetY[j] = sArray2;
                                }
                            } else {
                                // While guildIds is 2, the stored frame set is kept, whatever
                                // coordinates arrive.
                                if (this.guildIds[j] != 2 && this.expires[j] != n17 + n18) {
                                    this.expires[j] = n17 + n18;
                                    this.frameSetX[j] = sArray;
                                    this.frameSetY[j] = sArray2;
                                    this.coordFlags[j] = 0;
                                }
                                // The attack type is applied only when the actor stands exactly on
                                // the point its current frame index names.
                                if (this.choiceCodes[j] == this.frameSetX[j][this.coordFlags[j]] && this.choiceLevels[j] == this.frameSetY[j][this.coordFlags[j]]) {
                                    this.attackTypes[j] = b10;
                                }
                            }
                            this.costs[j] = state;
                            this.damage[j] = b11;
                        }
                    }
                    break;
                }
                case 2102: {
                    if (!this.display2.isInScene()) break;
                    byte b = stream.readByte();
                    if (b <= 0) break;
                    for (byte i = 0; i < b; ++i) {
                        int n13 = stream.readInt();
                        byte b14 = stream.readByte();
                        // The packed word holds several fields: bits 0 to 23 are the actor id, bit
                        // 44 is a one-bit flag, bits 45 and 46 are a two-bit group, and bits 47 to
                        // 58 are a 12-bit state. For example, (5L << 47) | (2L << 45) | (1L << 44)
                        // | 0x00ABCD gives id 0xABCD, flag 1, group 2 and state 5.
                        long packed = stream.readLong();
                        int n = (int) (packed & 0xFFFFFFL);
                        byte b12 = (byte) (int) (packed >> 44 & 1L);
                        byte b13 = (byte) (int) (packed >> 45 & 3L);
                        short s3 = (short) (int) (packed >> 47 & 0xFFFL);
                        byte b15 = stream.readByte();
                        byte b16 = stream.readByte();
                        // Bits 0 and 1 of b15 are the attack type, and bit 7 says whether two
                        // extra shorts follow the coordinates. The reads below must keep this wire
                        // order.
                        byte b17 = (byte) (b15 & 3);
                        boolean flag = (b15 >> 7 & 1) > 0;
                        int n19 = stream.readInt();
                        int n20 = stream.readInt();
                        short[] sArray = unpackCoords(n19);
                        short[] sArray3 = unpackCoords(n20);
                        short s5 = 0;
                        short s6 = 0;
                        // The two shorts are on the wire only when the flag bit is set. Otherwise
                        // both stay 0.
                        if (flag) {
                            s5 = stream.readShort();
                            s6 = stream.readShort();
                        }
                        byte b18 = stream.readByte();
                        int[] nArray = new int[8];
                        for (byte b19 = 0; b19 < nArray.length; ++b19) {
                            nArray[b19] = stream.readByte();
                        }
                        byte[] byArray = new byte[8];
                        for (byte b19 = 0; b19 < byArray.length; ++b19) {
                            byArray[b19] = stream.readByte();
                        }
                        int n21 = stream.readInt();
                        short s8 = stream.readShort();
                        boolean enabled = false;
                        // A negative s8 means neither the name string nor the enabled byte was
                        // sent. A value of 0 or more means both follow, in that order.
                        if (s8 >= 0) {
                            this.rememberName(s8, stream.readUTF());
                            if (stream.readByte() == 1) {
                                enabled = true;
                            }
                        }
                        // For the local player, the record only sets the forced target position
                        // from s5 and s6. Those are 0 when the flag bit was clear.
                        if (n != NetworkClient.playerId) {
                            boolean found = false;
                            for (byte j = 0; j < this.count; ++j) {
                                if (n != this.ids[j]) continue;
                                found = true;
                                this.flags[j] = b12;
                                this.groupB[j] = b13;
                                // Every record gets freshly allocated arrays, so keeping these
                                // references does not share data between actors.
                                this.buffIds[j] = nArray;
                                this.buffLevels[j] = byArray;
                                this.actionCodes[j] = b18;
                                this.bits[j] = n13;
                                this.costs[j] = s3;
                                this.armor[j] = n21;
                                this.damage[j] = b14;
                                this.enabledFlags[j] = enabled;
                                this.coordX[j] = s8;
                                this.hasExtraZ[j] = flag;
                                this.extraX[j] = s5;
                                this.deaths[j] = s6;
                                if ((byte) (s3 & 7) == 1) {
                                    this.choiceCodes[j] = sArray[3];
                                    this.choiceLevels[j] = sArray3[3];
                                    if (this.expires[j] != n19 + n20) {
                                        this.expires[j] = n19 + n20;
                                        this.coordFlags[j] = 3;
                                        this.frameSetX[j] = sArray;
                                        this.frameSetY[j] = sArray3;
                                    }
                                } else {
                                    if (this.guildIds[j] != 2 && this.expires[j] != n19 + n20) {
                                        this.expires[j] = n19 + n20;
                                        this.coordFlags[j] = 0;
                                        this.frameSetX[j] = sArray;
                                        this.frameSetY[j] = sArray3;
                                    }
                                    if (this.choiceCodes[j] == this.frameSetX[j][this.coordFlags[j]] && this.choiceLevels[j] == this.frameSetY[j][this.coordFlags[j]]) {
                                        this.attackTypes[j] = b17;
                                    }
                                }
                                break;
                            }
                            String string;
                            // An unseen actor is added only when its name is already in
                            // byNameTable. Only packet 2103 fills that table, so a 2102 record for
                            // an actor never announced there is ignored.
                            if (!found && (string = (String) this.byNameTable.get(new Integer(n))) != null) {
                                if (this.count >= GameCanvas.maxActors) {
                                    // when full, an actor near the visible area replaces an evictable one
                                    byte slot;
                                    // The actor counts as near the view when its first x lies
                                    // strictly between viewX - 15 and viewX + screenWidth, and its
                                    // first y lies likewise within the screen height. If
                                    // findEvictableSlot returns -1, the record is dropped.
                                    if (sArray[0] > this.game.cameraStep.viewX - 15 && sArray[0] < this.game.cameraStep.viewX + GameCanvas.screenWidth && sArray3[0] > this.game.cameraStep.viewY - 15 && sArray3[0] < this.game.cameraStep.viewY + GameCanvas.screenHeight && (slot = this.findEvictableSlot()) != -1) {
                                        this.removeAt(slot);
                                        this.addEntity(n, b12, b13, string, sArray, sArray3, b14, s3, b17, b18, n13, nArray, byArray, n21, s8, flag, s5, s6, enabled, b16);
                                    }
                                    // With the table full, a record that is off screen or has no
                                    // evictable slot is skipped.
                                    continue;
                                }
                                this.addEntity(n, b12, b13, string, sArray, sArray3, b14, s3, b17, b18, n13, nArray, byArray, n21, s8, flag, s5, s6, enabled, b16);
                            }
                        } else {
                            this.game.forcePosition = true;
                            this.game.cameraStep.targetX = s5;
                            this.game.cameraStep.targetY = s6;
                        }
                    }
                    break;
                }
                case 2103: {
                    // A packet for another map is dropped before any of its fields are read.
                    if (stream.readShort() != this.game.mapId) break;
                    int n13 = stream.readInt();
                    byte b = stream.readByte();
                    // This uses the same packed layout as the 2102 record: id in bits 0 to 23,
                    // flag at bit 44, group in bits 45 and 46, and a 12-bit state from bit 47.
                    long packed = stream.readLong();
                    int n = (int) (packed & 0xFFFFFFL);
                    byte b12 = (byte) (int) (packed >> 44 & 1L);
                    byte b13 = (byte) (int) (packed >> 45 & 3L);
                    short s3 = (short) (int) (packed >> 47 & 0xFFFL);
                    byte b14 = stream.readByte();
                    byte b15 = stream.readByte();
                    byte b16 = (byte) (b14 & 3);
                    boolean flag = (b14 >> 7 & 1) > 0;
                    int n19 = stream.readInt();
                    int n20 = stream.readInt();
                    short[] sArray = unpackCoords(n19);
                    short[] sArray3 = unpackCoords(n20);
                    short s5 = 0;
                    short s6 = 0;
                    if (flag) {
                        s5 = stream.readShort();
                        s6 = stream.readShort();
                    }
                    // For the local player, only the forced target position is taken. The rest of
                    // the record stays unread.
                    if (n == NetworkClient.playerId) {
                        this.game.forcePosition = true;
                        this.game.cameraStep.targetX = s5;
                        this.game.cameraStep.targetY = s6;
                        break;
                    }
                    String string = stream.readUTF();
                    // The first name recorded for an id is kept, and later names for the same id
                    // are ignored.
                    if (this.byNameTable.get(new Integer(n)) == null) {
                        this.byNameTable.put(new Integer(n), string);
                    }
                    byte b17 = stream.readByte();
                    int[] nArray = new int[8];
                    for (byte b18 = 0; b18 < nArray.length; ++b18) {
                        nArray[b18] = stream.readByte();
                    }
                    byte[] byArray = new byte[8];
                    for (byte b19 = 0; b19 < byArray.length; ++b19) {
                        byArray[b19] = stream.readByte();
                    }
                    int n17 = stream.readInt();
                    short s8 = stream.readShort();
                    boolean enabled = false;
                    if (s8 >= 0) {
                        this.rememberName(s8, stream.readUTF());
                        if (stream.readByte() == 1) {
                            enabled = true;
                        }
                    }
                    // When the table is full, the actor is not added, but its name stays in
                    // byNameTable.
                    if (this.count >= GameCanvas.maxActors) break;
                    this.addEntity(n, b12, b13, string, sArray, sArray3, b, s3, b16, b17, n13, nArray, byArray, n17, s8, flag, s5, s6, enabled, b15);
                    break;
                }
                case 2104: {
                    int n = stream.readInt();
                    for (byte i = 0; i < this.count; ++i) {
                        if (n != this.ids[i]) continue;
                        // Only the first slot with this id is removed, and the name for that id is
                        // forgotten with it.
                        this.removeAt(i);
                        this.byNameTable.remove(new Integer(n));
                        break;
                    }
                    break;
                }
                case 2106: {
                    if (this.display2.sceneMenu == null) break;
                    if (World.monsters == null) break;
                    byte total = stream.readByte();
                    // The list is a full snapshot. Any monster whose uid does not appear in this
                    // packet is marked removed by the last loop.
                    boolean[] blArray = new boolean[World.monsters.length];
                    for (byte i = 0; i < total; ++i) {
                        long n22 = stream.readLong();
                        byte hasDetail = stream.readByte();
                        int n17 = 0;
                        short s9 = 0;
                        short n23 = 0;
                        byte n14 = 0;
                        byte b20 = 0;
                        if (hasDetail == 1) {
                            n17 = stream.readInt();
                            s9 = stream.readShort();
                            n23 = stream.readShort();
                            n14 = stream.readByte();
                            b20 = stream.readByte();
                        }
                        boolean found = false;
                        // Existing monsters are matched by uid. Without a detail block, only their
                        // presence is recorded.
                        for (byte i2 = 0; i2 < World.monsters.length; ++i2) {
                            if (World.monsters[i2] == null || n22 != World.monsters[i2].uid) continue;
                            if (hasDetail == 1) {
                                Npc npc = World.monsters[i2];
                                npc.setAttr((byte) 16, n17);
                                npc.destX = GameView.echoShort(s9, false);
                                npc.destY = GameView.echoShort(n23, false);
                                // Bits 0 to 7 of n14 map, in order, to stunned, frozen, poisoned,
                                // silenced, slowed, shielded, hasted and blinded.
                                npc.stunned = (n14 & 1) == 1;
                                npc.frozen = (n14 >> 1 & 1) == 1;
                                npc.poisoned = (n14 >> 2 & 1) == 1;
                                npc.silenced = (n14 >> 3 & 1) == 1;
                                npc.slowed = (n14 >> 4 & 1) == 1;
                                npc.shielded = (n14 >> 5 & 1) == 1;
                                npc.hasted = (n14 >> 6 & 1) == 1;
                                npc.blinded = (n14 >> 7 & 1) == 1;
                            }
                            blArray[i2] = true;
                            found = true;
                            break;
                        }
                        if (found) continue;
                        for (byte i3 = 0; i3 < World.monsters.length; ++i3) {
                            // A slot is free when its monster is dead or already removed. A uid
                            // not found above is spawned only when a detail block came with it.
                            if (World.monsters[i3] == null || World.monsters[i3].alive && !World.monsters[i3].removed || hasDetail != 1) continue;
                            World.monsters[i3].spawn(n22, b20, s9, n23);
                            World.monsters[i3].setAttr((byte) 16, n17);
                            World.monsters[i3].stunned = (n14 & 1) == 1;
                            World.monsters[i3].frozen = (n14 >> 1 & 1) == 1;
                            World.monsters[i3].poisoned = (n14 >> 2 & 1) == 1;
                            World.monsters[i3].silenced = (n14 >> 3 & 1) == 1;
                            World.monsters[i3].slowed = (n14 >> 4 & 1) == 1;
                            World.monsters[i3].shielded = (n14 >> 5 & 1) == 1;
                            World.monsters[i3].hasted = (n14 >> 6 & 1) == 1;
                            World.monsters[i3].blinded = (n14 >> 7 & 1) == 1;
                        }
                    }
                    // Every non-null monster not marked in blArray is flagged removed.
                    for (byte i4 = 0; i4 < World.monsters.length; ++i4) {
                        if (World.monsters[i4] == null || blArray[i4]) continue;
                        World.monsters[i4].removed = true;
                    }
                    break;
                }
                case 2107: {
                    if (World.monsters == null) break;
                    long n5 = stream.readLong();
                    byte b = stream.readByte();
                    short s = GameView.echoShort(stream.readShort(), false);
                    short s2 = GameView.echoShort(stream.readShort(), false);
                    byte elite = stream.readByte();
                    for (byte i = 0; i < World.monsters.length; ++i) {
                        Npc npc = World.monsters[i];
                        // The monster is spawned into the first slot that is dead or removed. The
                        // loop then stops.
                        if (npc == null || npc.alive && !npc.removed) continue;
                        npc.spawn(n5, b, s, s2);
                        if (elite == 1) {
                            npc.modelId = stream.readShort();
                            npc.name = "\u7cbe\u82f1" + stream.readUTF();
                            npc.setAttr((byte) 14, stream.readByte());
                            npc.setAttr((byte) 20, stream.readInt());
                            // The attribute 16 value starts out equal to the attribute 20 value
                            // just read.
                            npc.setAttr((byte) 16, npc.getAttr((byte) 20));
                            npc.camp = stream.readByte();
                            npc.style = stream.readByte();
                            // These unused bytes are read only to keep the stream position aligned
                            // with the fields that follow.
                            stream.readByte();
                            npc.rangeX = 0;
                            npc.rangeY = 0;
                            npc.rangeX = (short) stream.readByte();
                            npc.rangeY = (short) stream.readByte();
                            stream.readByte();
                            stream.readByte();
                        }
                        break;
                    }
                    break;
                }
                case 2108: {
                    if (World.monsters == null) break;
                    long n6 = stream.readLong();
                    for (byte b = 0; b < World.monsters.length; ++b) {
                        if (World.monsters[b] == null || n6 != World.monsters[b].uid) continue;
                        World.monsters[b].removed = true;
                        break;
                    }
                    break;
                }
                case 2109: {
                    stream.readShort();
                    int n12 = stream.readInt();
                    long n = stream.readLong();
                    String string = stream.readUTF();
                    byte b = stream.readByte();
                    int n7 = stream.readInt();
                    int n8 = stream.readInt();
                    byte b4 = stream.readByte();
                    byte b5 = stream.readByte();
                    byte b6 = stream.readByte();
                    short s3 = GameView.echoShort(stream.readShort(), false);
                    short s4 = GameView.echoShort(stream.readShort(), false);
                    byte b7 = stream.readByte();
                    byte b8 = stream.readByte();
                    stream.readByte();
                    stream.readByte();
                    boolean found = false;
                    // An existing NPC is found by uid and updated in place. Only a positive n7
                    // sets it alive, and nothing here clears alive.
                    for (byte i = 0; i < this.game.npcs.length; ++i) {
                        if (this.game.npcs[i] == null || this.game.npcs[i].uid != n) continue;
                        this.game.npcs[i].name = string;
                        this.game.npcs[i].setAttr((byte) 14, b);
                        this.game.npcs[i].setAttr((byte) 16, n7);
                        this.game.npcs[i].setAttr((byte) 20, n8);
                        this.game.npcs[i].npcType = b4;
                        this.game.npcs[i].camp = b5;
                        this.game.npcs[i].style = b6;
                        this.game.npcs[i].x = s3;
                        this.game.npcs[i].y = s4;
                        if (n7 > 0) {
                            this.game.npcs[i].alive = true;
                        }
                        found = true;
                        break;
                    }
                    if (found) break;
                    // Otherwise the first null slot gets a new Npc, or the first dead or removed
                    // slot is reused. init fills that slot.
                    for (byte i = 0; i < this.game.npcs.length; ++i) {
                        if (this.game.npcs[i] == null) {
                            this.game.npcs[i] = new Npc(this.game);
                        }
                        if (this.game.npcs[i].alive && !this.game.npcs[i].removed) continue;
                        this.game.npcs[i].init(n12, n, string, b, b4, n7, n8, s3, s4, b7, b8, b5, b6);
                        break;
                    }
                    break;
                }
                case 2110: {
                    if (this.game.mapId != stream.readShort()) break;
                    // Movement updates are ignored on another map and while the view kind is 4 or
                    // 5.
                    if (((PacketHandler) this.display2).kind == 5) break;
                    if (((PacketHandler) this.display2).kind == 4) break;
                    // The uid is read as an int and widened, so only uids within int range can
                    // match.
                    long n = stream.readInt();
                    for (byte i = 0; i < this.game.npcs.length; ++i) {
                        if (this.game.npcs[i] == null || n != this.game.npcs[i].uid || !this.game.npcs[i].alive) continue;
                        Npc npc = this.game.npcs[i];
                        npc.destX = GameView.echoShort(stream.readShort(), false);
                        npc.destY = GameView.echoShort(stream.readShort(), false);
                        // NPCs 50 or more units from the camera actor are flagged out of range.
                        // The flag is cleared again once they come nearer.
                        if (Distance.between(this.game.cameraStep, npc) >= 50) {
                            npc.outOfRange = true;
                            break;
                        }
                        npc.outOfRange = false;
                        break;
                    }
                    break;
                }
                case 2111: {
                    if (this.game.mapId != stream.readShort()) break;
                    long n = stream.readLong();
                    byte b = stream.readByte();
                    for (byte i = 0; i < this.game.npcs.length; ++i) {
                        if (this.game.npcs[i] == null || n != this.game.npcs[i].uid) continue;
                        this.game.npcs[i].removed = true;
                        // Setting the uid to -1 keeps later packets from matching this slot. A
                        // second byte of 1 also hides the NPC and marks it dead.
                        this.game.npcs[i].uid = -1L;
                        if (b != 1) break;
                        this.game.npcs[i].alive = false;
                        this.game.npcs[i].visible = false;
                        break;
                    }
                    break;
                }
                case 3002: {
                    // The count is unsigned, 0 to 255.
                    int total = stream.readUnsignedByte();
                    for (int n24 = 0; n24 < total; ++n24) {
                        byte b22 = stream.readByte();
                        String string = stream.readUTF();
                        String string2 = stream.readUTF();
                        byte b23 = stream.readByte();
                        // A message from the local player's own name ends the handling of the
                        // whole packet. Messages after it in the packet are not shown.
                        if (string.equals(this.game.cameraStep.name)) return;
                        // A channel byte outside channelNames is skipped after its fields have
                        // been read.
                        if (b22 < 0 || b22 >= channelNames.length) continue;
                        boolean blocked = false;
                        if (this.friendManager == null) {
                            this.friendManager = new FriendManager(this.game);
                        }
                        // Senders listed in friendManager.menuItems are filtered out.
                        for (byte i = 0; i < this.friendManager.menuCount; ++i) {
                            if (!string.equals(this.friendManager.menuItems[i])) continue;
                            blocked = true;
                            break;
                        }
                        if (blocked) continue;
                        if (b22 == 4) {
                            this.display2.hasNewMessage = true;
                        }
                        // The line has the form "[channel]" + sender + level + ":" + text. For
                        // example, channel "X", sender "abc", 3 and "hi" give "[X]abc3:hi".
                        String string3 = "[" + channelNames[b22] + "]" + string + b23 + ":" + string2;
                        Vector vector = this.game.chatLog;
                        // All changes to chatLog in this method are made while holding its lock.
                        synchronized (vector) {
                            // Channels 0, 9, 11 and 13 are appended only while the log holds fewer
                            // than 20 lines. Other channels go in at index 1 once the log holds
                            // more than 2 lines, so element 0 stays first.
                            if (b22 == 0 || b22 == 9 || b22 == 11 || b22 == 13) {
                                if (this.game.chatLog.size() < 20) {
                                    this.game.chatLog.addElement(string3);
                                }
                            } else if (this.game.chatLog.size() > 2) {
                                this.game.chatLog.insertElementAt(string3, 1);
                            } else {
                                this.game.chatLog.addElement(string3);
                            }
                        }
                    }
                    break;
                }
                case 3003: {
                    if (this.friendManager == null) {
                        this.friendManager = new FriendManager(this.game);
                    }
                    this.friendManager.handleBlockList(message, status, stream);
                    FriendManager.sendQuery(1);
                    break;
                }
                case 3004: {
                    String string = stream.readUTF();
                    Vector vector = this.chatMessages;
                    synchronized (vector) {
                        this.chatMessages.addElement(string);
                    }
                    this.game.messageBox.addMessage(4, "[" + channelNames[3] + "]" + "\u7cfb\u7edf:" + string, (byte) 3, (byte) -1, (short) -1);
                    this.display2.goBack();
                    break;
                }
                case 3006: {
                    byte b = stream.readByte();
                    for (byte b24 = 0; b24 < this.entries.size(); ++b24) {
                        // The entry matching selectedName is removed from both lists at the same
                        // index, so they stay parallel.
                        if (!((String) this.entries.elementAt(b24)).equals(this.selectedName)) continue;
                        this.entries.removeElementAt(b24);
                        this.entryValues.removeElementAt(b24);
                        break;
                    }
                    this.reset();
                    if (b == 0) {
                        ((PacketHandler) this.display2).kind = 26;
                        break;
                    }
                    this.display2.queueMessage("\u64cd\u4f5c\u5931\u8d25!", (byte) 26);
                    break;
                }
                case 3500: {
                    if (status == 1) {
                        this.display2.queueMessage(message, (byte) 0);
                        break;
                    }
                    short s = stream.readShort();
                    // The whole list is replaced. Each record is a value byte followed by a name
                    // string.
                    this.entries.removeAllElements();
                    this.entryValues.removeAllElements();
                    for (byte b = 0; b < s; ++b) {
                        this.entryValues.addElement(new Byte(stream.readByte()));
                        this.entries.addElement(stream.readUTF());
                    }
                    this.dirty2 = false;
                    ((PacketHandler) this.display2).kind = 26;
                    break;
                }
                case 3503: {
                    this.chatPanel.readOffer(stream);
                    break;
                }
                case 3505: {
                    // Updates arriving outside a transaction are ignored without being read.
                    if (!this.game.cameraStep.inTransaction) break;
                    this.chatPanel.readUpdate(stream);
                    break;
                }
                case 3507: {
                    this.game.cameraStep.transactionId = -1;
                    this.game.cameraStep.inTransaction = false;
                    this.game.cameraStep.transactionReady = false;
                    this.chatPanel.current = null;
                    break;
                }
                case 3508: {
                    if (!this.game.cameraStep.inTransaction) break;
                    // The end notice applies only to the current transaction id. A match clears
                    // all transaction state.
                    if (stream.readInt() != this.game.cameraStep.transactionId) break;
                    String string = stream.readUTF();
                    this.game.cameraStep.transactionId = -1;
                    this.game.cameraStep.inTransaction = false;
                    this.game.cameraStep.transactionReady = false;
                    this.chatPanel.current = null;
                    this.display2.showNotice(string);
                    break;
                }
                case 4111: {
                    this.display2.selectedId = stream.readShort();
                    this.display2.refreshSelection();
                    break;
                }
                case 4203: {
                    byte n = stream.readByte();
                    if (n == 0) {
                        this.display2.queueMessage(stream.readUTF(), (byte) 30);
                        break;
                    }
                    // Only result 10 switches the view to kind -83 with the notice text and code.
                    if (n != 10) break;
                    this.display2.refreshPending = false;
                    GameView.subState = 0;
                    this.game.noticeText = stream.readUTF();
                    this.game.noticeCode = stream.readInt();
                    ((PacketHandler) this.display2).kind = -83;
                    break;
                }
                case 4204: {
                    // There are exactly 8 slots. Type 0 carries one byte, type 1 carries three
                    // bytes, and any other type carries no extra bytes, leaving all three at 0.
                    for (byte b = 0; b < 8; ++b) {
                        short s = stream.readShort();
                        byte slotType = stream.readByte();
                        byte b26 = 0;
                        byte b25 = 0;
                        byte b27 = 0;
                        if (slotType == 0) {
                            b27 = stream.readByte();
                        } else if (slotType == 1) {
                            b26 = stream.readByte();
                            b25 = stream.readByte();
                            b27 = stream.readByte();
                        }
                        this.game.cameraStep.setSlot(b, s, slotType, b27, b26, b25, false);
                    }
                    break;
                }
                case 4206: {
                    if (stream.readByte() != 0) break;
                    this.display2.queueMessage(stream.readUTF(), (byte) 14);
                    break;
                }
                case 4215: {
                    // The swap result is taken only while a swap is pending. Both indexes are
                    // reset to -1, whether the swap succeeded or failed.
                    if (!this.battleHandler.swapPending) break;
                    this.battleHandler.swapPending = false;
                    if (stream.readByte() == 0) {
                        // swap the two selected entries
                        int n17 = this.battleHandler.itemIds[this.battleHandler.swapFrom];
                        short n19 = this.battleHandler.itemTypes[this.battleHandler.swapFrom];
                        short n25 = this.battleHandler.itemCounts[this.battleHandler.swapFrom];
                        int n20 = this.battleHandler.itemPrices[this.battleHandler.swapFrom];
                        byte n9 = this.battleHandler.itemFlags[this.battleHandler.swapFrom];
                        byte n10 = this.battleHandler.itemLevels[this.battleHandler.swapFrom];
                        this.battleHandler.itemIds[this.battleHandler.swapFrom] = this.battleHandler.itemIds[this.battleHandler.swapTo];
                        this.battleHandler.itemTypes[this.battleHandler.swapFrom] = this.battleHandler.itemTypes[this.battleHandler.swapTo];
                        this.battleHandler.itemCounts[this.battleHandler.swapFrom] = this.battleHandler.itemCounts[this.battleHandler.swapTo];
                        this.battleHandler.itemPrices[this.battleHandler.swapFrom] = this.battleHandler.itemPrices[this.battleHandler.swapTo];
                        this.battleHandler.shownIds[this.battleHandler.swapFrom] = this.battleHandler.shownIds[this.battleHandler.swapTo];
                        this.battleHandler.shownTypes[this.battleHandler.swapFrom] = this.battleHandler.shownTypes[this.battleHandler.swapTo];
                        this.battleHandler.itemFlags[this.battleHandler.swapFrom] = this.battleHandler.itemFlags[this.battleHandler.swapTo];
                        this.battleHandler.itemLevels[this.battleHandler.swapFrom] = this.battleHandler.itemLevels[this.battleHandler.swapTo];
                        this.battleHandler.itemIds[this.battleHandler.swapTo] = n17;
                        this.battleHandler.itemTypes[this.battleHandler.swapTo] = n19;
                        this.battleHandler.itemCounts[this.battleHandler.swapTo] = n25;
                        this.battleHandler.itemPrices[this.battleHandler.swapTo] = n20;
                        // The shown arrays at swapTo take the saved item values from swapFrom, not
                        // the earlier shown values.
                        this.battleHandler.shownIds[this.battleHandler.swapTo] = n17;
                        this.battleHandler.shownTypes[this.battleHandler.swapTo] = n19;
                        this.battleHandler.itemFlags[this.battleHandler.swapTo] = n9;
                        this.battleHandler.itemLevels[this.battleHandler.swapTo] = n10;
                        ((PacketHandler) this.display2).kind = 30;
                    } else {
                        this.display2.queueMessage("\u79fb\u4f4d\u5931\u8d25.", (byte) 30);
                    }
                    this.battleHandler.swapFrom = -1;
                    this.battleHandler.swapTo = -1;
                    break;
                }
                case 6787: {
                    Vector vector = this.chatMessages;
                    // The break below runs inside the lock, so the lock is released as the switch
                    // ends.
                    synchronized (vector) {
                        String string = stream.readUTF();
                        int n14 = Distance.decode(stream.readInt(), 4);
                        this.game.cameraStep.setAttr((byte) 0, n14);
                        this.chatMessages.addElement(string);
                        break;
                    }
                }
                case 6800: {
                    byte n3 = stream.readByte();
                    if (n3 == 0) {
                        this.display2.queueMessage(stream.readUTF(), (byte) 0);
                        break;
                    }
                    if (n3 != 2) break;
                    // A second byte of 1 only goes back. Otherwise the sign-up id is read and the
                    // group panel opens with signedUp cleared.
                    if (stream.readByte() == 1) {
                        this.display2.goBack();
                        break;
                    }
                    this.game.signedUp = false;
                    this.game.signUpId = stream.readInt();
                    if (this.battleHandler == null) {
                        this.battleHandler = new GroupPanel(this.game);
                    }
                    this.battleHandler.open();
                    break;
                }
                case 6803: {
                    byte n = stream.readByte();
                    byte b = stream.readByte();
                    if (n == 0) {
                        switch (b) {
                            case 0: {
                                this.display2.queueMessage(stream.readUTF(), (byte) -76);
                                break;
                            }
                            case 1: {
                                this.display2.queueMessage(stream.readUTF(), (byte) -76);
                                this.game.signedUp = true;
                                this.game.arenaPanel.roster.mode = this.game.arenaPanel.roster.joinMode;
                                ((PacketHandler) this.game.view).kind = -76;
                            }
                        }
                        break;
                    }
                    if (n == 1) {
                        switch (b) {
                            case 0: {
                                this.display2.queueMessage(stream.readUTF(), (byte) -76);
                                break;
                            }
                            case 1: {
                                this.game.signedUp = false;
                                this.game.arenaPanel.roster.mode = this.game.arenaPanel.roster.leaveMode;
                                ((PacketHandler) this.game.view).kind = -76;
                            }
                        }
                        break;
                    }
                    if (n == 2) {
                        stream.readInt();
                        byte rosterCount = stream.readByte();
                        int rosterLimit = Math.min(this.game.arenaPanel.roster.types.length, this.game.arenaPanel.roster.ids.length);
                        rosterLimit = Math.min(rosterLimit, Math.min(this.game.arenaPanel.roster.names.length, this.game.arenaPanel.roster.titles.length));
                        rosterLimit = Math.min(rosterLimit, Math.min(this.game.arenaPanel.roster.levels.length, this.game.arenaPanel.roster.jobs.length));
                        rosterLimit = Math.min(rosterLimit, Math.min(this.game.arenaPanel.roster.ranks.length, this.game.arenaPanel.roster.states.length));
                        rosterLimit = Math.min(rosterLimit, Math.min(this.game.arenaPanel.roster.scores.length, this.game.arenaPanel.roster.values.length));
                        // The count is clamped to the shortest roster array and to at least 0. For
                        // example, 12 sent with arrays of length 10 gives 10, and a negative byte
                        // gives 0. Records beyond the clamp stay unread.
                        this.game.arenaPanel.roster.count = (byte) Math.max(0, Math.min(rosterCount, rosterLimit));
                        for (byte i = 0; i < this.game.arenaPanel.roster.count; ++i) {
                            this.game.arenaPanel.roster.types[i] = stream.readByte();
                            this.game.arenaPanel.roster.ids[i] = stream.readInt();
                            this.game.arenaPanel.roster.names[i] = stream.readUTF();
                            this.game.arenaPanel.roster.titles[i] = stream.readUTF();
                            this.game.arenaPanel.roster.levels[i] = stream.readByte();
                            this.game.arenaPanel.roster.jobs[i] = stream.readByte();
                            this.game.arenaPanel.roster.ranks[i] = stream.readByte();
                            this.game.arenaPanel.roster.states[i] = stream.readByte();
                            this.game.arenaPanel.roster.scores[i] = stream.readShort();
                            this.game.arenaPanel.roster.values[i] = stream.readInt();
                        }
                        break;
                    }
                    if (n != 3) break;
                    stream.readInt();
                    if (this.battleHandler == null) {
                        this.battleHandler = new GroupPanel(this.game);
                    }
                    this.game.arenaPanel.roster.count = 0;
                    break;
                }
                case 6804: {
                    byte n3 = stream.readByte();
                    String string = stream.readUTF();
                    if (this.battleHandler != null) {
                        this.battleHandler.close();
                        // Close reason 2 keeps the panel state and uses message kind -79. Every
                        // other reason resets the panel.
                        if (n3 != 2) {
                            this.battleHandler.reset();
                        }
                        this.display2.queueMessage(string, n3 == 2 ? (byte) -79 : (byte) 0);
                    }
                    break;
                }
                case 8301: {
                    this.readUpdate(stream);
                    break;
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The first name seen for an id is kept, and later names for the same id are ignored.
     */
    private void rememberName(int id, String name) {
        if (!this.byIdTable.containsKey(new Integer(id))) {
            this.byIdTable.put(new Integer(id), name);
        }
    }

    /**
     * Once dirtyFlag reaches 4, entries 1 to 3 shift down and the newest position goes into slot
     * 3. dirtyFlag itself is not advanced here.
     */
    private void recordPosition() {
        if (this.dirtyFlag >= 4) {
            for (byte i = 1; i < 4; ++i) {
                this.positionHistory[i - 1][0] = this.positionHistory[i][0];
                this.positionHistory[i - 1][1] = this.positionHistory[i][1];
            }
            this.dirtyFlag = 3;
        }
        // Negative coordinates are stored as 0.
        this.positionHistory[this.dirtyFlag][0] = (short) Math.max(0, this.game.cameraStep.x);
        this.positionHistory[this.dirtyFlag][1] = (short) Math.max(0, this.game.cameraStep.y);
    }

}
