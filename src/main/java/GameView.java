/*
 * Runs the in-world screen of the game: it draws the map, heads-up bars, ground items and effects
 * each frame, reads server replies, and sends the player's requests. paint() is the per-frame
 * driver. It repeats a held key, shakes the camera, lets kind 0 pick up queued chat, the offline
 * notice or a pending title, then draws whatever the current kind selects, handing unknown kinds
 * to game.tracker. handlePacket switches on the packet id, updates player, guild, party, spot,
 * portal and ground-item state, often changing kind or queuing a message, and forwards unknown ids
 * to the tracker. Every outgoing request is a short packet id followed by its fields, written with
 * DataOutputStream and passed to NetworkClient.enqueue. attach(game) must run before any drawing,
 * because it sets the game reference and resets per-entry state. The ground-item tables, the spot
 * tables and frameCounter are static, so every instance shares them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class GameView extends PacketHandler implements CommandListener, ItemStateListener {
    /**
     * Set to 0 by every handlePacket call and raised by one each paint. Above 2000, paint switches
     * to kind 41 and sets timedOut.
     */
    int idleTicks;
    /**
     * Copied from targetId by returnToTown.
     */
    int targetIndex;
    boolean isLoading = false;
    boolean hasNewMessage;
    /**
     * -1 means no marker is set. drawMap draws a spot ring at markerX, markerY whenever markerX is
     * 0 or more.
     */
    private short markerX = -1;
    private short markerY;
    boolean showIcon;
    private String selectedName = null;
    int targetMap = 0;
    boolean isHostile;
    boolean timedOut;
    String noticeText = null;
    /**
     * Read from a successful 1018 reply. A value of 2 clears game.unregistered.
     */
    byte pendingKind = 0;
    /**
     * Filled by packet 8401. sendAction writes it for menu type 41 and then empties it.
     */
    private String inputBuffer = "";
    String statusText;
    byte messageMode;
    /**
     * Raised once per paint and wrapped to 0 at Integer.MAX_VALUE. queueMessage and the idle
     * timeout also reset it. Blinking and bobbing use it, as in frameCounter / 3 % 2.
     */
    public static int frameCounter = 0;
    private GameCanvas game;
    /**
     * Set by sendSceneRequest. While true, paint counts elapsedTicks and returns to the menu
     * screen once 40000 / GameCanvas.frameDelay frames pass.
     */
    private boolean timerActive;
    private boolean transitionStarted;
    /**
     * -1 until the kind 5 transition starts. It is then 2 if isHighlighted is set and 1 otherwise,
     * and is passed to beginTransition.
     */
    private byte pendingChoice;
    boolean isHighlighted;
    /**
     * The current map's hostile column of GameCanvas.mapTable; 0 is a safe map.
     */
    public static byte mapHostile;
    /**
     * When mapHostile is 2 and viewMode is 0, canMove returns false.
     */
    public static byte viewMode;
    /**
     * Created on the first drawFieldAt call and dropped by resetState, so the next call loads the
     * frame list again.
     */
    int[] actorAnim = null;
    int[] actorLayer = null;
    public String targetName;
    SpriteRenderer spriteRenderer;
    String pendingTitle;
    String pendingSubtitle;
    byte pendingFlag;
    private boolean titleShown;
    /**
     * While true, paint jitters the camera each frame. When shakeTicks drops below 0, the camera
     * returns to shakeStartX and shakeStartY.
     */
    boolean isShaking;
    byte shakeTicks;
    short shakeStartX;
    short shakeStartY;
    public Entity[] entities = null;
    /**
     * Set by the test pass of handleEntityTouch (2, 6, 7), drawGroundItems (1) and findNearestSpot
     * (4). handleDeferredAction acts on it and then sets it back to 0.
     */
    byte actionMode;
    /**
     * Slot in the ground tables chosen by the last drawGroundItems test pass, or -1 once a 4005
     * reply has hidden it.
     */
    private byte groundSlot = -1;
    /**
     * Ids of ground items already taken in this world entry. drawGroundItems skips them, and
     * attach empties the vector.
     */
    private static Vector ignoredIds = new Vector();
    /**
     * Fifty-slot parallel tables for the items lying on the ground (4004), indexed by slot. Id 0
     * marks an empty slot and a negative item id a hidden one.
     */
    private static int[] groundIds = new int[50];
    /**
     * Server item id of each slot. It selects the icon sheet through itemCategory, and -1 hides
     * the slot after a pickup.
     */
    private static int[] groundItemIds = new int[50];
    private static byte[] groundIcons = new byte[50];
    private static byte[] groundSparkles = new byte[50];
    private static byte[] groundBadges = new byte[50];
    private static short[] groundXs = new short[50];
    private static short[] groundYs = new short[50];
    String lastMessage;
    int progress;
    public static byte subState;
    /**
     * Both come from packet 3710. listTotal is the number of entries that follow in that packet.
     */
    short listTotal;
    short listCount;
    byte msgType;
    String pendingContent = null;
    Form form = null;
    TextField inputField;
    SpriteRenderer[] cells;
    short loadingTicks;
    /**
     * Set by requestRefresh. While true, paint draws the waiting ring and keyPressed stops passing
     * keys to the tracker. resetState and queueMessage clear it.
     */
    boolean refreshPending = false;
    private int elapsedTicks;
    /**
     * Map id used by returnToTown, unless the current map is 188.
     */
    public int townMap = 30;
    int targetId = 0;
    private Calendar clock = Calendar.getInstance();
    private byte hour;
    /**
     * Null until the first drawHud. It then holds the minute as two digits, tens first.
     */
    private byte[] timeDigits = null;
    /**
     * Set back to 0 when the target level changes. On that frame the level number is drawn 2
     * pixels lower.
     */
    private short hintTicks;
    /**
     * Level shown in the previous drawTargetLevel call. It starts at -1 so the first call always
     * counts as a change.
     */
    private short lastCount = -1;
    short pendingKey;
    boolean hitPending;
    byte lastResult;
    /**
     * Seven on/off flags read and written through isFlagSet and setFlag.
     */
    boolean[] flags = new boolean[7];
    /**
     * Tile size in pixels for drawing, picking visible tiles, clampTileIndex and the minimap
     * scale.
     */
    public static byte tileWidth = 24;
    public static byte tileHeight = 24;
    /**
     * Cut once, on the first drawTile call, from the sheet passed at that time. Each entry is one
     * tileWidth by tileHeight cell of its top row.
     */
    Image[] tileImages = null;
    public short mapWidth;
    public short mapHeight;
    /**
     * Row-major tile codes, one per map cell. tileMap is the base layer drawn by drawMap, and
     * tileData is the layer drawn by drawTiles.
     */
    public short[] tileMap;
    public short[] tileData;
    /**
     * Size of the map in tiles. The minimap draws each column 1.5 pixels wide and each row 1 pixel
     * high.
     */
    public byte mapCols;
    public byte mapRows;
    public short rank;
    public String speechText;
    public short delta;
    public byte kind2;
    /**
     * Tile index (row * mapCols + column) of each map spot, filled by packet 2105. Only positive
     * entries are drawn or marked on the minimap.
     */
    static short[] mapSpotPositions;
    /**
     * Parallel to mapSpotPositions, all replaced together by packet 2105 and indexed by the same
     * spot number.
     */
    private static short[] spotMaps;
    private static String[] spotNames;
    private static byte[] spotKinds;
    private static boolean[] spotDirect;
    private static String[] spotTexts;
    /**
     * -1000 means no key is held. Any other value is the last key pressed and is repeated by paint
     * until keyReleased.
     */
    private int lastKey = -1000;
    /**
     * Animation state of the pose drawn by refreshView. attach loads it, and poseLayer goes with
     * it to drawActor.
     */
    private int[] poseAnim = new int[5];
    private int[] poseLayer = new int[5];
    /**
     * Picked at random in attach. It indexes the four-entry emote table there and is passed to
     * drawPoseBackdrop.
     */
    private byte poseIndex;
    private short poseX;
    private short poseY;
    /**
     * True from sending a 4005 pickup request until its reply arrives. Meanwhile no ground item
     * can be targeted or requested.
     */
    private boolean awaitingReply;
    /**
     * Counted down once per drawSideBar call. While above zero, the page digit is drawn one pixel
     * off.
     */
    byte pageSwitchTicks;
    String[] menuItems = null;
    protected World world;
    private Portals portals;
    String announcement = "\u041f\u0440\u0438\u044f\u0442\u043d\u043e\u0439 \u0438\u0433\u0440\u044b :)";
    Image portrait = null;
    /**
     * Number of live effect slots, 0 to 10. Slots 0 to effectCount - 1 are live, and updateEffects
     * keeps them packed by moving the last slot into a finished one.
     */
    private byte effectCount = 0;
    private boolean[] effectActive = new boolean[10];
    /**
     * Per effect slot, five particles, each with an offset from the slot's origin, a life and an
     * angle.
     */
    private short[][] effectX = new short[10][5];
    private short[][] effectY = new short[10][5];
    private byte[] effectType = new byte[10];
    private byte[][] effectLife = new byte[10][5];
    private short[][] effectAngle = new short[10][5];
    private byte[] effectAge = new byte[10];
    /**
     * When set, the effect follows this object's posX and posY each frame. When null, it stays at
     * effectBaseX and effectBaseY.
     */
    private Distance[] effectSources = new Distance[10];
    private short[] effectBaseX = new short[10];
    private short[] effectBaseY = new short[10];

    /**
     * Takes x1, x2, y1, y2 in that order and passes the sum of squared differences to
     * GameCanvas.sqrt. For example, (0, 3, 0, 4) passes 25.
     */
    public static int distance(int x1, int x2, int y1, int y2) {
        return GameCanvas.sqrt(((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2)));
    }

    /**
     * The icon of a chat icon key: accepts exactly a slash followed by one letter. 'a' gives 0
     * through 'y' giving 24, and anything else gives -1. For example, "/c" gives 2.
     */
    public byte parseIconKey(String str) {
        if (!str.startsWith("/") || str.length() != 2) {
            return -1;
        }
        char letter = str.charAt(1);
        // The upper test is letter >= 'z', so 'z' itself and every uppercase letter give -1. 97 is
        // the character code of 'a'.
        return (letter < 'a' || letter >= 'z') ? (byte) -1 : (byte) (str.charAt(1) - 97);
    }

    public final void itemStateChanged(Item item) {
    }

    /**
     * The gold exchange form is checked first, then the menu's OK screen and list form. Any other
     * displayable goes to registerScreen, which is created on first use.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // All three objects are null-checked because the reward panel and its form exist only
        // while that exchange is open.
        if (game.rewardPanel != null && game.rewardPanel.form != null && game.rewardPanel.form == displayable) {
            game.rewardPanel.onCommand(command, displayable);
            return;
        }
        if (game.tracker.form1 == displayable) {
            game.tracker.onCommand(command);
        } else if (game.tracker.listMenu != null && game.tracker.listMenu.form != null && game.tracker.listMenu.form == displayable) {
            game.tracker.listMenu.commandAction(command, displayable);
        } else if (game.registerScreen == null) {
            game.registerScreen = new RegisterScreen(game);
            game.registerScreen.commandAction(command, displayable);
        } else {
            game.registerScreen.commandAction(command, displayable);
        }
    }

    /**
     * Nothing is cleared while the game is exiting. Otherwise kind returns to 0 and the menu
     * selections, animation states, scene cache and portrait are all dropped.
     */
    final void resetState() {
        // Each panel reference set to null here is rebuilt by the code that next opens it.
        // groupPanel is kept, with only its mode and step reset.
        if (!game.exiting) {
            this.kind = 0;
            game.statusLine = null;
            game.tracker.cursorPanel = null;
            game.tracker.menuOptions = null;
            game.tracker.listMenu = null;
            game.tracker.friendPanel = null;
            if (game.tracker.groupPanel != null) {
                game.tracker.groupPanel.mode = 0;
                game.tracker.groupPanel.step = 0;
            }
            this.actorAnim = null;
            this.actorLayer = null;
            game.sceneCache = null;
            this.portrait = null;
            // Also drops refreshPending, so the waiting ring stops and keyPressed passes keys to
            // the tracker again.
            game.loadDone = true;
            this.refreshPending = false;
        }
    }

    /**
     * Both outcomes reset effects and reload frame set 64 with ringAnim[1] set to -1. true opens
     * kind 23 at page 0, and false opens kind 21.
     */
    final void finishAction(boolean showLoading) {
        game.player.reset();
        // The same three steps (player reset, ringAnim[1] = -1, frame set 64 on animator 2) appear
        // in requestRefresh and attach, restarting the waiting-ring animation.
        game.ringAnim[1] = -1;
        game.animators[2].setAnimation(64, 0, game.ringAnim);
        if (showLoading) {
            this.loadingTicks = 0;
            this.kind = 23;
            return;
        }
        this.kind = 21;
    }

    /**
     * Shows the waiting ring over the current screen instead of changing kind. paint draws the
     * ring each frame and keyPressed swallows keys until resetState or queueMessage clears
     * refreshPending.
     */
    public final void requestRefresh() {
        this.refreshPending = true;
        game.player.reset();
        game.ringAnim[1] = -1;
        game.animators[2].setAnimation(64, 0, game.ringAnim);
    }

    /**
     * Runs once per frame in a fixed order: key repeat, shadow step, shake, frame counter, kind-0
     * promotions, the kind switch, chat update, reply timer, idle timeout. Promoting a chat
     * message or the reply timer running out returns early and skips the rest of that frame.
     */
    public final void paint() {
        // While a direction key 1 to 4 is held in kind 0, it is fed to tracker.remove every
        // frame until keyReleased() here sets lastKey back to -1000.
        if (this.lastKey != -1000 && this.kind == 0 && game.tracker != null) {
            switch (this.lastKey) {
                case 1:
                case 2:
                case 3:
                case 4:
                    game.tracker.handleKey(this.lastKey);
                    break;
                default:
                    break;
            }
        }
        game.shadow.advance(BattleEffect.shadowAnim);
        if (this.isShaking) {
            // The horizontal shake alternates by frame parity: even frames move 2 pixels left, odd
            // frames 2 pixels right.
            game.player.cameraX += 2 * (frameCounter % 2 == 0 ? -1 : 1);
            EffectTable player = game.player;
            short oldCameraY = player.cameraY;
            int offset;
            // The vertical step depends on parity and frameCounter % 5. Frame 0 gives +1 (moves 2
            // down), frame 1 gives -1, frame 3 gives +1 and frame 4 gives -1.
            if (frameCounter % 2 == 0) {
                if (frameCounter % 5 >= 3) {
                    offset = -1;
                } else {
                    offset = 1;
                }
            } else if (frameCounter % 5 < 3) {
                offset = -1;
            } else {
                offset = 1;
            }
            player.cameraY = (short) (oldCameraY + 2 * offset);
            // Clamps the shaken camera to the map. If the map is narrower than the screen, the
            // right-edge clamp would go negative, so it is clamped again to 0.
            if (game.player.cameraX < 0) {
                game.player.cameraX = 0;
            } else if (game.player.cameraX + GameCanvas.screenWidth >= this.mapWidth) {
                game.player.cameraX = (short) (this.mapWidth - GameCanvas.screenWidth);
                if (game.player.cameraX < 0) {
                    game.player.cameraX = 0;
                }
            }
            // The vertical floor is -37, not 0. drawMap and drawTiles add 37 to cameraY when
            // choosing the first tile row, matching the 37-pixel bar that drawHud paints.
            if (game.player.cameraY < -37) {
                game.player.cameraY = -37;
            } else if (game.player.cameraY + GameCanvas.screenHeight > this.mapHeight) {
                game.player.cameraY = (short) (this.mapHeight - GameCanvas.screenHeight);
                if (game.player.cameraY < -37) {
                    game.player.cameraY = -37;
                }
            }
            // shakeTicks counts frames. Once it goes below 0, the camera is put back exactly where
            // the shake began, so no shake offset is kept.
            this.shakeTicks--;
            if (this.shakeTicks < 0) {
                this.isShaking = false;
                game.player.cameraX = this.shakeStartX;
                game.player.cameraY = this.shakeStartY;
            }
        }
        // The counter restarts before it can overflow, and the modulo-based blinking keeps
        // working.
        if (++frameCounter == Integer.MAX_VALUE) {
            frameCounter = 0;
        }
        if (this.kind == 0) {
            // Queued messages and the offline notice are checked only when no title is waiting. A
            // waiting title is shown once, as kind 47, and marked as shown through titleShown.
            if (this.titleShown || this.pendingTitle == null) {
                // The first message is read and removed while the vector's lock is held, so
                // another holder of the same lock cannot change it between the two steps.
                synchronized (game.tracker.chatMessages) {
                    if (!game.tracker.chatMessages.isEmpty()) {
                        game.tracker.currentName = (String) game.tracker.chatMessages.firstElement();
                        game.tracker.chatMessages.removeElementAt(0);
                        subState = 0;
                        this.kind = 87;
                        return;
                    }
                }
                // The offline notice is built once per world entry (1011 clears offlineShown), and
                // only when offline hours are above zero.
                if (!game.offlineShown && game.offlineHours > 0) {
                    game.offlineShown = true;
                    // The notice text is built from offlineGain, offlineHours, offlineCoins and
                    // offlineExp. A different closing part is chosen when offlineCoins is 0.
                    game.offerPrompt = "\u6bcf\u5c0f\u65f6\u53ef\u83b7" + game.offlineGain
                            + "\u70b9\u79bb\u7ebf\u7ecf\u9a8c.\u60a8\u5df2\u79bb\u7ebf\u8d85\u8fc7" + game.offlineHours
                            + "\u5c0f\u65f6,\u5171\u9700" + game.offlineCoins
                            + "\u91d1\u5e01\u5373\u53ef\u83b7\u5f97" + game.offlineExp
                            + "\u70b9\u79bb\u7ebf\u7ecf\u9a8c"
                            + (game.offlineCoins == 0 ? "(10\u7ea7\u4ee5\u5185\u514d\u8d39\u83b7\u5f97)." : ".");
                    subState = 0;
                    this.kind = -81;
                }
            } else {
                this.titleShown = true;
                subState = 0;
                this.kind = 47;
            }
        }
        // Kinds listed here are drawn directly. Every other kind, including 0, falls to
        // tracker.paint when a tracker exists.
        switch (this.kind) {
            case -80:
            case -79:
                drawMap();
                game.player.draw();
                drawHud();
                // Both kinds draw map, player and bar. Only -79 adds the group panel's exchange
                // view on top.
                if (this.kind == -79 && game.tracker.groupPanel != null) {
                    game.tracker.groupPanel.drawExchange();
                }
                game.drawWaitingRing(game.ringX, game.ringY);
                break;
            case -39:
            case -38:
            case -37:
            case -36:
                game.rewardPanel.paint();
                break;
            case 4:
                drawMap();
                game.player.draw();
                // Kind 4 also draws the tileData layer over the player, using the same sheet as
                // the base map.
                drawTiles(game.images[0]);
                drawHud();
                game.drawWaitingRing(game.ringX, game.ringY);
                break;
            case 5:
                refreshView();
                // The transition for kind 5 starts only once. attach() clears transitionStarted to
                // allow the next one.
                if (!this.transitionStarted) {
                    this.pendingChoice = -1;
                    this.transitionStarted = true;
                    if (GameCanvas.npcCheckEnabled) {
                        // Each NPC area id is compared with the first mapTable column of the
                        // current map. A match highlights the map without making it hostile.
                        for (byte b = 0; b < game.npcAreaCount; b++) {
                            if (game.npcAreas[b] == game.mapTable[game.currentMap][0]) {
                                this.isHighlighted = true;
                                this.isHostile = false;
                            }
                        }
                    }
                    // Runs after the NPC check, so a hostile map sets isHostile to true even when
                    // an NPC area matched too.
                    if (GameCanvas.mapCheckEnabled && game.isHostileMap(game.currentMap)) {
                        this.isHighlighted = true;
                        this.isHostile = true;
                    }
                    // isHighlighted is cleared only in attach, so a highlight from an earlier
                    // entry would still give choice 2 until attach runs.
                    if (this.isHighlighted) {
                        this.pendingChoice = 2;
                    } else {
                        this.pendingChoice = 1;
                    }
                    game.beginTransition((byte) 1, this.pendingChoice, game.pendingRefresh);
                }
                break;
            case 21:
            case 44:
                refreshView();
                break;
            case 36:
                game.tracker.showMessage("\u9700\u8981\u4f11\u606f?", "\u662f", "\u5426");
                break;
            case 37:
                game.tracker.updateFade();
                break;
            case 41:
                game.graphics.setColor(GameCanvas.palette[3][1]);
                game.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The timeout box stays up every frame. Leaving this kind happens through key
                // handling elsewhere.
                game.drawTextBox("\u7f51\u7edc\u8d85\u65f6!\u8bf7\u91cd\u65b0\u767b\u5f55.", subState, true);
                game.setSoftKeys("", "\u786e\u5b9a");
                break;
            case 113:
                // The notice from packets 9960 and 9970 stays until drawTextBox returns true, then
                // the view hands over to the menu screen.
                if (game.drawTextBox(this.noticeText, subState, true)) {
                    game.switchScreen(this, game.menuScreen);
                }
                game.setSoftKeys("\u9000\u51fa", "");
                break;
            case 116:
                game.toolbar.paint();
                break;
            default:
                if (game.tracker != null) {
                    game.tracker.paint();
                }
                break;
        }
        // Runs after every kind is drawn, so chat and the waiting ring appear on top of any
        // screen.
        if (game.tracker != null) {
            game.tracker.updateChat();
            if (this.refreshPending) {
                game.drawWaitingRing(game.ringX, game.ringY);
            }
        }
        if (this.timerActive) {
            this.elapsedTicks++;
            // The limit is 40000 / frameDelay frames. With a frameDelay of 50, for example, the
            // menu returns after 800 frames with no 1007 reply.
            if (this.elapsedTicks >= 40000 / GameCanvas.frameDelay) {
                game.switchScreen(this, game.menuScreen);
                this.timerActive = false;
                return;
            }
        }
        // Only handlePacket resets idleTicks, so this timeout measures frames since the last
        // packet, whatever the player does.
        this.idleTicks++;
        if (this.idleTicks > 2000) {
            frameCounter = 0;
            subState = 0;
            this.timedOut = true;
            this.kind = 41;
        }
    }

    /**
     * A current id of 188 is kept and any other id is replaced by townMap. When the first
     * mapTable column changes, the tile sheet in images[0] is dropped so it can be loaded again.
     */
    public final void returnToTown() {
        int previousId = game.currentMap;
        // Map 188 is kept, so returnToTown from there re-enters the same map.
        if (game.currentMap != 188) {
            game.currentMap = this.townMap;
        }
        // Compares the tile set column of the old and new map. For example, if both give the same
        // value, images[0] is kept and not loaded again.
        if (game.mapTable[previousId][0] != game.mapTable[game.currentMap][0]) {
            game.images[0] = null;
        }
        this.targetIndex = this.targetId;
        // pendingRefresh is later passed to beginTransition by the kind 5 branch of paint.
        game.pendingRefresh = true;
        game.switchScreen(this, this);
    }

    /**
     * Draws a marker above a world position in screen space. In low-graphics mode it draws a 19x10
     * rounded box with lines. Otherwise it draws images[17] centred on the sprite width, with its
     * bottom at the sprite's bottom edge.
     */
    public final void drawEntityIcon(int x, int y) {
        if (GameCanvas.lowGraphics) {
            int left = x - game.player.cameraX;
            int top = y + (EffectTable.spriteHeight - game.player.cameraY);
            game.graphics.setColor(6318682);
            game.graphics.fillRoundRect(left, top, 19, 10, 5, 5);
            game.graphics.setColor(15463140);
            game.graphics.drawRoundRect(left, top, 19, 10, 5, 5);
            game.graphics.setColor(16775083);
            game.graphics.drawLine(left + 6, top + 2, left + 12, top + 2);
            game.graphics.drawLine(left + 6, top + 2, left + 12, top + 7);
            game.graphics.drawLine(left + 12, top + 7, left + 6, top + 7);
            game.graphics.drawLine(left + 9, top + 1, left + 9, top + 8);
            return;
        }
        game.graphics.drawImage(game.images[17], x + EffectTable.spriteWidth / 2 - game.player.cameraX, y + EffectTable.spriteHeight - game.player.cameraY, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Draws the 12-pixel experience strip. Two 25-pixel end caps come from images[20], the left
     * one drawn with transform 2 and the right with 0, and the middle is tiled from images[21] in
     * 30-pixel pieces.
     */
    private void drawExpBar(int left, int top, int width) {
        if (!GameCanvas.lowGraphics) {
            game.graphics.setColor(GameCanvas.backgroundColors[game.colorIndex]);
            game.graphics.fillRect(left, 0, 25, 12);
            game.graphics.fillRect((left + width) - 25, 0, 25, 12);
            game.drawRegion(left, 0, 25, 12, 0, 0, game.images[20], 2);
            game.drawRegion((left + width) - 25, 0, 25, 12, 0, 0, game.images[20], 0);
            int middle = width - 50;
            // The last piece is middle % 30 wide. For a width of 120, middle is 70 and the pieces
            // are 30, 30 and 10 pixels.
            for (int part = 0; part <= middle / 30; part++) {
                game.drawRegion((left + 25) + (part * 30), 0, part == middle / 30 ? middle % 30 : 30, 12, 0, 0, game.images[21], 0);
            }
        }
        // Fill is the smaller of stat 4 and experience, out of experience. Nine marks split the inner
        // bar into tenths.
        drawProgressBar(left + 10, 5, width - 20, 4, GameCanvas.palette[5][1], 15658734, game.player.experience, Math.min(game.player.getAttr((byte) 4), game.player.experience), true);
        game.graphics.setColor(8947848);
        // Tick spacing uses integer division. For a width of 176, the inner bar is 156 pixels wide
        // and the nine ticks sit 15 pixels apart, starting at left + 25.
        for (int tick = 1; tick < 10; tick++) {
            game.graphics.drawLine((left + 10) + (((width - 20) / 10) * tick), 6, (left + 10) + (((width - 20) / 10) * tick), 8);
        }
    }

    /**
     * Draws the 25-pixel frame below the experience strip. It uses the same end-cap and tiling
     * scheme as drawExpBar, with 20-pixel caps from images[22] and 30-pixel middle pieces from
     * images[23].
     */
    private void drawStatFrame(int left, int top, int width) {
        if (!GameCanvas.lowGraphics) {
            game.graphics.setColor(GameCanvas.backgroundColors[game.colorIndex]);
            game.graphics.fillRect(left, 12, 20, 25);
            game.graphics.fillRect((left + width) - 20, 12, 20, 25);
            game.drawRegion(left, 12, 20, 25, 0, 0, game.images[22], 2);
            game.drawRegion((left + width) - 20, 12, 20, 25, 0, 0, game.images[22], 0);
            int middle = width - 40;
            for (int part = 0; part <= middle / 30; part++) {
                game.drawRegion((left + 20) + (part * 30), 12, part == middle / 30 ? middle % 30 : 30, 24, 0, 0, game.images[23], 0);
            }
        }
    }

    /**
     * Draws the stat 14 number beside its icon, then the first bar (stats 20 and 16) at y 14 and
     * the second bar (stats 26 and 24) at y 17.
     */
    private void drawStatBars(int left, int top, int width) {
        game.drawRegion(left, 23, 10, 7, 115, 0, game.images[5], 0);
        game.drawNumber(left + 11, 23, game.player.getAttr((byte) 14), Graphics.LEFT | Graphics.TOP);
        if (game.player.extraHp > 0) {
            // With extraHp above zero, a bar for stat 16 plus extraHp is drawn with its background
            // first. The next call then skips its background, so stat 16 alone is painted over it
            // in the base colour.
            drawProgressBar(left, 14, width, 3, GameCanvas.palette[5][1], GameCanvas.palette[7][0], game.player.getAttr((byte) 20), game.player.getAttr((byte) 16) + game.player.extraHp, true);
        }
        drawBarInner(left, 14, width, 3, GameCanvas.palette[5][1], GameCanvas.palette[4][0], game.player.getAttr((byte) 20), game.player.getAttr((byte) 16), true, game.player.extraHp <= 0);
        // The mana bar uses the same two-layer scheme with extraMp, stats 24 and 26, and its own
        // colours.
        if (game.player.extraMp > 0) {
            drawProgressBar(left, 17, width, 3, GameCanvas.palette[5][1], GameCanvas.palette[11][0], game.player.getAttr((byte) 26), game.player.getAttr((byte) 24) + game.player.extraMp, true);
        }
        drawBarInner(left, 17, width, 3, GameCanvas.palette[5][1], GameCanvas.palette[3][0], game.player.getAttr((byte) 26), game.player.getAttr((byte) 24), true, game.player.extraMp <= 0);
    }

    private void drawMinimap(int left, int top) {
        // The ring position is set on every call, even when the minimap is not drawn, so
        // drawWaitingRing always has a place.
        game.ringX = (left + this.mapCols) - 5;
        game.ringY = top + 7;
        // The map box and scrolling text are drawn only when worldMode is not 1 and speechText is
        // set. Party dots and coordinates below are drawn either way.
        if (!(game.worldMode == 1 || this.speechText == null)) {
            if (GameCanvas.layoutMode != 0) {
                game.graphics.setColor(0);
                game.graphics.fillRect(left, top, (this.mapCols * 3) / 2, this.mapRows);
            }
            if (!GameCanvas.lowGraphics) {
                game.graphics.setColor(GameCanvas.backgroundColors[game.colorIndex]);
                game.graphics.fillRect(left + ((this.mapCols * 3) / 2), top - 3, 11, 37);
                if (GameCanvas.layoutMode != 1) {
                    game.graphics.fillRect(left - 10, top - 3, 11, 37);
                    game.drawRegion(left - 10, top - 3, 11, 37, 0, 0, game.images[19], 0);
                }
                game.drawRegion(left + ((this.mapCols * 3) / 2), top - 3, 11, 37, 0, 0, game.images[19], 2);
            }
            int textX = left + 30;
            int textLength;
            // Only the text before the first '<' is shown. If there is no '<', the whole string is
            // used.
            if ((textLength = this.speechText.indexOf("<")) == -1) {
                textLength = this.speechText.length();
            }
            // scrolls the text one character further every ten frames
            int scroll = frameCounter / 10 % (textLength + 1);
            int scrolledX = textX - GameCanvas.fontSize * scroll;
            if (game.displayMode != 1 && scroll < textLength) {
                game.graphics.setClip(left, top, (this.mapCols * 3) / 2, this.mapRows);
                game.graphics.setColor(GameCanvas.palette[0][0]);
                game.graphics.drawSubstring(this.speechText, 0, textLength, scrolledX, top + 1, 0);
                game.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            game.graphics.setColor(0);
            game.graphics.drawRect(left + 1, top + 1, (this.mapCols * 3) / 2, this.mapRows);
            game.graphics.setColor(GameCanvas.palette[2][0]);
            game.graphics.drawRect(left, top, (this.mapCols * 3) / 2, this.mapRows);
            game.graphics.setColor(frameCounter / 3 % 2 == 0 ? GameCanvas.palette[3][1] : 16777215);
            // Tile column is scaled by 3/2 and tile row by 1. For example, posX 240 with 24-pixel
            // tiles is column 10, drawn 15 pixels in. The row also divides by tileWidth.
            game.graphics.fillArc(left + 3 * (game.player.posX / tileWidth) / 2, top + game.player.posY / tileWidth, 3, 3, 0, 360);
            game.graphics.setColor(GameCanvas.palette[4][0]);
            if (mapSpotPositions != null) {
                for (int spot = 0; spot < mapSpotPositions.length; spot++) {
                    if (mapSpotPositions[spot] > 0) {
                        game.graphics.fillRect(left + 3 * (mapSpotPositions[spot] % this.mapCols) / 2, top + mapSpotPositions[spot] / this.mapCols, 3, 3);
                    }
                }
            }
            if (entities != null) {
                game.graphics.setColor(GameCanvas.palette[3][0]);
                for (byte b = 0; b < entities.length; b++) {
                    // Entities of type 1 or 3 blink, drawn only when frameCounter / 4 is even.
                    // Others are steady. All must be visible and inside the map bounds.
                    if ((entities[b] == null || entities[b].type != 1 && entities[b].type != 3 || frameCounter / 4 % 2 != 0) && entities[b] != null && entities[b].visible
                            && entities[b].x >= 0 && entities[b].y >= 0 && entities[b].x <= this.mapWidth && entities[b].y <= this.mapHeight) {
                        game.graphics.fillRect(left + 3 * (entities[b].x / tileWidth) / 2, top + entities[b].y / tileWidth, 3, 3);
                    }
                }
            }
        }
        // Locked on tracker.posX while reading the tracked positions, which are stored as pixels
        // and scaled by the map's pixel size into the box.
        synchronized (game.tracker.posX) {
            for (int index = (short) (game.tracker.count - 1); index >= 0; index--) {
                // A tracked player gets a dot only when in a party and their name matches one of
                // chatPanel.memberNames. The inner loop stops at the first match.
                if (game.worldMode != 1 && game.player.inTeam && game.tracker.chatPanel.memberNames != null) {
                    game.graphics.setColor(GameCanvas.palette[3][0]);
                    for (byte member = 0; member < game.tracker.chatPanel.memberNames.length; member++) {
                        if (game.tracker.chatPanel.memberNames[member] != null && game.tracker.chatPanel.memberNames[member].equals(game.tracker.names[index])) {
                            game.graphics.fillArc(left + this.mapCols * 3 / 2 * game.tracker.posX[index] / this.mapWidth, top + this.mapRows * game.tracker.posY[index] / this.mapHeight, 3, 3, 0, 360);
                            break;
                        }
                    }
                }
            }
        }
        // Shows the player's tile coordinates under the box: the row number to the right of a
        // small separator and the column to its left.
        int coordX = left + this.mapCols;
        int coordY = top + this.mapRows + 2;
        game.drawNumber(coordX + 2, coordY, game.player.posY / tileHeight, Graphics.LEFT | Graphics.TOP);
        game.drawRegion(coordX - 3, coordY, 5, 5, 50, 0, game.images[5], 0);
        game.drawNumber(coordX - 4, coordY, game.player.posX / tileWidth, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Paints the top 37 pixels black, then lays out the bar pieces for layoutMode 0, 1 or 2. Any
     * other mode leaves only the strip and the clock.
     */
    public final void drawHud() {
        game.graphics.setColor(0);
        game.graphics.fillRect(0, 0, GameCanvas.screenWidth, 37);
        switch (GameCanvas.layoutMode) {
            case 0:
                drawExpBar(0, 0, GameCanvas.screenWidth);
                drawStatFrame(0, 12, GameCanvas.screenWidth);
                drawMinimap(GameCanvas.screenWidth - 12 - 3 * this.mapCols / 2, 40);
                drawSideBar(26, 13);
                drawStatBars(10, 14, 18);
                break;
            case 1:
                drawExpBar(10, 0, 120);
                drawStatFrame(10, 12, 130);
                drawMinimap(GameCanvas.screenWidth - 5 - 3 * this.mapCols / 2, 3);
                drawSideBar(36, 13);
                drawStatBars(20, 14, 18);
                break;
            case 2:
                drawExpBar(10, 0, 170);
                drawStatFrame(10, 12, 170);
                drawMinimap(GameCanvas.screenWidth - 12 - 3 * this.mapCols / 2, 3);
                drawSideBar(50, 13);
                drawStatBars(22, 14, 26);
                break;
            default:
                break;
        }
        int centerX = GameCanvas.screenWidth / 2;
        int offset = GameCanvas.layoutMode == 0 ? 25 : 13;
        int clockX = centerX - offset;
        // The clock is read on the first draw and then only every 100 frames, not every frame.
        // Field 11 is Calendar.HOUR_OF_DAY and field 12 is Calendar.MINUTE.
        if (this.timeDigits == null || frameCounter % 100 == 0) {
            this.clock = Calendar.getInstance();
            this.hour = (byte) this.clock.get(11);
            byte[] digits = new byte[2];
            int minute;
            // Splits the minute into two digits. For example, 42 gives 4 and 2, and 7 gives 0 and
            // 7.
            if ((minute = this.clock.get(12)) >= 10) {
                digits[0] = (byte) (minute / 10);
                digits[1] = (byte) (minute % 10);
            } else {
                digits[0] = 0;
                digits[1] = (byte) minute;
            }
            this.timeDigits = digits;
        }
        game.drawNumber(clockX, 36, this.hour, Graphics.LEFT | Graphics.TOP);
        // The colon moves 10 pixels past a two-digit hour and 5 past a one-digit hour. Each minute
        // digit then takes 5 pixels.
        if (this.hour >= 10) {
            clockX += 10;
        } else {
            clockX += 5;
        }
        game.drawRegion(clockX, 36, 5, 7, 110, 0, game.images[5], 0);
        clockX += 5;
        game.drawNumber(clockX, 36, this.timeDigits[0], Graphics.LEFT | Graphics.TOP);
        clockX += 5;
        game.drawNumber(clockX, 36, this.timeDigits[1], Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the two status icons, bobbing 1 pixel every other frame, with the message icon shifted
     * 13 pixels right when both show. It then sets soft keys and hints for the unregistered,
     * player-list and action states.
     */
    public final void drawStatusIcons() {
        if (this.showIcon) {
            game.drawRegion(2, 37 + frameCounter / 2 % 2, 12, 12, 204, 0, game.images[8], 0);
        }
        if (this.hasNewMessage) {
            game.drawRegion(2 + (this.showIcon ? 13 : 0), 37 + frameCounter / 2 % 2, 12, 12, 228, 0, game.images[8], 0);
        }
        if (game.player.actionAvailable || game.unregistered || game.tracker.playerListMode) {
            // Kind 70 shows none of the prompts below.
            if (this.kind == 70) {
                return;
            }
            if (game.unregistered) {
                game.tracker.drawCenteredPanel(-1000, 40, new String[]{"\u8bf7\u70b9\u51fb\u6570\u5b57\u952e-0\u6ce8\u518c."}, GameCanvas.screenWidth, (byte) 0);
            }
            if (game.tracker.playerListMode) {
                if (this.kind == 0) {
                    if (game.tracker.focusName != null) {
                        game.setSoftKeys("\u041d\u0435\u0442", "\u64cd\u4f5c");
                    } else {
                        game.setSoftKeys("\u041d\u0435\u0442", "");
                    }
                }
                // sortMode doubles as a counter here. The hint is drawn and sortMode raised on
                // each call while it is 30 or less, so it shows for 31 calls and then stops.
                if (game.tracker.sortMode <= 30) {
                    game.graphics.setColor(15724527);
                    game.graphics.drawString("\u9760\u8fd1\u73a9\u5bb6\u6309\u5de6\u8f6f\u952e\u9009\u53d6,\u786e\u8ba4\u952e\u5207\u6362.",
                            GameCanvas.screenWidth / 2, (GameCanvas.screenHeight << 1) / 5, Graphics.HCENTER | Graphics.TOP);
                    game.tracker.sortMode++;
                    return;
                }
            } else if (game.player.actionAvailable && this.kind == 0) {
                game.setSoftKeys("", "\u64cd\u4f5c");
            }
        }
    }

    /**
     * Draws a bar with its background filled. max is the full scale and value the filled part,
     * clamped to max.
     */
    public final void drawProgressBar(int x, int y, int width, int height, int background, int foreground, int max, int value, boolean horizontal) {
        drawBarInner(x, y, width, height, background, foreground, max, value, horizontal, true);
    }

    /**
     * Nothing is drawn when width or height is 0 or less. The fill grows from x and y, so vertical
     * bars fill from their top edge.
     */
    private void drawBarInner(int x, int y, int width, int height, int background, int foreground, int max, int value, boolean horizontal, boolean fillBackground) {
        if (width > 0 && height > 0) {
            if (value > max) {
                value = max;
            }
            if (fillBackground) {
                game.graphics.setColor(background);
                game.graphics.fillRect(x, y, width, height);
            }
            game.graphics.setColor(foreground);
            if (max > 0 && value > 0) {
                // The product is taken as a long so large stats cannot overflow. For width 18,
                // value 50 and max 200, the fill is 4 pixels.
                game.graphics.fillRect(x, y, horizontal ? (int) ((long) width * value / max) : width, horizontal ? height : (int) ((long) height * value / max));
            }
            // drawRect covers width + 1 by height + 1 pixels, so the outline sits one pixel past
            // the fill on the right and bottom.
            game.graphics.setColor(0);
            game.graphics.drawRect(x, y, width, height);
        }
    }

    /**
     * Shows the level of game.player.target near the top right, only when a target exists and its
     * level is above 0.
     */
    public final void drawTargetLevel() {
        if (game.player.target != null) {
            short top = (short) (GameCanvas.screenHeight / 5);
            short level = game.player.target != null ? game.player.target.level : ((Distance) null).level;
            if (this.lastCount != level) {
                this.hintTicks = 0;
            }
            this.lastCount = level;
            if (level > 0) {
                if (GameCanvas.lowGraphics) {
                    // Low-graphics mode uses text labels. The other path draws the number from the
                    // images[28] digit strip, shifted 20 pixels left for two-digit levels.
                    game.drawLabel("" + level, GameCanvas.screenWidth - 28, top + (this.hintTicks == 0 ? 2 : 0), Graphics.RIGHT | Graphics.TOP, 4);
                    game.drawLabel("\u51fb", GameCanvas.screenWidth - 5, top, Graphics.RIGHT | Graphics.TOP, 2);
                } else {
                    game.drawImageNumber(level, (GameCanvas.screenWidth - 52) - (level >= 10 ? 20 : 0), top + (this.hintTicks == 0 ? 2 : 0) + 37, game.images[28], (byte) 20, (byte) 10);
                    game.drawRegion(GameCanvas.screenWidth - 32, top + 37, 35, 10, 220, 0, game.images[28], 0);
                }
            }
            this.hintTicks++;
        }
    }

    /**
     * Called in two passes for each entity. With interact false it draws the sprite and name. With
     * interact true it draws the type marker and, when the player is within 40 pixels on both
     * axes, records the entity as the deferred action. Only visible entities overlapping the
     * screen are handled.
     */
    public final void handleEntityTouch(Entity entity, boolean interact) {
        if (entity.x < game.player.cameraX + GameCanvas.screenWidth && entity.x + (entity.halfWidth << 1) > game.player.cameraX
                && entity.y < game.player.cameraY + GameCanvas.screenHeight && entity.y + (entity.halfHeight << 1) > game.player.cameraY && entity.visible) {
            if (!interact) {
                this.spriteRenderer.draw(entity.x - game.player.cameraX, entity.y - game.player.cameraY, game.images[1], entity.frame, 0);
                this.spriteRenderer.advance(entity.frame);
                // Names are hidden when displayMode is 1.
                if (game.displayMode != 1) {
                    game.drawLabel(entity.name, entity.x - game.player.cameraX, (entity.y - 25) - game.player.cameraY, Graphics.LEFT | Graphics.TOP, 13);
                }
                return;
            }
            switch (entity.type) {
                case 0:
                case 2:
                    // Types 0 and 2 show their marker only when the player is close. Type 2 uses
                    // source cell 60 and type 0 uses cell 72 of images[8].
                    if (Math.abs(game.player.posX - entity.x) < 40 && Math.abs(game.player.posY - entity.y) < 40) {
                        game.drawRegion((entity.x - 12) - game.player.cameraX, (entity.y - frameCounter / 3 % 2) - game.player.cameraY, 12, 12, 12 * (entity.type == 2 ? 5 : 6), 0, game.images[8], 0);
                        this.targetName = entity.script;
                        this.actionMode = 2;
                        this.hitPending = true;
                    }
                    return;
                case 1:
                    // Types 1 and 3 always show a marker that bobs 4 pixels. Being close also
                    // stores entity.data in pendingKey.
                    game.drawRegion((entity.x - 12) - game.player.cameraX, (entity.y - (frameCounter / 3 % 2 << 2)) - game.player.cameraY, 12, 12, 24, 0, game.images[8], 0);
                    if (Math.abs(game.player.posX - entity.x) < 40 && Math.abs(game.player.posY - entity.y) < 40) {
                        // Later entities in the same pass overwrite these fields, so the last
                        // close entity wins.
                        this.pendingKey = entity.data;
                        this.targetName = entity.script;
                        this.actionMode = 6;
                        this.hitPending = true;
                        return;
                    }
                    return;
                case 3:
                    game.drawRegion((entity.x - 12) - game.player.cameraX, (entity.y - (frameCounter / 3 % 2 << 2)) - game.player.cameraY, 12, 12, 48, 0, game.images[8], 0);
                    if (Math.abs(game.player.posX - entity.x) < 40 && Math.abs(game.player.posY - entity.y) < 40) {
                        this.pendingKey = entity.data;
                        this.targetName = entity.script;
                        this.actionMode = 7;
                        this.hitPending = true;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Draws one 15x15 item icon, cell icon * 15 of the sheet chosen by itemCategory. A negative
     * itemId, used for hidden ground items, draws nothing.
     */
    public final void drawSpriteAt(int x, int y, int itemId, byte icon, byte sparkleLevel, byte badge) {
        if (itemId < 0) {
            return;
        }
        boolean showSparkle = false;
        Image image;
        int sourceX;
        // Equipment (category 0) uses images[4] and may sparkle for icons 0 to 7. Other items use
        // images[2] and may sparkle for icons 15 to 18.
        if (itemCategory(itemId) == 0) {
            image = game.images[4];
            sourceX = icon * 15;
            if (icon <= 7) {
                showSparkle = true;
            }
        } else {
            image = game.images[2];
            sourceX = icon * 15;
            if (icon >= 15 && icon <= 18) {
                showSparkle = true;
            }
        }
        // A failed draw is printed and skipped, so the badge and sparkle are still tried.
        try {
            game.drawRegion(x, y, 15, 15, sourceX, 0, image, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The badge image is drawn right-aligned to the icon's 15-pixel width.
        if (itemCategory(itemId) == 0 && icon <= 7 && badge > 0) {
            Image badgeImage = game.images[12];
            game.drawRegion((x + 15) - badgeImage.getWidth(), y, badgeImage.getWidth(), badgeImage.getHeight(), 0, 0, badgeImage, 0);
        }
        if (showSparkle && sparkleLevel > 0) {
            game.drawSparkle(x - 4, y - 4, sparkleLevel, frameCounter / 2 % 3);
        }
    }

    /**
     * Negative ids give -1, ids 5000 to 9999999 (equipment) give 0, and all others (other items)
     * give 1. For example, 4999 gives 1, 5000 gives 0 and 10000000 gives 1.
     */
    public static byte itemCategory(int itemId) {
        if (itemId < 0) {
            return -1;
        }
        if (itemId < 5000 || itemId >= 10000000) {
            return 1;
        }
        return 0;
    }

    /**
     * Sends packet 4202 as short id, byte action, int itemId and byte result, plus menu-specific
     * data when a group panel exists. Then a non-zero result calls requestRefresh, zero with
     * stayOnScreen false calls finishAction(true), and zero with stayOnScreen true leaves the
     * screen as it is.
     */
    public final void sendAction(int itemId, byte action, byte menuType, byte result, boolean stayOnScreen) {
        this.lastResult = result;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(4202);
            dataOutputStream.writeByte(action);
            dataOutputStream.writeInt(itemId);
            dataOutputStream.writeByte(result);
            // Without a group panel, no extra field is written for any menu type.
            if (game.tracker.groupPanel != null) {
                switch (menuType) {
                    case 17:
                    case 80:
                        dataOutputStream.writeUTF(game.tracker.groupPanel.options[game.tracker.groupPanel.row][game.tracker.groupPanel.column]);
                        dataOutputStream.writeInt(0);
                        break;
                    case 18:
                    case 81:
                        // Menu types 18 and 81 read inputField, so it must have been created
                        // before this call.
                        dataOutputStream.writeUTF(this.inputField.getString().trim());
                        break;
                    case 31:
                        dataOutputStream.writeByte(GroupPanel.sortOrders[game.tracker.groupPanel.sortIndex]);
                        break;
                    case 41:
                        dataOutputStream.writeUTF(this.inputBuffer);
                        this.inputBuffer = "";
                        break;
                    default:
                        break;
                }
            }
            NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
        } catch (Exception e) {
        }
        // Write errors are swallowed above, so this screen change happens whether or not the
        // packet was queued.
        if (result != 0) {
            requestRefresh();
        } else if (!stayOnScreen) {
            finishAction(true);
        }
    }

    /**
     * index must be 0 to 6, the size of flags.
     */
    public final boolean isFlagSet(byte index) {
        return this.flags[index];
    }

    /**
     * Same 0 to 6 range as isFlagSet.
     */
    public final void setFlag(byte index, boolean value) {
        this.flags[index] = value;
    }

    /**
     * A 3x60 vertical bar at x 6 that fills from its top. Here max is lives and value is maxLives,
     * and value is clamped to max.
     */
    public final void drawLeftBar() {
        drawProgressBar(6, 40, 3, 60, 15724527, GameCanvas.palette[5][1], game.player.lives, game.player.maxLives, false);
    }

    /**
     * Vertical bar at the right edge. When meterMax is 0 no fill is drawn, and a blinking icon
     * from images[2] is shown beside it.
     */
    public final void drawRightBar() {
        drawProgressBar(GameCanvas.screenWidth - 6, 40, 3, 60, 15724527, GameCanvas.palette[5][1], game.meterValue, game.meterMax, false);
        if (game.meterMax == 0) {
            game.drawRegion(GameCanvas.screenWidth - 20, 40 + frameCounter / 4 % 2, 15, 15, 135, 0, game.images[2], 0);
        }
    }

    public final void onBackground() {
    }

    /**
     * Draws the tileData layer with the same visible-window walk as drawMap, without clearing the
     * screen first. Nothing is drawn when tileData is null.
     */
    public final void drawTiles(Image image) {
        if (this.tileData == null) {
            return;
        }
        int viewWidth = GameCanvas.screenWidth;
        int viewHeight = GameCanvas.screenHeight - 37;
        int firstTile;
        // firstTile is the top-left visible cell, using cameraY + 37 for the row. The loop walks
        // ceil(viewWidth / tileWidth) + 1 columns. For a 176x208 screen, 24-pixel tiles, cameraX
        // 50, cameraY 13 and mapCols 40, firstTile is 2 * 40 + 2 = 82 and there are 9 columns.
        for (int tile = firstTile = (game.player.cameraY + 37) / tileHeight * this.mapCols + game.player.cameraX / tileWidth; tile < (viewWidth + tileWidth - 1) / tileWidth + 1 + firstTile; tile++) {
            // Walks ceil(viewHeight / tileHeight) + 1 rows downward, each one mapCols further on.
            // On that screen viewHeight is 171, which gives 9 rows.
            for (int row = 0; row < (viewHeight + tileHeight - 1) / tileHeight + 1; row++) {
                short index;
                // Cells past the end of the map or the array are skipped, so no index out of range
                // reaches drawTile.
                if (tile + row * this.mapCols < this.mapCols * this.mapRows && (index = (short) (tile + row * this.mapCols)) >= 0 && index < this.tileData.length) {
                    drawTile(index, this.tileData[index], image);
                }
            }
        }
    }

    /**
     * Draws one cell. Codes whose low 10 bits are zero are empty. Frame numbers start at 1, so
     * frame f uses tileImages[f - 1].
     */
    private void drawTile(short index, short tile, Image image) {
        if (this.tileImages == null) {
            // Built only when null, from the image given on this first call, so later calls with
            // another sheet still use these cells.
            this.tileImages = new Image[image.getWidth() / tileWidth];
            for (int i = 0; i < this.tileImages.length; i++) {
                this.tileImages[i] = Image.createImage(image, i * tileWidth, 0, tileWidth, tileHeight, 0);
            }
        }
        if ((tile & 1023) != 0) {
            int frame;
            int transform;
            // the low bits hold the frame, a flag bit marks a transformed frame
            if (GameCanvas.wideTiles) {
                if (((tile & 2048) >> 11) == 0) {
                    frame = tile & 511;
                    transform = 0;
                } else {
                    frame = tile & 255;
                    transform = mapTileVariant((tile & 1792) >> 8);
                }
            } else if (((tile & 512) >> 9) == 0) {
                frame = tile & 511;
                transform = 0;
            } else {
                frame = tile & 63;
                transform = mapTileVariant((tile & 448) >> 6);
            }
            // The cell is drawn at column * tileWidth and row * tileHeight minus the camera. A
            // frame outside tileImages throws, and that tile is skipped.
            try {
                game.drawRegion(((index % this.mapCols) * tileWidth) - game.player.cameraX, ((index / this.mapCols) * tileHeight) - game.player.cameraY, tileWidth, tileHeight, 0, 0, this.tileImages[frame - 1], transform);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Swaps transform codes 4 and 7 (4 | 3 is 7). Every other code passes through unchanged.
     */
    private int mapTileVariant(int code) {
        if (code == 7) {
            return 4;
        }
        if (code == 4) {
            return code | 3;
        }
        return code;
    }

    /**
     * Returns s unchanged. z is not used.
     */
    public static short echoShort(short s, boolean z) {
        return s;
    }

    /**
     * Records the key so paint can repeat directions 1 to 4 while it is held.
     */
    public final void keyPressed(int key) {
        this.lastKey = key;
        if (this.kind == 5) {
            switch (key) {
                case 1:
                    // In kind 5, key 1 lowers subState down to 0. Keys 2 and 5 raise it with no
                    // upper bound here.
                    if (--subState < 0) {
                        subState = 0;
                    }
                    break;
                case 2:
                case 5:
                    subState++;
                    break;
                default:
                    break;
            }
        }
        // Keys are not passed to the tracker while a refresh is pending, so input waits until the
        // reply clears refreshPending.
        if (!this.refreshPending && game.tracker != null) {
            game.tracker.handleKey(key);
        }
    }

    /**
     * Clears the held key so paint() stops repeating it. Key 35 is ignored in kind 0.
     */
    public final void keyReleased(int key) {
        this.lastKey = -1000;
        switch (this.kind) {
            case 0:
                switch (key) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // Direction and fire releases go to the player in kind 0 only. Keys 49,
                        // 51, 55 and 57 call isBusy and nothing else.
                        game.player.onDirectionKey();
                        return;
                    case 5:
                        game.player.onFireKey();
                        return;
                    case 35:
                        return;
                    case 49:
                    case 51:
                    case 55:
                    case 57:
                        game.player.isBusy();
                        return;
                    default:
                        return;
                }
            // In kind 26 any key release hides the tracker's arrow. In kind 88 only keys 1 and 2
            // hide the toolbar.
            case 26:
                game.tracker.hideArrow();
                return;
            case 88:
                if (key == 1 || key == 2) {
                    game.toolbar.visible = false;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sets the game reference used by every other method, so it must run before paint or
     * handlePacket. It resets per-entry state and sets kind 5, so the next paint starts the entry
     * transition.
     */
    public final void attach(GameCanvas game) {
        this.game = game;
        // Emptying ignoredIds lets items taken in an earlier entry show again when a new 4004 list
        // includes them.
        ignoredIds.removeAllElements();
        Npc.loadTried = new boolean[2];
        if (this.game.toolbar == null) {
            this.game.toolbar = new Toolbar(game);
        }
        this.effectCount = 0;
        // Clearing transitionStarted lets the kind 5 branch of paint run beginTransition once
        // more.
        this.transitionStarted = false;
        this.isHighlighted = false;
        this.game.player.target = null;
        this.game.player.spot = null;
        this.game.player.path = null;
        this.isHostile = false;
        this.timerActive = false;
        this.game.player.actionAvailable = false;
        this.game.player.reset();
        this.game.player.moveState = 2;
        this.game.player.facing = 2;
        // The pose position is random, with a 10-pixel margin and room for one sprite, so the
        // whole figure stays on screen.
        this.poseX = (short) GameCanvas.random(10, (GameCanvas.screenWidth - 10) - EffectTable.spriteWidth);
        this.poseY = (short) GameCanvas.random(10, (GameCanvas.screenHeight - 10) - EffectTable.spriteHeight);
        this.poseIndex = (byte) GameCanvas.random(0, 3);
        // poseIndex indexes this four-entry table, so it must be 0 to 3.
        byte emote = new byte[]{8, 9, 7, 9}[this.poseIndex];
        // Loads the standing animation for facing 2 into poseAnim first, then the chosen emote
        // into the same array.
        this.game.animators[this.game.player.profession].setAnimation(EffectTable.animationId((byte) 0, this.game.player.facing, this.game.player.gender), 0, this.poseAnim);
        this.game.animators[this.game.player.profession].setAnimation(this.game.player.emoteAnim(emote), 0, this.poseAnim);
        this.game.ringAnim[1] = -1;
        this.game.animators[2].setAnimation(64, 0, this.game.ringAnim);
        this.game.player.needsRedraw = true;
        this.awaitingReply = false;
        this.kind = 5;
        if (this.game.tracker != null && this.game.tracker.groupPanel != null) {
            this.game.tracker.groupPanel.pending = null;
        }
    }

    /**
     * Id 0 marks an empty slot that drawGroundItems skips.
     */
    private static void clearGroundItems() {
        for (int i = 0; i < groundIds.length; i++) {
            groundIds[i] = 0;
        }
    }

    /**
     * Drops the scene, gives game a fresh, empty NPC array of npcCapacity, and clears tileMap. A
     * new tileMap must be set before drawMap runs again, since drawMap reads its length.
     */
    public final void detach() {
        clearScene();
        game.npcs = new Npc[GameCanvas.npcCapacity];
        this.tileMap = null;
    }

    /**
     * Keeps only NPCs whose ownerSession is the local NetworkClient.playerId and drops all others.
     */
    public final void pruneSprites() {
        for (byte b = 0; b < game.npcs.length; b++) {
            if (game.npcs[b] != null && game.npcs[b].ownerSession != NetworkClient.playerId) {
                game.npcs[b] = null;
            }
        }
    }

    /**
     * Clears everything tied to the current map: tracker focus, NPCs, actors, ground items, spot
     * positions, the sprite sheet in images[1], entities and the world. actionMode and
     * tracker.count end at 0.
     */
    public final void clearScene() {
        game.tracker.nearby = null;
        game.tracker.focusName = null;
        game.player.focus = null;
        for (byte b = 0; b < game.npcs.length; b++) {
            game.npcs[b] = null;
        }
        game.tracker.clearActors();
        clearGroundItems();
        mapSpotPositions = null;
        game.images[1] = null;
        if (this.entities != null) {
            for (byte b = 0; b < this.entities.length; b++) {
                this.entities[b] = null;
            }
            this.entities = null;
        }
        if (this.world != null) {
            // The static World state is cleared and released before the reference is dropped.
            World.clear();
            World.release();
            this.world = null;
        }
        this.actionMode = 0;
        game.tracker.count = 0;
    }

    public final void enterTargetMap() {
        // targetMap comes from findNearestSpot for direct spots or from packet 1025.
        game.currentMap = this.targetMap;
        game.tracker.bannerScroll = 0;
        game.switchScreen(this, this);
    }

    /**
     * Clamps a pixel position into the map, then returns its row-major tile index. For x -5, y
     * 100, 24-pixel tiles and mapCols 40, x becomes 0 and the index is 0 + 4 * 40 = 160.
     */
    public final int clampTileIndex(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x >= this.mapWidth) {
            x = this.mapWidth - 1;
        }
        if (y >= this.mapHeight) {
            y = this.mapHeight - 1;
        }
        return (x / tileWidth) + ((y / tileHeight) * this.mapCols);
    }

    /**
     * Clears the screen to black and draws the tileMap layer from images[0], with the same window
     * walk as drawTiles. Then it draws the active portal, the on-screen spot rings and the marker,
     * in that order.
     */
    protected final void drawMap() {
        Image image = game.images[0];
        int viewWidth = GameCanvas.screenWidth;
        int viewHeight = GameCanvas.screenHeight - 37;
        game.graphics.setColor(0);
        game.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int firstTile;
        for (int tile = firstTile = (game.player.cameraY + 37) / tileHeight * this.mapCols + game.player.cameraX / tileWidth; tile < (viewWidth + tileWidth - 1) / tileWidth + 1 + firstTile; tile++) {
            for (int row = 0; row < (viewHeight + tileHeight - 1) / tileHeight + 1; row++) {
                short index;
                if (tile + row * this.mapCols < this.mapCols * this.mapRows && (index = (short) (tile + row * this.mapCols)) >= 0 && index < this.tileMap.length) {
                    drawTile(index, this.tileMap[index], image);
                }
            }
        }
        // Portals.activeId of -1 means no portal set is active. Packet 5446 sets it to -1.
        if (this.portals != null && Portals.activeId != -1) {
            this.portals.draw(Portals.activeId, game.currentMap);
        }
        if (game.tracker != null && mapSpotPositions != null) {
            for (int spot = 0; spot < mapSpotPositions.length; spot++) {
                if (mapSpotPositions[spot] > 0) {
                    int spotX = tileWidth * (mapSpotPositions[spot] % this.mapCols);
                    int spotY = tileHeight * (mapSpotPositions[spot] / this.mapCols);
                    // A spot is drawn only if its 24x19 box overlaps the screen.
                    if (spotX < game.player.cameraX + GameCanvas.screenWidth && spotX + 24 > game.player.cameraX && spotY < game.player.cameraY + GameCanvas.screenHeight && spotY + 19 > game.player.cameraY) {
                        drawSpot(spotX, spotY);
                    }
                }
            }
        }
        if (this.markerX >= 0) {
            drawSpot(this.markerX, this.markerY);
        }
    }

    /** One marked position at a time: an actor sets it at its place and clears it again. */
    final void setMarker(short x, short y, boolean on) {
        if (on) {
            this.markerX = x;
            this.markerY = y;
        } else if (this.markerX == x && this.markerY == y) {
            this.markerX = -1;
        }
    }

    /**
     * While actionMode is 4, shows a panel for the spot found by findNearestSpot with the enter
     * soft key. It shows targetName when the spot has text and the spot name otherwise.
     */
    final void drawSpotPrompt() {
        if (mapSpotPositions != null) {
            for (int i = 0; i < mapSpotPositions.length; i++) {
                // The names are compared with ==. selectedName is assigned from spotNames[i]
                // itself, so only the same String object matches, not an equal copy.
                if (mapSpotPositions[i] > 0 && this.actionMode == 4 && spotNames[i] != null && spotNames[i] == this.selectedName) {
                    game.tracker.drawCenteredPanel(-1000, (GameCanvas.screenHeight / 2) - GameCanvas.fontSize, this.targetName == null ? game.wrapText(this.selectedName, GameCanvas.screenWidth - 10, true) : game.wrapText(this.targetName, GameCanvas.screenWidth - 10, true), GameCanvas.screenWidth - 10, (byte) 0);
                    game.setSoftKeys("", "\u8fdb\u5165");
                }
            }
        }
    }

    /**
     * Draws a 24x18 diamond, 3 pixels below the given point in screen space, then three ellipses
     * inside it that cycle through three colours every 3 frames.
     */
    final void drawSpot(int x, int y) {
        int left = x - game.player.cameraX;
        int top = y - game.player.cameraY;
        game.graphics.setColor(9738139);
        top += 3;
        int width = 24;
        int height = 18;
        game.graphics.drawLine(left + width / 2, top, left, top + height / 2);
        game.graphics.drawLine(left, top + height / 2, left + width / 2, top + height);
        game.graphics.drawLine(left + width / 2, top + height, left + width, top + height / 2);
        game.graphics.drawLine(left + width, top + height / 2, left + width / 2, top);
        switch (frameCounter / 3 % 3) {
            case 0:
                game.graphics.setColor(10612479);
                break;
            case 1:
                game.graphics.setColor(8041922);
                break;
            case 2:
                game.graphics.setColor(9276813);
                break;
            default:
                break;
        }
        game.graphics.drawArc(left, top, width, height, 0, 360);
        int inner = 5;
        int innermost = 7;
        // The inner ellipses are inset 5 and 7 pixels on each side. For the 24x18 box they are
        // 14x8 and 10x4.
        game.graphics.drawArc(left + inner, top + inner, width - inner * 2, height - inner * 2, 0, 360);
        game.graphics.drawArc(left + innermost, top + innermost, width - innermost * 2, height - innermost * 2, 0, 360);
    }

    /**
     * Same two-pass scheme as handleEntityTouch. In the test pass the last matching slot becomes
     * groundSlot.
     */
    protected final void drawGroundItems(boolean interact) {
        game.graphics.setColor(2236962);
        for (byte b = 0; b < 50; b++) {
            // A slot is handled only if its item id is not negative, its id is not in ignoredIds,
            // its id is not 0, and its 16x16 box overlaps the screen.
            if (groundItemIds[b] >= 0 && !ignoredIds.contains(new Integer(groundIds[b])) && groundIds[b] != 0 && GameCanvas.intersects(groundXs[b], groundYs[b], 16, 16, game.player.cameraX, game.player.cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
                if (!interact) {
                    // A dark ellipse, 15x6, is drawn under the icon's bottom edge before the icon
                    // itself.
                    game.graphics.fillArc(groundXs[b] - game.player.cameraX, groundYs[b] - game.player.cameraY + 15 - 3, 15, 6, 0, 360);
                    drawSpriteAt(groundXs[b] - game.player.cameraX, groundYs[b] - game.player.cameraY, groundItemIds[b], groundIcons[b], groundSparkles[b], groundBadges[b]);
                } else if (!this.awaitingReply && !game.player.isBusy() && GameCanvas.intersects(groundXs[b], groundYs[b], 16, 16, game.player.posX, game.player.posY + EffectTable.spriteHeight - 10, EffectTable.spriteWidth, EffectTable.spriteHeight - 20)) {
                    game.drawArrow(groundXs[b] - game.player.cameraX + 3, groundYs[b] - game.player.cameraY - 3 - frameCounter / 4 % 2 * 5 - 11, 2);
                    this.groundSlot = b;
                    this.actionMode = 1;
                }
            }
        }
    }

    /**
     * Checks each spot's tile centre against the player's foot point (sprite centre x, bottom y).
     * The first spot closer than tileWidth sets actionMode 4 and its target. For example, spot 85
     * with mapCols 40 and 24-pixel tiles is column 5, row 2, centre (132, 60).
     */
    final void findNearestSpot() {
        if (mapSpotPositions != null) {
            for (int i = 0; i < mapSpotPositions.length; i++) {
                int distance = distance(game.player.posX + (EffectTable.spriteWidth / 2), ((mapSpotPositions[i] % this.mapCols) * tileWidth) + (tileWidth / 2), game.player.posY + EffectTable.spriteHeight, ((mapSpotPositions[i] / this.mapCols) * tileHeight) + (tileHeight / 2));
                if (distance < tileWidth) {
                    this.actionMode = 4;
                    this.selectedName = spotNames[i];
                    // Direct spots lead straight to their map. The others show their text
                    // instead.
                    if (spotDirect[i]) {
                        this.targetName = null;
                        this.targetMap = spotMaps[i];
                        return;
                    }
                    this.targetName = spotTexts[i];
                    this.targetMap = 0;
                    return;
                }
                // selectedName is cleared for each spot checked before a match. When no spot
                // matches, it ends as null.
                this.selectedName = null;
            }
        }
    }

    /**
     * Draws the four shortcut slots of the current page and records their positions in
     * game.cellPositions for other code to use. Slot width is 22 with gap 4 on screens wider than
     * 176 pixels, and 17 with gap 2 otherwise.
     */
    private void drawSideBar(int left, int top) {
        int slotWidth = GameCanvas.screenWidth > 176 ? 22 : 17;
        int gap = GameCanvas.screenWidth > 176 ? 4 : 2;
        int indicatorX = (left + (3 * (slotWidth + gap))) + 20;
        // Four shortcuts make a page, so tabOffset / 4 is the page number. pageSwitchTicks counts
        // down once per call and nudges the page digit by one pixel while above zero.
        int page = game.tabOffset / 4;
        if (this.pageSwitchTicks > 0) {
            this.pageSwitchTicks--;
        }
        // The page arrow moves 14 pixels down per page, and page 0 draws it with transform 3.
        game.drawRegion(indicatorX + 7, (page * 14) + 13, 5, 5, 120, 2, game.images[5], page == 0 ? 3 : 0);
        game.drawNumber(indicatorX + 7, 26 + (page == 1 ? 1 : -1) * (this.pageSwitchTicks > 0 ? 1 : 0), 0L, Graphics.LEFT | Graphics.BOTTOM);
        for (byte b = 0; b < 4; b++) {
            game.drawRegion(left + b * (slotWidth + gap) + 2, 18, 5, 7, (b + 17) * 5, 0, game.images[5], 0);
            game.drawSkillSlot(left + b * (slotWidth + gap) + 8, 15, -1, false);
            game.cellPositions[b][0] = left + b * (slotWidth + gap) + 8;
            game.cellPositions[b][1] = 15;
            if (b == 3) {
                // cellPositions[4] is set once, one slot past the last, at the page indicator
                // area.
                game.cellPositions[4][0] = left + 4 * (slotWidth + gap) + 2;
                game.cellPositions[4][1] = 15;
            }
            // A shortcut id of 0 or more marks a filled slot. Entry [1] selects skill (0) or item
            // (1), and entry [3] holds the item icon.
            if (game.player.shortcuts[b + game.tabOffset][0] >= 0) {
                if (game.player.shortcuts[b + game.tabOffset][1] == 0) {
                    game.drawSkillSlot(left + b * (slotWidth + gap) + 8, 15, (byte) game.player.shortcuts[b + game.tabOffset][0], false);
                } else if (game.player.shortcuts[b + game.tabOffset][1] == 1) {
                    short count;
                    // An item shortcut with a count of 0 or less is emptied on the spot by setting
                    // its id to -1.
                    if ((count = (short) game.player.shortcutCounts[b + game.tabOffset]) <= 0) {
                        game.player.shortcuts[b + game.tabOffset][0] = -1;
                    } else {
                        drawSpriteAt(left + b * (slotWidth + gap) + 8, 15, game.player.shortcuts[b + game.tabOffset][0], (byte) game.player.shortcuts[b + game.tabOffset][3], (byte) 0, (byte) 0);
                        game.drawNumber(left + b * (slotWidth + gap) + 8 + 15, 30, count, Graphics.RIGHT | Graphics.BOTTOM);
                        game.player.drawCooldown(left + b * (slotWidth + gap) + 8, 15, game.player.shortcuts[b + game.tabOffset][0]);
                    }
                }
            }
        }
    }

    /**
     * Carries out the action picked by the last test pass. actionMode is always 0 afterward, so
     * each pick runs at most once.
     */
    protected final void handleDeferredAction() {
        switch (this.actionMode) {
            case 1:
                // The pickup conditions are checked again because the player or the item may have
                // moved since the test pass.
                if (!this.awaitingReply && groundItemIds[this.groundSlot] >= 0 && !game.player.isBusy() && GameCanvas.intersects(groundXs[this.groundSlot], groundYs[this.groundSlot], 16, 16, game.player.posX,
                        game.player.posY + EffectTable.spriteHeight - 10, EffectTable.spriteWidth, EffectTable.spriteHeight - 20)
                        && !ignoredIds.contains(new Integer(groundIds[this.groundSlot]))) {
                    try {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                        dataOutputStream.writeShort(4005);
                        // awaitingReply is set before the packet is queued, so no second pickup of
                        // the same item can start before the 4005 reply.
                        this.awaitingReply = true;
                        dataOutputStream.writeInt(groundIds[this.groundSlot]);
                        NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                        dataOutputStream.close();
                    } catch (Exception e) {
                    }
                }
                break;
            case 2:
                // A script that starts with "call", ignoring case and outer spaces, is sent
                // untrimmed as packet 8302. "shop" opens the three-entry menu as kind 94. Any
                // other script opens kind 43.
                if (this.targetName.trim().toLowerCase().startsWith("call")) {
                    try {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                        dataOutputStream.writeShort(8302);
                        dataOutputStream.writeUTF(this.targetName);
                        NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                        dataOutputStream.close();
                    } catch (Exception e) {
                    }
                    finishAction(true);
                    break;
                } else if (this.targetName.trim().toLowerCase().equals("shop")) {
                    game.player.reset();
                    game.tracker.selectedOption = 0;
                    this.menuItems = new String[]{"\u4e70\u5165\u7269\u54c1", "\u5356\u51fa\u7269\u54c1", "\u4fee\u7406\u88c5\u5907"};
                    game.tracker.shopMenuLevel = 1;
                    this.kind = 94;
                    break;
                } else {
                    game.player.reset();
                    subState = 0;
                    this.kind = 43;
                    break;
                }
            case 4:
                // Only direct spots, the ones with no text, enter their map. Spots with text only
                // show the prompt.
                if (this.selectedName != null && this.targetName == null) {
                    enterTargetMap();
                }
                break;
            case 6:
                game.player.reset();
                subState = 0;
                this.kind = 42;
                break;
            case 7:
                game.player.reset();
                subState = 0;
                // resetState sets kind 0, so kind 40 must be set after it.
                resetState();
                this.kind = 40;
                break;
            default:
                break;
        }
        this.actionMode = 0;
    }

    /**
     * The frame list is loaded only on the first call. Gender 1 shifts the frame set by 31.
     */
    public final void drawFieldAt(int x, int y) {
        if (this.actorAnim == null) {
            this.actorAnim = new int[5];
            this.actorLayer = new int[5];
            game.animators[0].setAnimation(4 + (game.player.gender == 1 ? 31 : 0), 0, this.actorAnim);
        }
        // Draws the player's figure at x, y with the player's parts, equipment and states,
        // advancing actorAnim by frameCounter.
        game.drawActor(x, y, game.player.profession, game.player.parts[0], (byte) 2, this.actorAnim, frameCounter, game.player.gender, game.player.profession, game.player.equipment, game.player.equipStates,
                true, this.actorLayer, false);
    }

    /**
     * Shows a message screen as kind 98 with the given text and type. subState and frameCounter
     * restart at 0, and any pending refresh ring is dropped.
     */
    public final void queueMessage(String message, byte type) {
        subState = 0;
        this.pendingContent = message;
        this.msgType = type;
        frameCounter = 0;
        this.kind = 98;
        this.refreshPending = false;
    }

    /**
     * Sends packet 3507 with party id, local player id and name. Write errors are swallowed.
     */
    public final void sendPartyLeave() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(3507);
            dataOutputStream.writeInt(game.player.partyId);
            dataOutputStream.writeInt(NetworkClient.playerId);
            dataOutputStream.writeUTF(game.player.name);
            NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Adds a system line, prefixed with channel name 3, to game.messageQueue under its lock. With
     * more than two lines already queued, the new line goes in at index 1 instead of at the end.
     * For example, with 3 lines it becomes the second.
     */
    public final void appendSystemLog(String text) {
        synchronized (game.messageQueue) {
            String line = "[" + ActorTracker.channelNames[3] + "]" + "\u7cfb\u7edf0:" + text;
            if (game.messageQueue.size() > 2) {
                game.messageQueue.insertElementAt(line, 1);
            } else {
                game.messageQueue.addElement(line);
            }
        }
    }

    /**
     * Every packet resets idleTicks, so the timeout in paint() fires only after more than 2000
     * frames with no packet at all. The stream is closed in the finally block for every packet. A
     * read error is printed, and whatever was assigned before the failing read stays assigned.
     */
    public final void handlePacket(int packetId, int status, DataInputStream stream) {
        this.idleTicks = 0;
        String errorMessage = null;
        try {
            // Status 1 carries a byte and an error text before the body. The byte is skipped and
            // the text is kept for every case below.
            if (status == 1) {
                stream.readByte();
                errorMessage = stream.readUTF();
            }
            switch (packetId) {
                case 1007:
                    game.switchScreen(this, game.menuScreen);
                    break;
                case 1018:
                    if (status == 1) {
                        // The error text is split at the first '&'. For "A&B", "A" is queued as a
                        // message of type -85 and "B" goes to GameMenu.registerLogin. Without a '&'
                        // the whole text is queued and registerLogin stays empty.
                        int separator = errorMessage.indexOf("&");
                        GameMenu.registerLogin = "";
                        if (separator != -1) {
                            String text = errorMessage.substring(0, separator);
                            GameMenu.registerLogin = errorMessage.substring(separator + 1);
                            game.view.queueMessage(text, (byte) -85);
                            break;
                        }
                        game.view.queueMessage(errorMessage, (byte) 0);
                        break;
                    }
                    // Success path. The typed account and password become the saved ones, are
                    // stored, and the reply's notice, name and kind byte are read in that order.
                    game.player.reset();
                    game.savedAccount = game.inputAccount;
                    game.savedPassword = game.inputPassword;
                    game.inputAccountType = 1;
                    // savedAccountType takes the value 1 just given to inputAccountType.
                    game.savedAccountType = game.inputAccountType;
                    game.saveAccount();
                    this.noticeText = stream.readUTF();
                    game.player.name = stream.readUTF();
                    this.pendingKind = stream.readByte();
                    subState = 0;
                    // Only a pendingKind of 2 clears game.unregistered. Any other value leaves it as it
                    // was.
                    if (this.pendingKind == 2) {
                        game.unregistered = false;
                    }
                    game.view.kind = 22;
                    break;
                case 1023: {
                    byte messageType = stream.readByte();
                    // A message type of 2 is shown with type -82. Every other type is shown with
                    // 0.
                    queueMessage(stream.readUTF(), messageType == 2 ? (byte) -82 : (byte) 0);
                    break;
                }
                case 1025:
                    // Stores the text and target map, then shows kind -84.
                    this.pendingContent = stream.readUTF();
                    this.targetMap = stream.readShort();
                    subState = 0;
                    this.kind = -84;
                    break;
                case 2001:
                    if (game.tradePanel == null) {
                        game.tradePanel = new TradePanel(game);
                    }
                    game.tradePanel.read(stream);
                    break;
                case 2010: {
                    byte result = stream.readByte();
                    String message = stream.readUTF();
                    if (result == 0) {
                        if (this.portals == null) {
                            this.portals = new Portals(game);
                        }
                        Portals.activeId = stream.readShort();
                        byte portalCount;
                        // Each portal record starts with a value count. The first value is the
                        // target id, and the rest are points. For example, a count of 5 gives one
                        // target and 4 points.
                        Portals.targetIds = new int[portalCount = stream.readByte()];
                        Portals.points = new short[portalCount][];
                        for (byte b = 0; b < portalCount; b++) {
                            short valueCount = stream.readShort();
                            Portals.points[b] = new short[valueCount - 1];
                            for (short s = 0; s < valueCount; s++) {
                                if (s == 0) {
                                    Portals.targetIds[b] = stream.readInt();
                                } else {
                                    Portals.points[b][s - 1] = (short) stream.readInt();
                                }
                            }
                        }
                    }
                    // A non-zero result skips the portal data. The message is shown either way.
                    resetState();
                    // After resetState, which would put the message screen back to the map.
                    queueMessage(message, (byte) 0);
                    break;
                }
                case 2013:
                case 3703:
                case 3707:
                case 8402: {
                    byte result = stream.readByte();
                    // entries and entryValues are parallel vectors. The first name equal to
                    // selectedName is removed from both at the same index so they stay in step.
                    for (byte b = 0; b < game.tracker.entries.size(); b++) {
                        if (((String) game.tracker.entries.elementAt(b)).equals(game.tracker.selectedName)) {
                            game.tracker.entries.removeElementAt(b);
                            game.tracker.entryValues.removeElementAt(b);
                            break;
                        }
                    }
                    // The tracker is reset on both outcomes. A zero result returns to the list in
                    // kind 26, and any other result queues the failure text with type 26.
                    game.tracker.reset();
                    if (result == 0) {
                        this.kind = 26;
                    } else {
                        queueMessage("\u64cd\u4f5c\u5931\u8d25!", (byte) 26);
                    }
                    break;
                }
                case 2105: {
                    // The whole spot table is replaced. All six arrays get the same length, and
                    // each entry is read as position, target map, kind, name, direct byte (1 means
                    // true) and text.
                    byte spotCount = stream.readByte();
                    spotMaps = new short[spotCount];
                    mapSpotPositions = new short[spotCount];
                    spotKinds = new byte[spotCount];
                    spotNames = new String[spotCount];
                    spotDirect = new boolean[spotCount];
                    spotTexts = new String[spotCount];
                    for (int i = 0; i < spotCount; i++) {
                        mapSpotPositions[i] = stream.readShort();
                        spotMaps[i] = stream.readShort();
                        spotKinds[i] = stream.readByte();
                        spotNames[i] = stream.readUTF();
                        spotDirect[i] = stream.readByte() == 1;
                        spotTexts[i] = stream.readUTF();
                    }
                    break;
                }
                case 3007:
                    // Clearing titleShown while pendingTitle is set makes the next kind-0 frame
                    // in paint() show the title once, as kind 47.
                    this.titleShown = false;
                    this.pendingTitle = stream.readUTF();
                    this.pendingSubtitle = stream.readUTF();
                    this.pendingFlag = stream.readByte();
                    break;
                case 3008: {
                    short count = stream.readShort();
                    // The unlocked id list is replaced as a whole, sized by the leading count.
                    game.player.unlockedIds = new int[count];
                    for (int i = 0; i < count; i++) {
                        int value = stream.readInt();
                        game.player.unlockedIds[i] = value;
                    }
                    break;
                }
                case 3513:
                    game.player.partyId = stream.readInt();
                    // A party id of 0 or more means in a party, and only then is the leader byte
                    // read. A negative id clears party, leader and member names.
                    if (game.player.partyId >= 0) {
                        game.player.inTeam = true;
                        if (stream.readByte() == 1) {
                            game.player.partyLeader = true;
                            break;
                        }
                        game.player.partyLeader = false;
                        break;
                    }
                    game.player.inTeam = false;
                    game.player.partyLeader = false;
                    game.tracker.chatPanel.memberNames = null;
                    break;
                case 3701: {
                    if (status == 1) {
                        queueMessage(errorMessage, (byte) 0);
                        break;
                    }
                    // The player becomes leader of the new guild. Id and name come from the reply.
                    int guildId = stream.readInt();
                    game.player.guildName = stream.readUTF();
                    game.player.guildLeader = true;
                    game.player.guildId = guildId;
                    queueMessage("\u516c\u4f1a[" + game.player.guildName + "]\u521b\u5efa\u6210\u529f.", (byte) 0);
                    break;
                }
                case 3704:
                    // Read only while the player has no guild (guildId below 0). Otherwise the
                    // body stays unread and the stream is just closed.
                    if (game.player.guildId < 0) {
                        byte result = stream.readByte();
                        String message = stream.readUTF();
                        if (result == 0) {
                            game.player.guildName = stream.readUTF();
                            game.player.guildId = stream.readInt();
                            // These two ints are read and discarded so the stream position stays
                            // right.
                            stream.readInt();
                            stream.readInt();
                            game.player.guildLeader = false;
                        }
                        appendSystemLog(message);
                    }
                    break;
                case 3708:
                    // Handled only while the player has a guild name. A zero result clears guild
                    // name, id and leader flag.
                    if (game.player.guildName.length() > 0) {
                        byte result = stream.readByte();
                        String message = stream.readUTF();
                        if (result == 0) {
                            game.player.guildName = "";
                            game.player.guildId = -1;
                            game.player.guildLeader = false;
                        }
                        appendSystemLog(message);
                    }
                    break;
                case 3709:
                    if (status == 1) {
                        game.view.queueMessage(errorMessage, (byte) 0);
                        break;
                    }
                    game.player.guildLeader = false;
                    game.player.guildName = "";
                    game.player.guildId = -1;
                    queueMessage("\u9000\u51fa\u516c\u4f1a\u6210\u529f.", (byte) 0);
                    break;
                case 3710:
                    game.tracker.reset();
                    // The list is rebuilt from scratch. listTotal pairs of name and flag byte
                    // follow, the flag stored as a Short in entryValues.
                    game.tracker.entries.removeAllElements();
                    game.tracker.entryValues.removeAllElements();
                    this.listCount = stream.readShort();
                    this.listTotal = stream.readShort();
                    for (short s = 0; s < this.listTotal; s++) {
                        String name = stream.readUTF();
                        byte flag = stream.readByte();
                        game.tracker.entries.addElement(name);
                        game.tracker.entryValues.addElement(new Short((short) flag));
                    }
                    game.tracker.listCode = 104;
                    this.kind = 26;
                    break;
                case 3717:
                    game.player.guildLeader = false;
                    game.player.guildName = "";
                    game.player.guildId = -1;
                    appendSystemLog(stream.readUTF());
                    break;
                case 4004: {
                    int mapId = stream.readInt();
                    // Item lists for any map other than the current one are skipped unread. The
                    // table is cleared first, and at most 50 entries are taken, so any extra
                    // entries stay unread.
                    if (game.currentMap == mapId) {
                        clearGroundItems();
                        byte entityCount = stream.readByte();
                        for (int i = 0; i < entityCount && i < groundIds.length; i++) {
                            groundIds[i] = stream.readInt();
                            groundItemIds[i] = stream.readInt();
                            groundIcons[i] = stream.readByte();
                            groundSparkles[i] = stream.readByte();
                            groundBadges[i] = stream.readByte();
                            groundXs[i] = stream.readShort();
                            groundYs[i] = stream.readShort();
                        }
                    }
                    break;
                }
                case 4005:
                    // A reply counts only while a 4005 request is outstanding. A result of 1 hides
                    // the slot by setting its item id to -1 and adds its id to ignoredIds, so later
                    // 4004 lists cannot bring it back until attach() clears the vector.
                    if (this.awaitingReply) {
                        this.awaitingReply = false;
                        if (stream.readByte() == 1 && this.groundSlot != -1) {
                            groundItemIds[this.groundSlot] = -1;
                            ignoredIds.addElement(new Integer(groundIds[this.groundSlot]));
                            this.groundSlot = -1;
                        }
                    }
                    break;
                case 4014:
                case 8401:
                    // Both ids show text as kind 93. 8401 first reads an input text into
                    // inputBuffer and sets messageMode 1, and 4014 sets messageMode 0.
                    if (packetId == 8401) {
                        this.inputBuffer = stream.readUTF();
                        this.messageMode = 1;
                    } else if (packetId == 4014) {
                        this.messageMode = 0;
                    }
                    this.statusText = stream.readUTF();
                    subState = 0;
                    this.kind = 93;
                    break;
                case 4207:
                    // The leading byte is skipped. The message, new level and stats then follow in
                    // that order.
                    stream.readByte();
                    queueMessage(stream.readUTF(), (byte) 0);
                    game.player.level = stream.readByte();
                    game.player.readStats(stream);
                    break;
                case 4208:
                    game.player.readBag(stream);
                    break;
                case 4209:
                case 4213: {
                    byte direction = stream.readByte();
                    byte itemCount = stream.readByte();
                    String message = "";
                    // Direction 0 or 1 picks a prefix. Any other direction has none.
                    if (direction == 0) {
                        message += "\u83b7\u5f97 ";
                    } else if (direction == 1) {
                        message += "\u5931\u53bb ";
                    }
                    for (byte b = 0; b < itemCount; b++) {
                        // Each entry is a skipped short, a name and a count decoded with
                        // Distance.decode and cast to byte. Entries with a count of 0 are left
                        // out.
                        stream.readShort();
                        String itemName = stream.readUTF();
                        byte itemCountValue = (byte) Distance.decode(stream.readShort(), 2);
                        if (itemCountValue != 0) {
                            message += itemName + itemCountValue + "\u4e2a ";
                        }
                    }
                    // The prefix alone trims to two characters, so a message with no listed items
                    // is not logged.
                    if (message.trim().length() > 3) {
                        appendSystemLog(message);
                    }
                    break;
                }
                case 4210: {
                    byte slot = stream.readByte();
                    int itemId = stream.readInt();
                    String itemName = stream.readUTF();
                    // The slot is cleared only if it still holds this exact item id. A later equip
                    // in the same slot is left alone.
                    if (game.player.equipIds[slot] == itemId) {
                        game.player.equipIds[slot] = -1;
                        appendSystemLog("\u5931\u53bb " + itemName + "1\u4e2a");
                    }
                    break;
                }
                case 4214: {
                    if (game.tracker == null) {
                        break;
                    }
                    byte targetType = stream.readByte();
                    byte effect = stream.readByte();
                    short skillId = stream.readShort();
                    byte withSparks = stream.readByte();
                    String playerName = "";
                    // A player name is present only for target type 1. Type 0 means the local
                    // player, and its sparks follow game.player instead of a fixed point.
                    if (targetType == 1) {
                        playerName = stream.readUTF();
                    }
                    if (targetType == 0) {
                        GameCanvas.showSkillEffect(skillId, game.player, game.player.posX, game.player.posY, effect);
                        if (withSparks == 1) {
                            spawnEffect(effect, game.player, (short) 0, (short) 0);
                        }
                        break;
                    }
                    // Sparks for another player use the position last stored for that name in
                    // tracker.posX and posY. A name not in the list shows nothing.
                    for (byte b = 0; b < game.tracker.count; b++) {
                        if (game.tracker.names[b].equals(playerName)) {
                            if (withSparks == 1) {
                                spawnEffect(effect, null, game.tracker.posX[b], game.tracker.posY[b]);
                            }
                            break;
                        }
                    }
                    break;
                }
                case 4216:
                    // Only a zero byte carries a message, shown with type 30.
                    if (stream.readByte() == 0) {
                        queueMessage(stream.readUTF(), (byte) 30);
                    }
                    break;
                case 5441:
                case 5442:
                    this.targetName = stream.readUTF();
                    // For 5441, a zero byte shows the text as a message. Anything else, and every
                    // 5442, calls resetState.
                    if (packetId == 5441 && stream.readByte() == 0) {
                        queueMessage(this.targetName, (byte) 0);
                        break;
                    }
                    resetState();
                    break;
                case 5443: {
                    short entityId = stream.readShort();
                    if (this.entities == null) {
                        break;
                    }
                    for (int i = 0; i < this.entities.length; i++) {
                        // Every entity with the given id reads a new type, script and data from
                        // the stream.
                        if (this.entities[i].id == entityId) {
                            this.entities[i].type = stream.readByte();
                            this.entities[i].script = stream.readUTF();
                            this.entities[i].data = stream.readShort();
                        }
                    }
                    break;
                }
                case 5446:
                    // The short is read only when portals exist. A matching id turns the portal
                    // display off and drops the Portals object.
                    if (this.portals != null && Portals.activeId == stream.readShort()) {
                        Portals.activeId = -1;
                        this.portals = null;
                    }
                    break;
                case 6715:
                    queueMessage(stream.readUTF(), (byte) 0);
                    game.player.setAttr((byte) 0, stream.readInt());
                    break;
                case 6782: {
                    if (status == 1) {
                        queueMessage(errorMessage, (byte) 0);
                        break;
                    }
                    // The amount is decoded with Distance.decode before it is stored as stat 0.
                    int amount = Distance.decode(stream.readInt(), 4);
                    game.player.setAttr((byte) 0, amount);
                    queueMessage("\u8d2d\u4e70\u6210\u529f.", (byte) 0);
                    break;
                }
                case 6801: {
                    byte result = stream.readByte();
                    for (byte b = 0; b < game.tracker.entries.size(); b++) {
                        if (((String) game.tracker.entries.elementAt(b)).equals(game.tracker.selectedName)) {
                            game.tracker.entries.removeElementAt(b);
                            game.tracker.entryValues.removeElementAt(b);
                            break;
                        }
                    }
                    // On success the exchange opens with the transfer id from the reply, creating
                    // the group panel if needed. On failure the list returns as kind 26.
                    if (result == 0) {
                        game.transferOpen = false;
                        game.transferId = stream.readInt();
                        if (game.tracker.groupPanel == null) {
                            game.tracker.groupPanel = new GroupPanel(game);
                        }
                        game.tracker.groupPanel.openExchange();
                        break;
                    }
                    this.kind = 26;
                    break;
                }
                case 6802:
                    // A zero byte and a non-zero byte pick different texts. The group panel is
                    // closed in both cases.
                    queueMessage(stream.readByte() == 0 ? "\u53d6\u6d88\u4ea4\u6362\u7269\u54c1\u6210\u529f." : "\u5bf9\u65b9\u53d6\u6d88\u4e86\u7269\u54c1\u4ea4\u6362.", (byte) 0);
                    if (game.tracker.groupPanel != null) {
                        game.tracker.groupPanel.close();
                    }
                    break;
                case 8103:
                    queueMessage(stream.readUTF(), (byte) 0);
                    game.player.points = stream.readInt();
                    break;
                case 8303:
                    game.player.clearState();
                    resetState();
                    break;
                case 9550:
                    GameCanvas.readConfig(stream);
                    break;
                case 9960:
                case 9970:
                    subState = 0;
                    // paint shows this notice in kind 113 and hands over to the menu screen once
                    // drawTextBox returns true.
                    this.noticeText = stream.readUTF();
                    this.kind = 113;
                    break;
                default:
                    // Unhandled ids go to tracker with the error text already read. That handler
                    // must not read the status header again.
                    game.tracker.handlePacket(packetId, status, stream, errorMessage);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds name to the friend list: short 3003, the trimmed name, list 0 (friends), operation 0
     * (add).
     */
    static void sendAddFriend(String name) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(3003);
            dataOutputStream.writeUTF(name.trim());
            dataOutputStream.writeByte(0);
            dataOutputStream.writeByte(0);
            NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Draws the waiting scene for kinds 5, 21 and 44: the pose backdrop, the player in the pose
     * from attach, the waiting ring, and the announcement tip when one is set.
     */
    private void refreshView() {
        game.drawPoseBackdrop(this.poseIndex);
        game.drawActor(this.poseX, this.poseY, game.player.profession, game.player.parts[0], this.poseIndex, this.poseAnim, frameCounter, game.player.gender, game.player.profession, game.player.equipment, game.player.equipStates, true,
                this.poseLayer, false);
        game.drawWaitingRing(game.ringX, game.ringY);
        if (this.announcement != null) {
            game.drawTip(this.announcement);
        }
    }

    /**
     * Movement is blocked in kinds 4, 5, 21 and 23, and while mapHostile is 2 with viewMode 0.
     */
    public final boolean canMove() {
        if (!(this.kind == 5 || this.kind == 4 || this.kind == 21 || this.kind == 23 || (mapHostile == (byte) 2 && viewMode == (byte) 0))) {
            return true;
        }
        return false;
    }

    /**
     * Sends packet 8301: map as short, action, facing, three ints, a long timestamp, then camera
     * and player position as shorts. Write errors are swallowed.
     */
    public final void sendPosition(byte action, int first, int second, int third, long timestamp) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(8301);
            dataOutputStream.writeShort(game.currentMap);
            dataOutputStream.writeByte(action);
            dataOutputStream.writeByte(game.player.facing);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            dataOutputStream.writeInt(third);
            dataOutputStream.writeLong(timestamp);
            dataOutputStream.writeShort(game.player.cameraX);
            dataOutputStream.writeShort(game.player.cameraY);
            dataOutputStream.writeShort(game.player.posX);
            dataOutputStream.writeShort(game.player.posY);
            NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Asks for the portrait of the character name (2006); the reply is read by readPortrait.
     */
    public final void requestPortrait(String name) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(2006);
            dataOutputStream.writeUTF(name);
            NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even if queuing failed, so the view always switches to kind 23.
        game.view.finishAction(true);
    }

    /**
     * Reads a 2006 reply. A first byte of 1 queues a failure message. Otherwise a short length and
     * that many bytes are decoded into portrait and kind 110 shows it. Any error is rethrown
     * unchecked.
     */
    protected final void readPortrait(DataInputStream dataInputStream) {
        try {
            if (dataInputStream.readByte() == (byte) 1) {
                game.view.queueMessage("\u67e5\u770b\u4e2a\u6027\u5934\u50cf\u5931\u8d25.", (byte) 0);
                return;
            }
            byte[] data = new byte[dataInputStream.readShort()];
            dataInputStream.readFully(data);
            this.portrait = Image.createImage(data, 0, data.length);
            game.view.kind = 110;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final void sendSceneRequest() {
        // The menu to go back to is there before 1007 goes out: its reply may come first.
        if (game.menuScreen == null) {
            game.menuScreen = new GameMenu();
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The request holds the saved account and its type, the current map as an int, the
            // player position as shorts, and one byte per equipment entry.
            dataOutputStream.writeShort(1007);
            dataOutputStream.writeUTF(game.savedAccount);
            dataOutputStream.writeByte(game.savedAccountType);
            dataOutputStream.writeInt(game.currentMap);
            dataOutputStream.writeShort(game.player.posX);
            dataOutputStream.writeShort(game.player.posY);
            for (byte b = 0; b < game.player.equipment.length; b++) {
                dataOutputStream.writeByte(game.player.equipment[b]);
            }
            NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
        } catch (Exception e) {
        }
        // Starts the reply timer checked in paint(). finishAction(false) then shows kind 21 while
        // waiting.
        this.elapsedTicks = 0;
        this.timerActive = true;
        game.view.finishAction(false);
    }

    /**
     * Starts a five-particle spark effect in the next free slot. Once 10 effects are live, further
     * calls do nothing. Each particle gets a random offset (x -15 to 15, y -8 to 0), a life of 3
     * to 7 and angle 270.
     */
    final void spawnEffect(byte type, Distance source, short baseX, short baseY) {
        if (this.effectCount < (byte) 10) {
            for (int i = 0; i < 5; i++) {
                this.effectX[this.effectCount][i] = (short) GameCanvas.random(-15, 15);
                this.effectY[this.effectCount][i] = (short) GameCanvas.random(-8, 0);
                this.effectLife[this.effectCount][i] = (byte) GameCanvas.random(3, 7);
                this.effectAngle[this.effectCount][i] = 270;
            }
            this.effectType[this.effectCount] = type;
            this.effectAge[this.effectCount] = 0;
            this.effectSources[this.effectCount] = source;
            this.effectBaseX[this.effectCount] = baseX;
            this.effectBaseY[this.effectCount] = baseY;
            this.effectActive[this.effectCount] = true;
            this.effectCount = (byte) (this.effectCount + 1);
        }
    }

    /**
     * Draws and ages every live effect once per call. Each effect is drawn around its source's
     * position, or its fixed base, offset by (10, 20) and moved into screen space.
     */
    public final void updateEffects() {
        for (byte b = 0; b < this.effectCount; b++) {
            short baseX = this.effectBaseX[b];
            short baseY = this.effectBaseY[b];
            if (this.effectSources[b] != null) {
                baseX = this.effectSources[b].posX;
                baseY = this.effectSources[b].posY;
            }
            int originX = (baseX + 10) - game.player.cameraX;
            int originY = (baseY + 20) - game.player.cameraY;
            if (this.effectActive[b]) {
                this.effectAge[b]++;
                // Types 0 to 4 pick a colour. Any other type keeps whatever colour was set last.
                switch (this.effectType[b]) {
                    case 0:
                        game.graphics.setColor(16711680);
                        break;
                    case 1:
                        game.graphics.setColor(65280);
                        break;
                    case 2:
                        game.graphics.setColor(255);
                        break;
                    case 3:
                        game.graphics.setColor(16711935);
                        break;
                    case 4:
                        game.graphics.setColor(16746240);
                        break;
                    default:
                        break;
                }
                for (byte particle = 0; particle < 5; particle++) {
                    if (this.effectLife[b][particle] > 0) {
                        // Particles with a life of 2 or more get a 5-pixel sparkle whose shape
                        // changes with age and particle index.
                        if (this.effectLife[b][particle] >= 2) {
                            int startX1;
                            int startY1;
                            int endX1;
                            int endY1;
                            int startX2;
                            int startY2;
                            int endX2;
                            int endY2;
                            // alternate between a plus and a cross shaped sparkle
                            if ((this.effectAge[b] + particle) % 2 == 0) {
                                startX1 = this.effectX[b][particle];
                                startY1 = this.effectY[b][particle] - 2;
                                endX1 = this.effectX[b][particle];
                                endY1 = this.effectY[b][particle] + 3;
                                startX2 = this.effectX[b][particle] - 2;
                                startY2 = this.effectY[b][particle];
                                endX2 = this.effectX[b][particle] + 3;
                                endY2 = this.effectY[b][particle];
                            } else {
                                startX1 = this.effectX[b][particle] - 2;
                                startY1 = this.effectY[b][particle] - 2;
                                endX1 = this.effectX[b][particle] + 3;
                                endY1 = this.effectY[b][particle] + 3;
                                startX2 = this.effectX[b][particle] + 2;
                                startY2 = this.effectY[b][particle] - 2;
                                endX2 = this.effectX[b][particle] - 3;
                                endY2 = this.effectY[b][particle] + 3;
                            }
                            game.graphics.drawLine(startX1 + originX, startY1 + originY, endX1 + originX, endY1 + originY);
                            game.graphics.drawLine(startX2 + originX, startY2 + originY, endX2 + originX, endY2 + originY);
                        }
                        // The dot is 4 pixels for a life of 4 or more, 2 for a life of 2 or 3, and
                        // 1 for a life below 2.
                        int size = 4;
                        if (this.effectLife[b][particle] < 2) {
                            size = 1;
                        } else if (this.effectLife[b][particle] < 4) {
                            size = 2;
                        }
                        game.graphics.fillArc((this.effectX[b][particle] + originX) - (size / 2), (this.effectY[b][particle] + originY) - (size / 2), size, size, 0, 360);
                        // A particle moves by life times GameCanvas.cos or sin of its angle,
                        // divided by 256. With life falling, each step is shorter than the last.
                        this.effectX[b][particle] += this.effectLife[b][particle] * GameCanvas.cos(this.effectAngle[b][particle]) / 256;
                        this.effectY[b][particle] += this.effectLife[b][particle] * GameCanvas.sin(this.effectAngle[b][particle]) / 256;
                        // Life drops on even ages only, so a particle with life 6 reaches 0 after
                        // about 12 calls.
                        if (this.effectAge[b] % 2 == 0) {
                            this.effectLife[b][particle]--;
                        }
                        if (this.effectLife[b][particle] < 0) {
                            this.effectLife[b][particle] = 0;
                        }
                    }
                    // At age 12, once the last particle is drawn, the effect is removed by moving
                    // the last live slot into it. For example, with 3 effects, removing slot 0
                    // copies slot 2 into 0 and effectCount becomes 2. The moved effect is next
                    // drawn on the following call.
                    if (this.effectAge[b] >= 12 && particle == 4) {
                        // move the last effect into this slot; rows are swapped so slots never share arrays
                        this.effectActive[b] = this.effectActive[this.effectCount - 1];
                        short[] rowX = this.effectX[b];
                        this.effectX[b] = this.effectX[this.effectCount - 1];
                        this.effectX[this.effectCount - 1] = rowX;
                        short[] rowY = this.effectY[b];
                        this.effectY[b] = this.effectY[this.effectCount - 1];
                        this.effectY[this.effectCount - 1] = rowY;
                        this.effectType[b] = this.effectType[this.effectCount - 1];
                        byte[] rowLife = this.effectLife[b];
                        this.effectLife[b] = this.effectLife[this.effectCount - 1];
                        this.effectLife[this.effectCount - 1] = rowLife;
                        short[] rowAngle = this.effectAngle[b];
                        this.effectAngle[b] = this.effectAngle[this.effectCount - 1];
                        this.effectAngle[this.effectCount - 1] = rowAngle;
                        this.effectAge[b] = this.effectAge[this.effectCount - 1];
                        this.effectSources[b] = this.effectSources[this.effectCount - 1];
                        this.effectBaseX[b] = this.effectBaseX[this.effectCount - 1];
                        this.effectBaseY[b] = this.effectBaseY[this.effectCount - 1];
                        this.effectActive[this.effectCount - 1] = false;
                        this.effectSources[this.effectCount - 1] = null;
                        this.effectCount = (byte) (this.effectCount - 1);
                    }
                }
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
