import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's one Canvas. SFMIDlet creates it and calls load() on every start; load() puts the
 * login menu (GameMenu) on screen the first time and starts the frame thread, which repaints the
 * canvas every frameDelay ms. paint() sets graphics and lets the current screen (GameMenu before the
 * world, GameView in it, which hands most of its painting to the ActorTracker in tracker) paint
 * itself through paint(). Keys are turned into the codes the screens take (1-4 arrows, 5 fire, 6 the
 * soft key under the second soft-key label, 7 the one under the first, 35 '#', 42 '*', 48-57
 * digits) and given to the current screen: keyPressed on press, keyReleased on release. Every packet the
 * NetworkClient receives goes to the current screen's handlePacket.
 */
public class GameCanvas extends Canvas implements Runnable {

    // ---- the screen and its layout; valid before any screen exists (176 x 220 full screen) ----
    static short screenWidth = 176;
    static int screenHeight = 220;
    /**
     * 0 below 176 pixels of width, 1 up to 239, 2 from 240: GameMenu's layout switches.
     */
    static int screenClass = 1;
    static Font font;
    static int fontHeight = 14;
    /**
     * Width of one (CJK) character and row step of the option menus.
     */
    static int fontSize = 14;
    /**
     * Row height of the ActorTracker lists and popups.
     */
    static int lineHeight = 16;
    /**
     * Size of the ActorTracker per-actor arrays, which are walked with byte indices.
     */
    static int maxActors = 30;
    /**
     * Size of npcs, the monsters and NPCs of the current map.
     */
    static int npcCapacity = 20;
    /**
     * Milliseconds per frame.
     */
    static int frameDelay = 50;

    /**
     * Each row is a {main, second} colour pair: text and outline for drawLabel, and the colours the
     * screens pick by row (2: list text / selection bar, 3: mp bar / panel fill, 4: hp bar, 5: bar
     * background, 7 and 11: extra hp and mp...).
     */
    static int[][] palette = {
        {0xFFFFFF, 0x000000}, {0xF0D060, 0x402810}, {0xEFEFEF, 0x3C5A8C}, {0x3878F0, 0x101828},
        {0xE03030, 0x300000}, {0xFF9030, 0x282828}, {0x40D040, 0x002000}, {0xF0A0A0, 0x000000},
        {0x80FF80, 0x000000}, {0xFFFFFF, 0x000000}, {0xB0B0B0, 0x000000}, {0xA0C8FF, 0x000000},
        {0xFFE080, 0x000000}, {0xFFFF80, 0x000000}, {0xFF80FF, 0x000000}, {0x80FFFF, 0x000000},
        {0x00E0FF, 0x000000}
    };
    /**
     * Background colour of each colour scheme (colorIndex).
     */
    static int[] backgroundColors = {0x102040, 0x402010, 0x103010, 0x282828};

    // ---- options (record store "VOPTION") ----
    /**
     * Route of the HTTP requests: 0 through the operator proxy, 1 direct.
     */
    static byte connectionMode = 1;
    /**
     * 0 normal, 1 medium, 2 VIP.
     */
    static byte accountType;
    boolean rememberPassword = true;
    /**
     * The connection form has been answered once.
     */
    boolean connectionSet;
    /**
     * Vector shapes and no skin images instead of art.
     */
    static boolean lowGraphics;
    /**
     * HUD layout 0, 1 or 2 (GameView.drawHud).
     */
    static int layoutMode;
    int colorIndex;
    /**
     * Name labels: 1 hides them, 0 and 4 show them (world key 0 switches 0 and 4).
     */
    byte displayMode;
    /**
     * 0 all effects, 1 fewer.
     */
    int effectLevel;
    /**
     * 0 weather on.
     */
    int weatherMode;
    /**
     * Pixels per frame the chat popup scrolls.
     */
    byte scrollSpeed = 2;
    /**
     * The network thread sends heartbeats.
     */
    boolean keepAlive = true;
    static int keyUp = 1;
    static int keyDown = 2;
    static int keyLeft = 3;
    static int keyRight = 4;
    static int keyFire = 5;
    static int keySoftLeft = 6;
    static int keySoftRight = 7;

    // ---- settings the code reads but no screen edits ----
    static boolean iconsHidden;
    static boolean wideTiles;
    /**
     * 0 draws the party bars without names.
     */
    static int inputMode = 1;
    static int serviceState;
    static boolean npcCheckEnabled;
    static boolean mapCheckEnabled;
    static boolean proxyOnly;
    static int deviceType;
    int drawMode;
    int overlayMode;
    int visibility;
    int worldMode;
    int gameState;
    int primaryStatus;
    int secondaryStatus;
    int tertiaryStatus;
    byte optionStyle;

    // ---- client identity ----
    static String channel = "0";
    static byte platformId = 3;
    static String clientTag = "";
    static String deviceId = "";
    static String updateUrl;
    byte clientType;

    // ---- account (record store "VPLAYER") and login ----
    static String accountName = "";
    String inputAccount = "";
    String inputPassword = "";
    byte inputAccountType;
    String savedAccount = "";
    String savedPassword = "";
    String savedRole = "";
    String savedServer = "";
    byte savedAccountType;
    boolean loggedIn;
    boolean guestMode;
    /**
     * A guest account that still has to register (world key 0, the "press 0" prompt).
     */
    boolean unregistered;
    boolean newLogin;
    boolean nicknameEnabled;
    byte accountLevel;
    int roleSlot;
    int serverId;
    static byte worldType;
    static byte serverFlag;
    int serverTime;
    int serverTimeBase;
    Command okCommand;
    Command cancelCommand;

    // ---- the MIDlet, the frame loop and the screens ----
    SFMIDlet midlet;
    Graphics graphics;
    private Thread loop;
    boolean quitRequested;
    boolean exiting;
    private int ticks;
    /**
     * The current screen: everything is painted by, keyed to and handled by it.
     */
    PacketHandler currentScreen;
    /**
     * The screen that took the last key press: the release goes there, even after a switch.
     */
    private PacketHandler pressedScreen;
    GameMenu menuScreen;
    GameView view;
    ActorTracker tracker;
    RegisterScreen registerScreen;
    NetworkClient network;
    OptionPanel optionPanel;
    SettingsPanel settingsPanel;
    ListPanel listPanel;
    RewardPanel rewardPanel;
    TradePanel tradePanel;
    Toolbar toolbar;
    ChatBox chatLog;
    Notice notice;
    Roster roster;
    CameraCursor cursor;

    // ---- player and world ----
    EffectTable player;
    Npc[] npcs;
    int currentMap;
    short previousMap;
    /** Where 回城 of the main menu (code 51) goes: the town the after-death 回城 goes to (GameView.townMap). */
    int townMap;
    short[][] mapLinks;
    short[][] mapPoints;
    /**
     * mapTable[mapId] = {area (tile set), hostile}.
     */
    int[][] mapTable;
    /**
     * Areas whose maps hold an NPC GameView highlights.
     */
    int[] npcAreas;
    int npcAreaCount;
    int mapMode;
    boolean pendingRefresh;
    private int loadedMap = -1;
    private int transitionFrames;
    boolean loadDone;
    String loadingText;
    int loadingProgress;
    int money;
    Image playerIcon;
    boolean offlineShown;
    int offlineHours;
    int offlineGain;
    int offlineCoins;
    int offlineExp;
    String offerPrompt;
    int requestKey;
    int requestValue;
    String invitePrompt;
    int inviteId;
    boolean signedUp;
    int signUpId;
    boolean transferOpen;
    int transferId;
    boolean forcePosition;
    int meterValue;
    int meterMax;
    /**
     * First shortcut of the shown page (0 or 4).
     */
    int tabOffset;
    int[][] cellPositions;
    String statusLine;
    Object sceneCache;
    /**
     * Chat lines ("[channel]name:text") waiting for the chat popup.
     */
    Vector messageQueue;
    String[] menuTitles;
    String[][] menuEntries;

    // ---- art and animation ----
    Image[] images;
    SpriteRenderer[] animators;
    Image[] animationImages;
    SpriteRenderer effectPlayer;
    Image effectSheet;
    SpriteRenderer shadow;
    Image shadowImage;
    SpriteRenderer overlaySprites;
    /**
     * State of the waiting ring (animation 64 of set 2) drawWaitingRing shows.
     */
    int[] ringAnim;
    int[] currentAnim;
    int[] rowColors;
    int ringX;
    int ringY;

    // ---- text, soft keys, alerts, the icon menu ----
    /**
     * A message drawn over the canvas until the next key.
     */
    String pendingAlert;
    int menuState;
    int menuIndex;
    private String[] menuItems;
    private boolean menuClosing;

    static GameCanvas current;
    private static final Random random = new Random();
    private static final int[] sines = new int[91];
    /**
     * The numbers showSkillEffect puts over actors, for drawInterface.
     */
    private static final Object popLock = new Object();
    private static short[] popValues = new short[12];
    private static Distance[] popTargets = new Distance[12];
    private static short[] popX = new short[12];
    private static short[] popY = new short[12];
    private static byte[] popTypes = new byte[12];
    private static byte[] popAges = new byte[12];
    private static int popCount;

    /**
     * File of images[n] under /img/, or null where the index is filled elsewhere (0 tile sheet and 1
     * entity sheet per map, 14 to 16 by GameMenu) or unused.
     */
    private static final String[] imageNames = {
        null, null, "item1", "skill", "item0", "num", null, "bar", "icon", null,
        null, null, "badge", "face", null, null, null, "flag", "label", "mapside",
        "hpcap", "hpbar", "mpcap", "mpbar", null, null, null, "buff", "combo", "friend"
    };

    static {
        for (int i = 0; i <= 90; i++) {
            sines[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 256 + 0.5);
        }
    }

    public GameCanvas(SFMIDlet _midlet) {
        midlet = _midlet;
        current = this;
        setFullScreenMode(true);
        if (getWidth() > 0 && getHeight() > 0) {
            screenWidth = (short) getWidth();
            screenHeight = getHeight();
        }
        screenClass = screenWidth < 176 ? 0 : screenWidth < 240 ? 1 : 2;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        fontSize = fontHeight;
        lineHeight = fontHeight + 2;
        images = new Image[30];
        String version = _midlet.getAppProperty("MIDlet-Version");
        clientTag = version != null ? version : "";
        updateUrl = _midlet.getAppProperty("MIDlet-Jar-URL");
        String platform = System.getProperty("microedition.platform");
        deviceId = platform != null ? platform : "";
    }

    /**
     * Runs on every startApp: the first call puts the login menu up and starts the frame thread, a
     * later one finds both in place.
     */
    public void load() {
        if (currentScreen == null) {
            switchScreen(null, menuScreen);
        }
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            if (quitRequested) {
                exiting = true;
                loop = null;
                midlet.notifyDestroyed();
                return;
            }
            ticks++;
            // The map-entry transition (GameView kind 5) ends once its frames have passed.
            if (transitionFrames > 0 && --transitionFrames == 0 && view != null && currentScreen == view && view.kind == 5) {
                view.kind = 0;
            }
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - start;
            try {
                Thread.sleep(Math.max(10L, frameDelay - spent));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        graphics = g;
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        PacketHandler screen = currentScreen;
        if (screen != null) {
            try {
                screen.paint();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (pendingAlert != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            drawTextBox(pendingAlert, -1, true);
        }
    }

    protected void keyPressed(int keyCode) {
        PacketHandler screen = pressedScreen = currentScreen;
        if (screen == null) {
            return;
        }
        // The key-setup page (GameMenu kind 25) records the phone's own codes.
        if (screen == menuScreen && screen.kind == 25) {
            screen.keyPressed(keyCode);
            return;
        }
        int key = mapKey(keyCode);
        if (key != 0) {
            screen.keyPressed(key);
        }
    }

    protected void keyReleased(int keyCode) {
        PacketHandler screen = pressedScreen;
        int key = mapKey(keyCode);
        if (screen != null && key != 0 && !(screen == menuScreen && screen.kind == 25)) {
            screen.keyReleased(key);
        }
    }

    /**
     * The phone's key code as a screen's key code: the seven set-up keys (compared without sign,
     * as GameMenu stores them) give 1 to 7, digits, '#' and '*' stay as they are, other keys go by
     * their game action, and anything else gives 0.
     */
    private int mapKey(int keyCode) {
        int code = Math.abs(keyCode);
        if (code == keyUp) {
            return 1;
        }
        if (code == keyDown) {
            return 2;
        }
        if (code == keyLeft) {
            return 3;
        }
        if (code == keyRight) {
            return 4;
        }
        if (code == keyFire) {
            return 5;
        }
        if (code == keySoftLeft) {
            return 6;
        }
        if (code == keySoftRight) {
            return 7;
        }
        if ((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42) {
            return keyCode;
        }
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 3;
                case RIGHT:
                    return 4;
                case FIRE:
                    return 5;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Any key of the world screen: it also dismisses a pending alert.
     */
    void notifyKey(int key) {
        pendingAlert = null;
    }

    // ---------------------------------------------------------------- loading (GameMenu.run)

    /**
     * The objects every screen shares.
     */
    void loadBaseData() {
        messageQueue = new Vector();
        chatLog = new ChatBox(this);
        notice = new Notice();
        roster = new Roster();
        cursor = new CameraCursor();
        cellPositions = new int[5][2];
        ringAnim = new int[5];
        menuTitles = new String[]{"\u57fa\u672c\u8d44\u6599", "\u6218\u6597\u5c5e\u6027", "\u72b6\u6001"};
        menuEntries = new String[][]{
            {"\u540d\u5b57", "\u7b49\u7ea7", "\u804c\u4e1a", "\u6027\u522b", "\u9635\u8425", "\u91d1\u5e01", "\u7ecf\u9a8c"},
            {"\u653b\u51fb", "\u9632\u5fa1", "\u9b54\u653b", "\u901f\u5ea6", "\u547d\u4e2d", "\u95ea\u907f", "\u66b4\u51fb", "\u683c\u6321"},
            {"\u751f\u547d", "\u6cd5\u529b", "\u751f\u547d\u4e0a\u9650", "\u6cd5\u529b\u4e0a\u9650"}
        };
    }

    /**
     * The interface images, /img/NAME.png for each name of imageNames.
     */
    void loadImages() {
        for (int index = 0; index < imageNames.length; index++) {
            if (imageNames[index] != null) {
                try {
                    images[index] = Image.createImage("/img/" + imageNames[index] + ".png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The three character sets (index = class; set 2 also holds the effect animations 62 to 65).
     */
    void loadSprites() {
        animators = new SpriteRenderer[3];
        animationImages = new Image[3];
        for (int index = 0; index < animators.length; index++) {
            try {
                animators[index] = new SpriteRenderer(this, "/anim/set" + index + ".txt");
                animationImages[index] = Image.createImage("/anim/set" + index + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The effect set (skill effects, cooldown markers) and the shadow under marked actors.
     */
    void loadAnimations() {
        try {
            effectPlayer = new SpriteRenderer(this, "/anim/effects.txt");
            effectSheet = Image.createImage("/anim/effects.png");
            shadow = new SpriteRenderer(this, "/anim/shadow.txt");
            shadowImage = Image.createImage("/anim/shadow.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * /data/maps.txt: count, then per map "id area hostile"; /data/npcs.txt: count, then the areas
     * that hold a highlighted NPC.
     */
    void loadTables() {
        int[] maps = readNumbers(readText("/data/maps.txt"));
        int count = maps.length > 0 ? maps[0] : 0;
        int last = 255;
        for (int i = 0; i < count; i++) {
            last = Math.max(last, maps[1 + i * 3]);
        }
        mapTable = new int[last + 1][];
        for (int id = 0; id <= last; id++) {
            mapTable[id] = new int[2];
        }
        for (int i = 0; i < count; i++) {
            mapTable[maps[1 + i * 3]][0] = maps[2 + i * 3];
            mapTable[maps[1 + i * 3]][1] = maps[3 + i * 3];
        }
        int[] areas = readNumbers(readText("/data/npcs.txt"));
        npcAreaCount = areas.length > 0 ? areas[0] : 0;
        npcAreas = new int[npcAreaCount];
        System.arraycopy(areas, 1, npcAreas, 0, npcAreaCount);
    }

    /**
     * Runs once the player exists: the waiting ring is ready to start and loading is over.
     */
    void finishLoading() {
        ringAnim[1] = -1;
        loadedMap = -1;
        loadingText = null;
        loadingProgress = 100;
        loadDone = true;
    }

    boolean isHostileMap(int mapId) {
        return mapTable[mapId][1] != 0;
    }

    byte[] readResource(String name) {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String readText(String name) {
        byte[] data = readResource(name);
        if (data == null) {
            return "";
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }

    /**
     * Every decimal integer of the text, '#' starting a comment to the end of the line.
     */
    private static int[] readNumbers(String text) {
        Vector found = new Vector();
        int length = text.length();
        int index = 0;
        while (index < length) {
            char c = text.charAt(index);
            if (c == '#') {
                while (index < length && text.charAt(index) != '\n') {
                    index++;
                }
            } else if (c == '-' || (c >= '0' && c <= '9')) {
                boolean negative = c == '-';
                if (negative) {
                    index++;
                }
                int value = 0;
                while (index < length && text.charAt(index) >= '0' && text.charAt(index) <= '9') {
                    value = value * 10 + (text.charAt(index) - '0');
                    index++;
                }
                found.addElement(new Integer(negative ? -value : value));
            } else {
                index++;
            }
        }
        int[] numbers = new int[found.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = ((Integer) found.elementAt(i)).intValue();
        }
        return numbers;
    }

    // ---------------------------------------------------------------- screens

    /**
     * Leaves from (which drops what it holds through detach) and attaches to. A null to is a new
     * login menu: the menu is dropped when the world is entered and made again to go back.
     * Leaving the world ends the network thread, lets go of the world's tracker and
     * drops what the world queued and never sent (a lost network piles it up), so the menus send
     * nothing of the world; the next login starts the thread again.
     */
    void switchScreen(PacketHandler _from, PacketHandler _to) {
        if (_from == view && _to != view && network != null) {
            network.socketThread = null;
        }
        if (_to == null) {
            menuScreen = new GameMenu();
            _to = menuScreen;
        }
        if (_from != null) {
            _from.detach();
        }
        if (_from == view && _to != view) {
            tracker = null;
            NetworkClient.dropQueue();
        }
        currentScreen = _to;
        _to.attach(this);
    }

    /**
     * The end of login (packet 1011): the world screen takes over from the menu, with the actor
     * tracker of an earlier game if there is one (the world screen it was made for with it), else
     * with new ones; leaving the world lets go of it (switchScreen). The tracker is the one the
     * network thread sends the position, status and heartbeat through.
     */
    void startGame(GameMenu _menu, ActorTracker _tracker) {
        if (_tracker == null || view == null) {
            view = new GameView();
            _tracker = new ActorTracker(this);
        }
        tracker = _tracker;
        townMap = view.townMap;
        npcs = new Npc[npcCapacity];
        unregistered = guestMode;
        newLogin = guestMode;
        // A guest registers inside the world, over the socket (1018) with a nickname.
        nicknameEnabled = guestMode;
        loadedMap = -1;
        images[0] = null;
        settingsPanel = new SettingsPanel(this);
        switchScreen(_menu, view);
        menuScreen = null;
    }

    /**
     * The login menu's main page: nobody is logged in any more.
     */
    void resetMenu() {
        loggedIn = false;
        guestMode = false;
        nicknameEnabled = false;
        pendingAlert = null;
        GameView.subState = 0;
    }

    /**
     * The map-entry transition, started by GameView kind 5: the map of currentMap is loaded (its
     * tile sheet, grid and name), mapMode becomes choice (2 on maps with a highlighted NPC or
     * hostile ones, 1 elsewhere), and the transition screen stays for seconds before the world
     * (kind 0) shows. When the map was chosen on the map (refresh), the player is put on the point
     * the login's link table gives for the way from the previous map. A map the world screen has
     * dropped (GameView.detach) is read again. Then the server is told the map entered and the
     * player's place on it (8301, action 1: standing).
     */
    void beginTransition(byte _seconds, byte _choice, boolean _refresh) {
        pendingRefresh = false;
        mapMode = _choice;
        boolean changed = loadedMap != currentMap;
        if (changed || view.tileMap == null || images[0] == null) {
            if (changed && loadedMap >= 0) {
                previousMap = (short) loadedMap;
            }
            if (changed && _refresh && mapLinks != null && mapPoints != null) {
                for (int link = 0; link < mapLinks.length; link++) {
                    if (mapLinks[link][0] == previousMap && mapLinks[link][1] == currentMap && mapLinks[link][2] >= 0 && mapLinks[link][2] < mapPoints.length) {
                        player.posX = mapPoints[mapLinks[link][2]][0];
                        player.posY = mapPoints[mapLinks[link][2]][1];
                        break;
                    }
                }
            }
            loadMap(currentMap);
        }
        // A hostile map (the map table's flag) is a battle map: its monsters need the World.
        GameView.mapHostile = (byte) mapTable[currentMap][1];
        if (GameView.mapHostile != 0 && view.world == null) {
            view.world = new World(this);
        }
        transitionFrames = Math.max(1, _seconds * 1000 / frameDelay);
        view.sendPosition((byte) 1, 0, 0, 0, System.currentTimeMillis());
    }

    /**
     * /map/ID.txt: the map's name on the first line, then "cols rows", cols * rows ground tiles
     * and cols * rows upper tiles (GameView tile values: 0 empty, else frame + 1 of the sheet),
     * then the entity lines. The tile sheet is /map/tileAREA.png.
     */
    private void loadMap(int _id) {
        loadDone = false;
        loadingText = "\u8f7d\u5165\u5730\u56fe...";
        loadingProgress = 0;
        if (images[0] == null) {
            try {
                images[0] = Image.createImage("/map/tile" + mapTable[_id][0] + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        loadingProgress = 50;
        String text = readText("/map/" + _id + ".txt");
        int lineEnd = text.indexOf('\n');
        String name = (lineEnd < 0 ? text : text.substring(0, lineEnd)).trim();
        int[] numbers = readNumbers(lineEnd < 0 ? "" : text.substring(lineEnd + 1));
        int cols = numbers.length >= 2 ? numbers[0] : 0;
        int rows = numbers.length >= 2 ? numbers[1] : 0;
        short[] ground = new short[cols * rows];
        short[] upper = new short[cols * rows];
        for (int i = 0; i < ground.length && 2 + i < numbers.length; i++) {
            ground[i] = (short) numbers[2 + i];
        }
        for (int i = 0; i < upper.length && 2 + ground.length + i < numbers.length; i++) {
            upper[i] = (short) numbers[2 + ground.length + i];
        }
        view.speechText = name.length() > 0 ? name : null;
        view.mapCols = (byte) cols;
        view.mapRows = (byte) rows;
        view.mapWidth = (short) (cols * GameView.tileWidth);
        view.mapHeight = (short) (rows * GameView.tileHeight);
        view.tileMap = ground;
        view.tileData = upper;
        // The map's entities follow the grids, one a line: "@id type x y data name script" (the
        // name without spaces, the script the rest of the line); they are drawn from the creature set.
        Vector placed = new Vector();
        for (int at = text.indexOf("\n@"); at >= 0; at = text.indexOf("\n@", at + 1)) {
            int end = text.indexOf('\n', at + 1);
            String line = text.substring(at + 2, end < 0 ? text.length() : end).trim();
            String[] words = new String[7];
            for (int w = 0, from = 0; w < 7; w++) {
                int space = w < 6 ? line.indexOf(' ', from) : -1;
                words[w] = space < 0 ? line.substring(from) : line.substring(from, space);
                from = space + 1;
            }
            Entity entity = new Entity();
            entity.id = Integer.parseInt(words[0]);
            entity.type = Integer.parseInt(words[1]);
            entity.x = Integer.parseInt(words[2]);
            entity.y = Integer.parseInt(words[3]);
            entity.data = (short) Integer.parseInt(words[4]);
            entity.name = words[5];
            entity.script = words[6];
            entity.halfWidth = EffectTable.spriteWidth / 2;
            entity.halfHeight = EffectTable.spriteHeight / 2;
            placed.addElement(entity);
        }
        view.entities = new Entity[placed.size()];
        placed.copyInto(view.entities);
        try {
            if (view.spriteRenderer == null) {
                view.spriteRenderer = new SpriteRenderer(this, "/anim/npc.txt");
            }
            images[1] = Image.createImage("/anim/npc.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        loadedMap = _id;
        loadingProgress = 100;
        loadingText = null;
        loadDone = true;
    }

    /**
     * Every packet goes to the screen on display.
     */
    void handleMessage(short id, byte type, DataInputStream body) {
        PacketHandler screen = currentScreen;
        if (screen != null) {
            screen.handlePacket(id, type, body);
        }
    }

    /**
     * Packet 9550: i8 serviceState, i8 npcCheckEnabled, i8 mapCheckEnabled (1 = on).
     */
    static void readConfig(DataInputStream in) {
        try {
            serviceState = in.readByte();
            npcCheckEnabled = in.readByte() == 1;
            mapCheckEnabled = in.readByte() == 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void vibrate(long ms) {
        Display.getDisplay(midlet).vibrate((int) ms);
    }

    void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- record stores

    /**
     * "VOPTION": i8 connectionMode, i8 accountType, bool rememberPassword, bool connectionSet,
     * 7 x i32 keys (up, down, left, right, fire, left soft, right soft), bool lowGraphics,
     * i8 layoutMode, i8 colorIndex, i8 displayMode, i8 effectLevel, i8 weatherMode,
     * i8 scrollSpeed, bool keepAlive.
     */
    void saveOptions() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(connectionMode);
            out.writeByte(accountType);
            out.writeBoolean(rememberPassword);
            out.writeBoolean(connectionSet);
            out.writeInt(keyUp);
            out.writeInt(keyDown);
            out.writeInt(keyLeft);
            out.writeInt(keyRight);
            out.writeInt(keyFire);
            out.writeInt(keySoftLeft);
            out.writeInt(keySoftRight);
            out.writeBoolean(lowGraphics);
            out.writeByte(layoutMode);
            out.writeByte(colorIndex);
            out.writeByte(displayMode);
            out.writeByte(effectLevel);
            out.writeByte(weatherMode);
            out.writeByte(scrollSpeed);
            out.writeBoolean(keepAlive);
            out.close();
            writeRecord("VOPTION", buffer.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("VOPTION", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            connectionMode = in.readByte();
            accountType = in.readByte();
            rememberPassword = in.readBoolean();
            connectionSet = in.readBoolean();
            keyUp = in.readInt();
            keyDown = in.readInt();
            keyLeft = in.readInt();
            keyRight = in.readInt();
            keyFire = in.readInt();
            keySoftLeft = in.readInt();
            keySoftRight = in.readInt();
            lowGraphics = in.readBoolean();
            layoutMode = in.readByte();
            colorIndex = in.readByte();
            displayMode = in.readByte();
            effectLevel = in.readByte();
            weatherMode = in.readByte();
            scrollSpeed = in.readByte();
            keepAlive = in.readBoolean();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            defaultOptions();
        }
    }

    void defaultOptions() {
        connectionMode = 1;
        accountType = 0;
        rememberPassword = true;
        connectionSet = false;
        keyUp = 1;
        keyDown = 2;
        keyLeft = 3;
        keyRight = 4;
        keyFire = 5;
        keySoftLeft = 6;
        keySoftRight = 7;
        lowGraphics = false;
        layoutMode = 0;
        colorIndex = 0;
        displayMode = 0;
        effectLevel = 0;
        weatherMode = 0;
        scrollSpeed = 2;
        keepAlive = true;
    }

    /**
     * The key codes are kept with the options.
     */
    static void saveKeys() {
        current.saveOptions();
    }

    /**
     * "VPLAYER": UTF account, UTF password ("" unless it is to be remembered), UTF role, UTF server,
     * i8 account type; GameMenu.loadAccount reads it back.
     */
    void saveAccount() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeUTF(savedAccount);
            out.writeUTF(rememberPassword ? savedPassword : "");
            out.writeUTF(savedRole);
            out.writeUTF(savedServer);
            out.writeByte(savedAccountType);
            out.close();
            writeRecord("VPLAYER", buffer.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * 3 to 6 characters.
     */
    static boolean isNicknameValid(String s) {
        return s != null && s.length() >= 3 && s.length() <= 6;
    }

    /**
     * min to max letters, digits or '_' (the login goes into a URL as it is).
     */
    static boolean isLoginValid(String s, int min, int max) {
        return isPlain(s, min, max);
    }

    static boolean isPasswordValid(String s, int min, int max) {
        return isPlain(s, min, max);
    }

    private static boolean isPlain(String s, int min, int max) {
        if (s == null || s.length() < min || s.length() > max) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_')) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- numbers

    /**
     * A random number from min to max, both included.
     */
    static int random(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    /**
     * Sine of an angle in degrees, times 256.
     */
    static int sin(int angle) {
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return sines[angle];
        }
        if (angle <= 180) {
            return sines[180 - angle];
        }
        if (angle <= 270) {
            return -sines[angle - 180];
        }
        return -sines[360 - angle];
    }

    static int cos(int angle) {
        return sin(angle + 90);
    }

    /**
     * Integer square root, rounded down; 0 for values below 1.
     */
    static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int root = value;
        int next = (root + 1) / 2;
        while (next < root) {
            root = next;
            next = (root + value / root) / 2;
        }
        return root;
    }

    /**
     * Whether two rectangles (x, y, width, height) overlap.
     */
    static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // ---------------------------------------------------------------- drawing helpers

    /**
     * Draws the region (srcX, srcY, width, height) of img at (x, y) with a Sprite transform.
     */
    void drawRegion(int x, int y, int width, int height, int srcX, int srcY, Image img, int transform) {
        if (img == null) {
            return;
        }
        if (transform == 0) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.clipRect(x, y, width, height);
            graphics.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        graphics.drawRegion(img, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A number in the 5 x 7 digits of images[5] (digit d at x = 5 * d); anchor is a Graphics
     * anchor, e.g. 20 left-top, 24 right-top, 36 left-bottom, 40 right-bottom.
     */
    void drawNumber(int x, int y, long value, int anchor) {
        String digits = Long.toString(Math.abs(value));
        int width = digits.length() * 5 + (value < 0 ? 5 : 0);
        int left = (anchor & Graphics.RIGHT) != 0 ? x - width : (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : x;
        int top = (anchor & Graphics.BOTTOM) != 0 ? y - 7 : y;
        if (lowGraphics || images[5] == null) {
            graphics.setColor(palette[0][0]);
            graphics.drawString(value < 0 ? "-" + digits : digits, left, top, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (value < 0) {
            graphics.setColor(palette[0][0]);
            graphics.fillRect(left, top + 3, 4, 1);
            left += 5;
        }
        for (int i = 0; i < digits.length(); i++) {
            drawRegion(left + i * 5, top, 5, 7, (digits.charAt(i) - '0') * 5, 0, images[5], 0);
        }
    }

    /**
     * A number in the digits of img, digitWidth wide and as high as img, digit d at digitWidth * d.
     */
    void drawImageNumber(int value, int x, int y, Image img, byte anchor, byte digitWidth) {
        String digits = Integer.toString(Math.abs(value));
        int width = digits.length() * digitWidth;
        int left = (anchor & Graphics.RIGHT) != 0 ? x - width : (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : x;
        if (lowGraphics || img == null) {
            graphics.setColor(palette[1][0]);
            graphics.drawString(digits, left, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = 0; i < digits.length(); i++) {
            drawRegion(left + i * digitWidth, y, digitWidth, img.getHeight(), (digits.charAt(i) - '0') * digitWidth, 0, img, 0);
        }
    }

    /**
     * The glint over a 15 x 15 item icon whose top left is (x + 4, y + 4): a star that moves round
     * the icon with frame (0 to 2), larger for higher levels.
     */
    void drawSparkle(int x, int y, byte level, int frame) {
        int[][] spots = {{5, 5}, {18, 8}, {9, 17}};
        int size = Math.min(4, 1 + level);
        int cx = x + spots[frame % 3][0];
        int cy = y + spots[frame % 3][1];
        graphics.setColor(level > 2 ? palette[1][0] : palette[0][0]);
        graphics.drawLine(cx - size, cy, cx + size, cy);
        graphics.drawLine(cx, cy - size, cx, cy + size);
        if (size > 2) {
            graphics.drawLine(cx - 1, cy - 1, cx + 1, cy + 1);
            graphics.drawLine(cx - 1, cy + 1, cx + 1, cy - 1);
        }
    }

    /**
     * A 15 x 15 shortcut slot at (x, y) holding the icon of skill (15 x 15 cells of images[3]), or
     * empty for -1; selected slots get a bright border.
     */
    void drawSkillSlot(int x, int y, int skill, boolean selected) {
        graphics.setColor(palette[5][1]);
        graphics.fillRect(x, y, 15, 15);
        if (skill >= 0) {
            if (lowGraphics || images[3] == null) {
                graphics.setColor(palette[0][0]);
                graphics.drawString(Integer.toString(skill), x + 8, y + 1, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawRegion(x, y, 15, 15, skill * 15, 0, images[3], 0);
            }
        }
        graphics.setColor(selected ? palette[1][0] : palette[10][0]);
        graphics.drawRect(x - 1, y - 1, 16, 16);
    }

    /**
     * A window frame: filled with the panel colour when fill, a gold border, and the corner pieces of
     * /img/frame.png (8 x 8 each: top left, top right, bottom left, bottom right) for the corners
     * whose bit is set in style (1, 2, 4, 8; 15 all).
     */
    void drawFrame(byte style, int x, int y, int width, int height, boolean fill) {
        if (fill) {
            graphics.setColor(palette[3][1]);
            graphics.fillRect(x, y, width, height);
        }
        graphics.setColor(palette[1][0]);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(palette[1][1]);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        if (!lowGraphics && images[15] != null) {
            if ((style & 1) != 0) {
                drawRegion(x, y, 8, 8, 0, 0, images[15], 0);
            }
            if ((style & 2) != 0) {
                drawRegion(x + width - 8, y, 8, 8, 8, 0, images[15], 0);
            }
            if ((style & 4) != 0) {
                drawRegion(x, y + height - 8, 8, 8, 16, 0, images[15], 0);
            }
            if ((style & 8) != 0) {
                drawRegion(x + width - 8, y + height - 8, 8, 8, 24, 0, images[15], 0);
            }
        }
    }

    /**
     * A small arrow with its box's top left at (x, y): direction 0 up, 1 right, 2 down, 3 left.
     */
    void drawArrow(int x, int y, int direction) {
        graphics.setColor(palette[1][0]);
        switch (direction) {
            case 0:
                graphics.fillTriangle(x + 4, y, x, y + 6, x + 8, y + 6);
                break;
            case 1:
                graphics.fillTriangle(x + 6, y + 4, x, y, x, y + 8);
                break;
            case 2:
                graphics.fillTriangle(x + 4, y + 6, x, y, x + 8, y);
                break;
            default:
                graphics.fillTriangle(x, y + 4, x + 6, y, x + 6, y + 8);
                break;
        }
    }

    /**
     * A character: the current frame of anim in the set of its class (animators[cls], drawn from
     * animationImages[cls]) with its top left at (x, y), mirrored when facing is 3. A running
     * layer state (the effect of set layerClass, e.g. the glow class 2 frames carry at their
     * anchor) is drawn at the frame's anchor, before or after the body. With advance, both states
     * move on by one frame; callers whose state is shared and stepped elsewhere pass false. Style,
     * frame, gender and the equipment looks have no art of their own in the sets.
     */
    void drawActor(int x, int y, byte cls, byte style, byte facing, int[] anim, int frame, int gender, byte layerClass, int[] equip, byte[] equipLevels, boolean advance, int[] layer, boolean layerOnTop) {
        SpriteRenderer set = animators[cls];
        int flip = facing == 3 ? 2 : 0;
        if (layer != null && layer[4] > 0) {
            set.draw(x, y, animationImages[cls], anim, flip, animationImages[layerClass], 0, 0, 0, layer, flip, layerOnTop);
            if (advance) {
                set.advance(layer);
            }
        } else {
            set.draw(x, y, animationImages[cls], anim, flip);
        }
        if (advance) {
            set.advance(anim);
        }
    }

    /**
     * The waiting ring (animation 64 of set 2 in ringAnim) at (x, y); GameView shows it at the
     * minimap while a reply is awaited and on the map-entry screen.
     */
    void drawWaitingRing(int x, int y) {
        animators[2].draw(x, y, animationImages[2], ringAnim, 0);
        animators[2].advance(ringAnim);
    }

    /**
     * The layer over the world's actors: the HUD, the numbers over actors and the open icon menu.
     */
    void drawInterface() {
        view.drawHud();
        synchronized (popLock) {
            for (int i = 0; i < popCount; i++) {
                int x = (popTargets[i] != null ? popTargets[i].posX : popX[i]) + EffectTable.spriteWidth / 2 - player.cameraX;
                int y = (popTargets[i] != null ? popTargets[i].posY : popY[i]) - 2 * popAges[i] - player.cameraY;
                drawLabel(popValues[i] > 0 ? "+" + popValues[i] : String.valueOf(popValues[i]), x, y, Graphics.HCENTER | Graphics.TOP, popTypes[i] == 0 ? 4 : 9);
                if (++popAges[i] > 20) {
                    removePop(i--);
                }
            }
        }
        if (menuState == 1 && !menuClosing && menuItems != null && player.iconMenu) {
            int width = 0;
            for (int i = 0; i < menuItems.length; i++) {
                width = Math.max(width, font.stringWidth(menuItems[i]));
            }
            width += 16;
            int height = menuItems.length * (fontHeight + 2) + 8;
            int left = (screenWidth - width) / 2;
            int top = (screenHeight - height) / 2;
            drawFrame((byte) 15, left, top, width, height, true);
            for (int i = 0; i < menuItems.length; i++) {
                if (i == menuIndex) {
                    graphics.setColor(palette[2][1]);
                    graphics.fillRect(left + 3, top + 4 + i * (fontHeight + 2), width - 6, fontHeight + 2);
                }
                graphics.setColor(palette[2][0]);
                graphics.drawString(menuItems[i], screenWidth / 2, top + 5 + i * (fontHeight + 2), Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private static void removePop(int index) {
        popCount--;
        popValues[index] = popValues[popCount];
        popTargets[index] = popTargets[popCount];
        popX[index] = popX[popCount];
        popY[index] = popY[popCount];
        popTypes[index] = popTypes[popCount];
        popAges[index] = popAges[popCount];
        popTargets[popCount] = null;
    }

    /**
     * A number that rises over an actor for a second: value (negative for damage) above target, or
     * above the map point (x, y) without one; type 0 is red (the own player), others white.
     */
    static void showSkillEffect(short value, Distance target, short x, short y, byte type) {
        synchronized (popLock) {
            if (popCount == popValues.length) {
                removePop(0);
            }
            popValues[popCount] = value;
            popTargets[popCount] = target;
            popX[popCount] = x;
            popY[popCount] = y;
            popTypes[popCount] = type;
            popAges[popCount] = 0;
            popCount++;
        }
    }

    /**
     * Icon-menu keys (the 查看/撤摊 menu of a focused player): 5 opens it, 1-4 move, 7 closes; with it
     * open, 5 is left to the caller (menuState 1, menuIndex the entry) and closes it afterwards.
     * True when the key was used here.
     */
    boolean handleMenuKey(String[] items, int key) {
        if (menuClosing) {
            menuClosing = false;
            menuState = 0;
        }
        menuItems = items;
        if (menuState == 0) {
            if (key == 5) {
                menuState = 1;
                menuIndex = 0;
                return true;
            }
            return false;
        }
        switch (key) {
            case 1:
            case 3:
                if (--menuIndex < 0) {
                    menuIndex = items.length - 1;
                }
                return true;
            case 2:
            case 4:
                if (++menuIndex >= items.length) {
                    menuIndex = 0;
                }
                return true;
            case 5:
                menuClosing = true;
                return false;
            case 7:
                menuState = 0;
                return true;
            default:
                return true;
        }
    }

    /**
     * Fills the screen: style -1 with the colour scheme's background (and the tiles of
     * /img/bg.png over it), otherwise with backgroundColors[style].
     */
    void clearBackground(byte style) {
        graphics.setColor(backgroundColors[style < 0 ? colorIndex : style]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (style < 0 && !lowGraphics && images[14] != null) {
            int width = images[14].getWidth();
            int height = images[14].getHeight();
            for (int x = 0; x < screenWidth; x += width) {
                for (int y = 0; y < screenHeight; y += height) {
                    graphics.drawImage(images[14], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * The "please wait" page: the text and three dots lighting up in turn.
     */
    void drawWaiting(String text) {
        clearBackground((byte) -1);
        String[] lines = wrapText(text == null ? "" : text, screenWidth - 20, true);
        int top = screenHeight / 2 - lines.length * fontHeight;
        graphics.setColor(palette[2][0]);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], screenWidth / 2, top + i * fontHeight, Graphics.HCENTER | Graphics.TOP);
        }
        for (int dot = 0; dot < 3; dot++) {
            graphics.setColor(ticks / 4 % 3 == dot ? palette[1][0] : palette[10][0]);
            graphics.fillArc(screenWidth / 2 - 14 + dot * 12, screenHeight / 2 + 6, 5, 5, 0, 360);
        }
    }

    /**
     * The loading page in the world: the text over a bar filled to progress percent.
     */
    void drawLoading(String text, int progress) {
        clearBackground((byte) -1);
        int barWidth = (screenWidth << 1) / 3;
        int left = (screenWidth - barWidth) / 2;
        if (text != null) {
            graphics.setColor(palette[2][0]);
            graphics.drawString(text, screenWidth / 2, screenHeight / 2 - 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
        graphics.setColor(0);
        graphics.fillRect(left, screenHeight / 2 + 3, barWidth, 14);
        graphics.setColor(palette[4][0]);
        graphics.fillRect(left + 2, screenHeight / 2 + 5, (barWidth - 4) * Math.max(0, Math.min(100, progress)) / 100, 10);
        drawFrame((byte) 15, left, screenHeight / 2 + 3, barWidth, 14, false);
    }

    /**
     * The announcement line at the bottom; a text wider than the screen runs from right to left.
     */
    void drawTip(String text) {
        int top = screenHeight - fontHeight - 4;
        graphics.setColor(0);
        graphics.fillRect(0, top, screenWidth, fontHeight + 4);
        graphics.setColor(palette[1][0]);
        int width = font.stringWidth(text);
        if (width <= screenWidth) {
            graphics.drawString(text, screenWidth / 2, top + 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        int offset = ticks * 2 % (width + screenWidth);
        graphics.setClip(0, top, screenWidth, fontHeight + 4);
        graphics.drawString(text, screenWidth - offset, top + 2, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The backdrop of the map-entry page, whose colour follows the pose (0 to 3) the character
     * strikes on it.
     */
    void drawPoseBackdrop(byte slot) {
        graphics.setColor(backgroundColors[slot % backgroundColors.length]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    // ---------------------------------------------------------------- text

    /**
     * Breaks text into lines no wider than width pixels; with breakLines a '\n' also ends a line
     * (otherwise it counts as a space).
     */
    String[] wrapText(String text, int width, boolean breakLines) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                if (breakLines) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    lineWidth = 0;
                    continue;
                }
                c = ' ';
            }
            int charWidth = font.charWidth(c);
            if (lineWidth + charWidth > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += charWidth;
        }
        if (line.length() > 0 || lines.isEmpty()) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Lines first to first + count - 1 of the text wrapped to width, one font height apart, in the
     * current colour.
     */
    void drawWrapped(String text, int x, int y, int width, int first, int count, int anchor) {
        String[] lines = wrapText(text, width, true);
        for (int i = first; i < lines.length && i < first + count; i++) {
            graphics.drawString(lines[i], x, y + (i - first) * fontHeight, anchor);
        }
    }

    /**
     * The message box above the soft keys, showing page page of the wrapped text (-1: the first
     * page, no paging). A page past the last shows the last one, pulls GameView.subState back to it
     * and returns true: the reader has gone through the whole text.
     */
    boolean drawTextBox(String text, int page, boolean framed) {
        String[] lines = wrapText(text == null ? "" : text, screenWidth - 16, true);
        int rows = Math.max(1, screenHeight / 2 / fontHeight);
        int pages = (lines.length + rows - 1) / rows;
        int shownPage = page < 0 ? 0 : page;
        boolean done = false;
        if (shownPage >= pages) {
            shownPage = pages - 1;
            if (page >= 0) {
                GameView.subState = (byte) shownPage;
                done = true;
            }
        }
        int first = shownPage * rows;
        int count = Math.min(rows, lines.length - first);
        int height = count * fontHeight + 8;
        int top = screenHeight - fontHeight - 6 - height;
        if (framed) {
            drawFrame((byte) 15, 4, top, screenWidth - 8, height, true);
        }
        graphics.setColor(palette[2][0]);
        for (int i = 0; i < count; i++) {
            graphics.drawString(lines[first + i], 8, top + 4 + i * fontHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (shownPage > 0) {
            drawArrow(screenWidth - 16, top + 3, 0);
        }
        if (shownPage < pages - 1) {
            drawArrow(screenWidth - 16, top + height - 9, 2);
        }
        return done;
    }

    /**
     * Text with a one-pixel outline: palette[color][0] over palette[color][1]; anchor 0 is top left.
     */
    void drawLabel(String text, int x, int y, int anchor, int color) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        graphics.setColor(palette[color][1]);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(palette[color][0]);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * The two soft-key labels: back over the key that gives 7 (right), ok over the key that gives
     * 6 (left); "" leaves a key unlabelled.
     */
    void setSoftKeys(String back, String ok) {
        if (ok != null && ok.length() > 0) {
            drawLabel(ok, 2, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM, 0);
        }
        if (back != null && back.length() > 0) {
            drawLabel(back, screenWidth - 2, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM, 0);
        }
    }

    /**
     * A message for the user: an Alert over a Form that is on display, else a box over the canvas
     * until the next key.
     */
    void showMessage(String text) {
        Display display = Display.getDisplay(midlet);
        Displayable shown = display.getCurrent();
        if (shown == null || shown == this) {
            pendingAlert = text;
            return;
        }
        Alert alert = new Alert("", text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, shown);
    }
}
